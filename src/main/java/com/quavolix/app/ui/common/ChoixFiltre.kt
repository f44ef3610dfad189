/*
 * Two D-pad friendly single-choice pickers, each shown in a titleless Dialog. choisirCategorie
 * lists catalog categories, and choisirFiltre lists filter labels under a title. Each builds a
 * ListView whose adapter recycles TextView rows and highlights the current entry. A click listener
 * dismisses the dialog and reports the choice, and a key listener turns OK or Enter into that same
 * click. Window size, background and the initial selection are applied in the show listener, which
 * then requests focus on the list, and both pickers end by calling showUnique on the dialog.
 */
package com.quavolix.app.ui.common

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.parental.ParentalLock
import unnamed.ThemeColors


/**
 * Shows the category picker. indexCourant is a function rather than a value, so every row bind and
 * the show listener read the index as it is at that moment; a category under a parental list lock
 * gets a padlock prefix and goes through ParentalLock before onChoice.
 */
fun choisirCategorie(
    activity: Activity,
    ui: UiKit,
    style: (TextView, Float) -> Unit,
    choices: List<CatalogCategory>,
    indexCourant: () -> Int,
    genreParental: String,
    cleFournisseur: String,
    onChoice: (Int, CatalogCategory) -> Unit
) {
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // Declared lateinit before construction so the key listener lambda can refer to the finished
    // list; that lambda only runs on key events, after the assignment.
    lateinit var list: ListView
    list = ListView(activity).apply {
        divider = ColorDrawable(AppTheme.fill(Color.rgb(236, 240, 246)))
        dividerHeight = ui.dp(1)
        selector = ui.roundedBackground(ui.highlightSoftColor(), 12f, ui.highlightColor(), 2)
        adapter = object : BaseAdapter() {
            override fun getCount(): Int = choices.size
            override fun getItem(position: Int): Any = choices[position]
            override fun getItemId(position: Int): Long = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // A recycled row keeps its old text and background, so both are reset below on
                // every bind; only a fresh TextView gets padding, style and minimum height.
                val tv = (convertView as? TextView) ?: TextView(activity).apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setPadding(ui.vw(0.014f), 0, ui.vw(0.014f), 0)
                    style(this, 0.017f)
                    includeFontPadding = false
                    minHeight = ui.touch(ui.vh(0.052f))
                }
                // The lock check runs on every bind of a visible row, keyed on the provider key,
                // the parental genre and the category's externalId.
                val prefix = if (ParentalLock.isListProtected(activity, cleFournisseur, genreParental, choices[position].externalId)) "🔒  " else ""
                tv.text = "$prefix${choices[position].name}"
                tv.setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
                // Only the row at indexCourant() gets the soft highlight; every other row is made
                // transparent to clear a highlight left by recycling.
                tv.background = if (position == indexCourant()) {
                    ui.roundedBackground(ui.highlightSoftColor(), 10f)
                } else {
                    ColorDrawable(Color.TRANSPARENT)
                }
                return tv
            }
        }
        choiceMode = ListView.CHOICE_MODE_SINGLE
        isFocusable = true
        isFocusableInTouchMode = false
        setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            val cat = choices[position]
            // The dialog is already dismissed. onChoice runs here only when blocksList returns
            // false; otherwise the choice is left to the lambda passed to blocksList.
            val bloque = ParentalLock.blocksList(activity, cleFournisseur, genreParental, cat.externalId, cat.name) {
                onChoice(position, cat)
            }
            if (!bloque) onChoice(position, cat)
        }
        // Valide l'élément sélectionné avec OK ou Entrée de la télécommande.
        setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Only the down event of DPAD_CENTER or Enter is consumed; the matching up event and
            // all other keys return false and keep their default handling.
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return@setOnKeyListener false
            val position = selectedItemPosition
            if (position >= 0 && position < choices.size) {
                // getChildAt takes an index among the visible rows, hence the offset: selected
                // position 12 with first visible position 9 is child 3.
                val child = getChildAt(position - firstVisiblePosition)
                list.performItemClick(child, position, list.adapter?.getItemId(position) ?: position.toLong())
                true
            } else {
                false
            }
        }
    }
    dialog.setContentView(list)
    dialog.setOnShowListener {
        dialog.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(AppTheme.fill(Color.argb(238, 250, 251, 253))))
            w.setLayout((ui.vw(0.36f)).toInt(), (ui.vh(0.62f)).toInt())
            val lp = w.attributes
            lp.gravity = Gravity.CENTER
            w.attributes = lp
        }
        // Clamps the current index to the list bounds, e.g. 7 with five categories selects 4, and
        // -1 selects 0.
        val safe = indexCourant().coerceAtMost(choices.lastIndex).coerceAtLeast(0)
        list.setSelection(safe)
        // Focus is requested in a post so it happens after the list has been laid out in the shown
        // window.
        list.post { list.requestFocus() }
    }
    dialog.showUnique()
}

