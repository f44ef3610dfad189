/*
 * Shows a floating panel with a grid of filter choices and keeps remote-control focus inside it
 * while it is open. ouvrir splits the choices into rows of the given column count and builds one
 * TextView cell per choice. It records the cells in cases and stores the current sorte, then
 * focuses the chosen cell, or the first possible one, once layout has run. touche turns D-pad keys
 * into focus moves limited to those cells. fermer hides the panel and clears sorte, the grid and
 * cases together, so a closed panel never keeps old cells.
 */
package com.quavolix.app.ui.looping.listes

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.FocusFinder
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.looping.StyleLooping
import com.quavolix.app.ui.marvin.MarvinVues

internal class PanneauFiltre(private val v: MarvinVues, private val accent: Int) : FrameLayout(v.activity) {

    class Choix(val texte: String, val possible: Boolean, val choisi: Boolean, val action: () -> Unit)

    private val activity: Activity = v.activity
    /**
     * Set by ouvrir and cleared by fermer, so it is non-null only while the panel shows a grid.
     * Outside code can read it but not write it.
     */
    var sorte: LigneFiltres.Sorte? = null
        private set
    private val grille = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        clipToPadding = false
    }
    private val note = TextView(activity).apply {
        setTextColor(StyleLooping.texteDiscret); typeface = StyleLooping.policeTexte(activity)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(20).toFloat())
        includeFontPadding = false
        visibility = GONE
    }
    /**
     * Holds the cells in the same order as the choices passed to ouvrir, so an index into the
     * choice list is also an index here. touche uses this list to keep focus inside the panel.
     */
    private var cases: List<TextView> = emptyList()

    init {
        visibility = GONE
        // The panel itself never takes focus, only its cells do, so D-pad focus always lands on a
        // choice.
        isFocusable = false
        clipChildren = false
        clipToPadding = false
        elevation = v.px(30).toFloat()
        background = StyleLooping.fondUni(
            if (AppTheme.dark) Color.argb(244, 20, 22, 32) else Color.argb(250, 255, 255, 255),
            v.px(26).toFloat(),
            Color.argb(if (AppTheme.dark) 70 else 90, Color.red(accent), Color.green(accent), Color.blue(accent)),
            v.px(2).coerceAtLeast(1),
        )
        setPadding(v.px(24), v.px(22), v.px(24), v.px(22))
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            addView(grille)
            addView(note, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = v.px(14) })
        }, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * The panel counts as open exactly when it is visible. Within this class, only ouvrir and
     * fermer change that visibility.
     */
    val ouvert: Boolean get() = visibility == VISIBLE

    fun fermer() {
        visibility = GONE
        sorte = null
        grille.removeAllViews()
        cases = emptyList()
    }

    /** Ouvre le panneau avec une grille de choix et une note facultative. */
    fun ouvrir(
        sorte: LigneFiltres.Sorte,
        choix: List<Choix>,
        colonnes: Int,
        noteTexte: String? = null,
    ) {
        this.sorte = sorte
        grille.removeAllViews()
        val liste = mutableListOf<TextView>()
        // coerceAtLeast stops chunked from failing when colonnes is zero or negative. For example,
        // 7 choices with 3 columns give rows of 3, 3 and 1.
        for (rangee in choix.chunked(colonnes.coerceAtLeast(1))) {
            grille.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                clipChildren = false
                rangee.forEachIndexed { index, c ->
                    val cellule = caseDe(c)
                    addView(cellule, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, v.px(56)).apply {
                        if (index > 0) marginStart = v.px(12)
                    })
                    liste += cellule
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // childCount is read before this row is added. The first row therefore gets no top
                // margin, and each later row is spaced by 12 scaled pixels.
                if (grille.childCount > 0) topMargin = v.px(12)
            })
        }
        cases = liste
        note.text = noteTexte ?: ""
        // A blank note still sets the text but keeps the view gone, so it takes no space below the
        // grid.
        note.visibility = if (noteTexte.isNullOrBlank()) GONE else VISIBLE
        visibility = VISIBLE
        // Cible : le choix actuel, à défaut le premier possible.
        val cible = choix.indexOfFirst { it.choisi && it.possible }.takeIf { it >= 0 }
            ?: choix.indexOfFirst { it.possible }
        // If no choice is possible, cible is -1 and getOrNull returns null, so nothing gets focus.
        // The request is posted so it runs after the new cells are laid out. focusSiOuvert skips
        // it if fermer ran in the meantime.
        cases.getOrNull(cible)?.let { premier -> premier.post { premier.focusSiOuvert() } }
    }

    private fun caseDe(choix: Choix): TextView = TextView(activity).apply {
        text = choix.texte
        gravity = Gravity.CENTER
        typeface = StyleLooping.policeTexteDemi(activity)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(24).toFloat())
        includeFontPadding = false
        maxLines = 1
        setPadding(v.px(20), 0, v.px(20), 0)
        minWidth = v.px(56)
        // Impossible choices are neither focusable nor clickable and are drawn at 32% opacity, so
        // D-pad moves skip them.
        isFocusable = choix.possible
        isFocusableInTouchMode = false
        isClickable = choix.possible
        alpha = if (choix.possible) 1f else 0.32f
        if (choix.possible) setOnClickListener { choix.action() }
        // Couleur du texte et fond selon le focus et le choix actuel.
        val habiller: (Boolean) -> Unit = { focus ->
            setTextColor(if (choix.choisi || focus) StyleLooping.texte else StyleLooping.texteDoux)
            background = when {
                // Focus takes priority over the chosen state: a focused cell gets a translucent
                // accent fill and a thicker accent border.
                focus -> StyleLooping.fondUni(
                    Color.argb(60, Color.red(accent), Color.green(accent), Color.blue(accent)),
                    v.px(28).toFloat(),
                    accent,
                    v.px(4).coerceAtLeast(2),
                )
                // A chosen cell without focus keeps a transparent fill with only an accent border.
                // All other cells use the neutral cell colors.
                choix.choisi -> StyleLooping.fondUni(0, v.px(28).toFloat(), accent, v.px(3).coerceAtLeast(2))
                else -> StyleLooping.fondUni(
                    StyleLooping.caseFond,
                    v.px(28).toFloat(),
                    StyleLooping.caseTrait,
                    v.px(1).coerceAtLeast(1),
                )
            }
        }
        // Paints the resting look once before any focus change. After that, the listener repaints
        // and rescales the cell on every gain or loss of focus.
        habiller(false)
        onFocusChangeListener = OnFocusChangeListener { view, ok -> habiller(ok); animerFocus(view, ok) }
    }

    private fun animerFocus(vue: View, ok: Boolean) {
        // A focused cell grows to 105% over 100 ms and shrinks back when it loses focus.
        vue.animate().scaleX(if (ok) 1.05f else 1f).scaleY(if (ok) 1.05f else 1f).setDuration(100).start()
    }

    /** Gère les déplacements de la télécommande ; [depuis] sert à savoir d'où venir. */
    fun touche(event: KeyEvent, depuis: View?): Boolean {
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            else -> return false
        }
        // Key-up events for the arrows are consumed without moving focus. This way only the press
        // moves focus, and no arrow event passes beyond the panel.
        if (event.action != KeyEvent.ACTION_DOWN) return true

        // Starts from the given view only if it is one of the cells, and otherwise from the first
        // focusable cell. If there is no such cell, the key is still consumed.
        val de = depuis?.takeIf { cases.contains(it) } ?: cases.firstOrNull { it.isFocusable } ?: return true
        // FocusFinder searches only within this panel. A result outside cases, or no result at the
        // grid edge, is ignored and focus returns to the starting cell, so focus never leaves the
        // open panel.
        val suivant = FocusFinder.getInstance().findNextFocus(this, de, direction)
        if (suivant != null && cases.contains(suivant)) {
            suivant.requestFocus()
        } else if (!de.isFocused) {
            de.requestFocus()
        }
        return true
    }

    private fun TextView.focusSiOuvert() {
        // Guards posted focus requests, so a panel closed before the post runs does not pull
        // focus.
        if (ouvert) requestFocus()
    }
}
