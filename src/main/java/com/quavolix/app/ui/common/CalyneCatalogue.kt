/*
 * Sizes catalogue posters for a five-column grid and handles the catalogue sort: its button label,
 * a dialog to pick it, and the lookup of a saved sort by name. choisirTri fills a ListView with
 * every CatalogSort, puts it under a title in a vertical layout, and sizes, preselects and focuses
 * it when the dialog is shown. A pick closes the dialog and reaches the callback only if it
 * differs from the current sort. nomTri supplies the text for both the button and the rows.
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
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.quavolix.app.catalog.CatalogSort
import com.quavolix.app.i18n.Tr
import kotlin.Pair
import unnamed.ThemeColors

object CalyneCatalogue {

    /** Nombre d'affiches par rangée du catalogue. */
    const val COLONNES = 5

    /** Taille (largeur, hauteur) d'une affiche : ratio 2:3, hauteur plafonnée à 40 % de l'écran. */
    fun affiche(ui: UiKit): Pair<*, *> {
        val marge = ui.vw(0.01f)
        // Per poster, the width is vw(0.93f) minus four gaps, divided by five, minus vw(0.008f),
        // and the height is 3/2 of that. With 1786, 19 and 15 for these, (1786 − 76)/5 − 15 = 327
        // gives a height of 490, and a 432 cap would win.
        val hauteur = minOf(
            ((ui.vw(0.93f) - marge * (COLONNES - 1)) / COLONNES - ui.vw(0.008f)) * 3 / 2,
            ui.vh(0.40f),
        )
        // The width is derived from the capped height in integer maths, so 432 gives 288 and the
        // 2:3 ratio holds even under the cap.
        return Pair(hauteur * 2 / 3, hauteur)
    }

    /** Libellé du bouton de tri. */
    fun etiquetteTri(tri: CatalogSort) = Tr.f("Tri : %1\$s  \u25be", nomTri(tri))

    /** Liste de choix du tri ; [onChoisi] n'est appelé que si le tri change. */
    fun choisirTri(
        activity: Activity, ui: UiKit, actuel: CatalogSort, onChoisi: (CatalogSort) -> Unit,
    ) {
        val dialogue = Dialog(activity)
        dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val valeurs = CatalogSort.values().asList()
        val index = valeurs.indexOf(actuel).coerceAtLeast(0)
        // The list is assigned as the last step of its apply block; the key and show listeners
        // read it only later, once they run.
        lateinit var liste: ListView

        ListView(activity).apply {
            divider = ColorDrawable(AppTheme.fill(Color.rgb(236, 240, 246)))
            dividerHeight = ui.dp(1)
            selector = ui.roundedBackground(
                ui.highlightSoftColor(), 12f, ui.highlightColor(), 2,
            )
            adapter = object : BaseAdapter() {
                override fun getCount() = valeurs.size
                override fun getItem(position: Int) = valeurs[position]
                override fun getItemId(position: Int) = position.toLong()
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    // Rows are reused only when convertView is a TextView. Text and background are
                    // reset every time, so a recycled row never keeps another row's highlight.
                    val ligne = (convertView as? TextView) ?: TextView(activity).apply {
                        gravity = Gravity.CENTER_VERTICAL or Gravity.START
                        setPadding(ui.vw(0.014f), 0, ui.vw(0.014f), 0)
                        ui.textPx(this, 0.021f)
                        includeFontPadding = false
                        minHeight = ui.touch(ui.vh(0.06f))
                    }
                    ligne.text = nomTri(valeurs[position])
                    ligne.setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
                    // Fond marqué sur la ligne du tri actuel
                    ligne.background = if (position == index) {
                        ui.roundedBackground(ui.highlightSoftColor(), 10f)
                    } else {
                        ColorDrawable(0)
                    }
                    return ligne
                }
            }
            choiceMode = ListView.CHOICE_MODE_SINGLE
            isFocusable = true
            isFocusableInTouchMode = false
            onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                dialogue.dismiss()
                val choisi = valeurs.getOrNull(position)
                if (choisi != null && choisi != actuel) onChoisi(choisi)
            }
            // Valide la ligne sélectionnée avec OK / Entrée de la télécommande
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    val position = selectedItemPosition
                    if (position in valeurs.indices) {
                        // getChildAt takes an index among the visible rows, hence the
                        // firstVisiblePosition offset; performItemClick runs the same click
                        // listener as a tap.
                        liste.performItemClick(
                            getChildAt(position - firstVisiblePosition), position,
                            liste.adapter?.getItemId(position) ?: position.toLong(),
                        )
                        true
                    } else false
                } else false
            }
            liste = this
        }

        val contenu = ThemeColors.linearLayout(activity, LinearLayout.VERTICAL).apply {
            setPadding(ui.vw(0.006f), ui.vh(0.012f), ui.vw(0.006f), ui.vh(0.012f))
        }
        val titre = TextView(activity).apply {
            text = Tr.t("Trier par")
            setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
            ui.styleText(this, 0.024f, Typeface.BOLD, false)
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            setPadding(ui.vw(0.01f), 0, ui.vw(0.01f), 0)
        }
        contenu.addView(titre, LinearLayout.LayoutParams(-1, ui.vh(0.06f)))
        contenu.addView(liste, LinearLayout.LayoutParams(-1, 0, 1f))

        // The title and padding take vh(0.084f), and each sort adds a row of vh(0.06f) plus a 1 dp
        // divider. With three sorts that is vh(0.084f) + 3 × (vh(0.06f) + dp(1)), capped at
        // vh(0.74f).
        val hauteur = minOf(
            ui.vh(0.084f) + (ui.vh(0.06f) + ui.dp(1)) * valeurs.size,
            ui.vh(0.74f),
        )
        dialogue.setContentView(contenu)
        // Window size, background and selection are applied once the dialog shows. The focus
        // request is posted so it runs after this show handling.
        dialogue.setOnShowListener {
            dialogue.window?.apply {
                setBackgroundDrawable(ui.roundedBackground(
                    AppTheme.fill(Color.argb(246, 250, 251, 253)), 18f,
                    AppTheme.line(Color.rgb(214, 221, 232)), 1))
                setLayout(ui.vw(0.20f), hauteur)
                attributes = attributes.apply { gravity = Gravity.CENTER }
            }
            liste.setSelection(index)
            liste.post { liste.requestFocus() }
        }
        dialogue.showUnique()
    }

    fun nomTri(tri: CatalogSort) = when (tri) {
        CatalogSort.RECENT -> Tr.t("Récents")
        CatalogSort.TITLE  -> Tr.t("Titre")
        CatalogSort.YEAR   -> Tr.t("Année")
    }

    /** Tri enregistré sous son nom ; [CatalogSort.RECENT] s'il est absent ou inconnu. */
    fun triMemorise(nom: String?): CatalogSort =
        runCatching { CatalogSort.valueOf(nom ?: "") }.getOrDefault(CatalogSort.RECENT)
}