/**
 * Shows a titled filter picker in which etiquettes are the shown labels and valeurs the matching
 * values by position. A null value is a valid choice, and appliquer receives the picked value only
 * when it differs from valeurCourante().
 */
fun choisirFiltre(
    activity: Activity,
    ui: UiKit,
    style: (TextView, Float) -> Unit,
    title: String,
    etiquettes: List<String>,
    valeurs: List<String?>,
    valeurCourante: () -> String?,
    boutonFiltre: View,
    appliquer: (String?) -> Unit
) {
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // Unlike in choisirCategorie, this is computed once, when the dialog is built. indexOf also
    // matches a null entry, and a value not in valeurs gives -1, which is coerced to 0 so the
    // first row is highlighted and selected.
    val current = valeurs.indexOf(valeurCourante()).coerceAtLeast(0)
    lateinit var list: ListView
    list = ListView(activity).apply {
        divider = ColorDrawable(AppTheme.fill(Color.rgb(236, 240, 246)))
        dividerHeight = ui.dp(1)
        selector = ui.roundedBackground(ui.highlightSoftColor(), 12f, ui.highlightColor(), 2)
        adapter = object : BaseAdapter() {
            override fun getCount(): Int = etiquettes.size
            override fun getItem(position: Int): Any = etiquettes[position]
            override fun getItemId(position: Int): Long = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val tv = (convertView as? TextView) ?: TextView(activity).apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setPadding(ui.vw(0.014f), 0, ui.vw(0.014f), 0)
                    style(this, 0.021f)
                    includeFontPadding = false
                    minHeight = ui.touch(ui.vh(0.06f))
                }
                tv.text = etiquettes[position]
                tv.setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
                tv.background = if (position == current) {
                    ui.roundedBackground(ui.highlightSoftColor(), 10f)
                } else {
                    ColorDrawable(Color.TRANSPARENT)
                }
                return tv
            }
        }
        choiceMode = ListView.CHOICE_MODE_SINGLE
        isFocusable = true
        isFocusableInTouchMode = false
        setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            // getOrNull yields null for a label that has no matching value.
            val selected = valeurs.getOrNull(position)
            // Focus goes back to the filter button before the comparison, so it returns there even
            // when nothing changes.
            boutonFiltre.requestFocus()
            // valeurCourante() is read again here, so picking the value already in force does not
            // call appliquer.
            if (selected == valeurCourante()) return@setOnItemClickListener
            appliquer(selected)
        }
        // Valide l'élément sélectionné avec OK ou Entrée de la télécommande.
        setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return@setOnKeyListener false
            val position = selectedItemPosition
            if (position >= 0 && position < etiquettes.size) {
                val child = getChildAt(position - firstVisiblePosition)
                list.performItemClick(child, position, list.adapter?.getItemId(position) ?: position.toLong())
                true
            } else {
                false
            }
        }
    }
    val root = ThemeColors.linearLayout(activity, LinearLayout.VERTICAL).apply {
        setPadding(ui.vw(0.006f), ui.vh(0.012f), ui.vw(0.006f), ui.vh(0.012f))
    }
    root.addView(
        TextView(activity).apply {
            text = title
            setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
            style(this, 0.024f)
            setTypeface(typeface, Typeface.BOLD)
            includeFontPadding = false
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setPadding(ui.vw(0.01f), 0, ui.vw(0.01f), 0)
        },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.vh(0.06f))
    )
    // A zero height with weight 1 lets the list take whatever height is left below the title row.
    root.addView(
        list,
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
    )
    // The fixed part, 0.084 of vh, is the 0.06 title row plus the 0.012 top and bottom padding;
    // each label adds a 0.06 row and a 1 dp divider. Five labels give about 0.384 of vh plus 5 dp,
    // while twelve would give 0.804, so the 0.74 cap applies and the list scrolls.
    val height = (ui.vh(0.084f) + (etiquettes.size * (ui.vh(0.06f) + ui.dp(1)))).coerceAtMost(ui.vh(0.74f))
    dialog.setContentView(root)
    dialog.setOnShowListener {
        dialog.window?.let { w ->
            w.setBackgroundDrawable(
                ui.roundedBackground(
                    AppTheme.fill(Color.argb(246, 250, 251, 253)),
                    18f,
                    AppTheme.line(Color.rgb(214, 221, 232)),
                    1
                )
            )
            // Width and the computed height are set in the show listener, once the dialog window
            // exists.
            w.setLayout(ui.vw(0.2f), height)
            val lp = w.attributes
            lp.gravity = Gravity.CENTER
            w.attributes = lp
        }
        list.setSelection(current)
        list.post { list.requestFocus() }
    }
    dialog.showUnique()
}
