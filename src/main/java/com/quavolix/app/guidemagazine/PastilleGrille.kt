/*
 * Builds the Grid/Magazine toggle: two focusable bold segments inside a pill-shaped horizontal
 * container, coloured from the highlight colour saved in settings. Key listeners keep left and
 * right moves inside the toggle and hand the other exits to the optional callbacks. Every focus
 * change repaints both segments. Only the magazine segment reacts to a click: it stores the
 * choice, then calls surMagazine.
 */
package com.quavolix.app.guidemagazine

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.settings.SettingsStore

/**
 * Le bascule Grille / Magazine : deux pastilles côte-à-côte dans un
 * conteneur en gélule. Celle de la grille est pleine (accent), celle du
 * magazine est sur fond transparent : on y voit le conteneur parent.
 *
 * [versGauche], [versHaut] et [versBas] reçoivent les touches gauche,
 * haut et bas qui sortent de la pastille.
 */
class PastilleGrille(
    context: Context,
    largeur: Int,
    private val taille: Float,
    private val surMagazine: () -> Unit,
    var versGauche: (() -> Unit)? = null,
    var versHaut: (() -> Unit)? = null,
    var versBas: (() -> Unit)? = null,
) {

    /**
     * Drawing helpers scaled from the width divided by 44. This must stay declared before the
     * segments and the container, because segment() and the container setup read it while the
     * object initializes.
     */
    private val outils = OutilsMagazine(
        context,
        u = largeur / 44f,
        couleurs = CouleursMagazine.duLayout(SettingsStore(context).highlightColorInt())
    )

    private val couleurs = outils.couleurs
    val segGrille: TextView = segment(context, Tr.t("Grille"))
    val segMagazine: TextView = segment(context, Tr.t("Magazine"))
    val view: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(outils.px(3), outils.px(3), outils.px(3), outils.px(3))
        // The pill outline is 3 wide in toon mode and 1 wide otherwise.
        background = outils.gelule(
            couleurs.pastilleFond, couleurs.pastilleContour,
            if (couleurs.toon) 3f else 1f
        )
        addView(segGrille, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ))
        addView(segMagazine, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ).apply { marginStart = outils.px(3) })
    }

    init {
        segGrille.id = View.generateViewId()
        segMagazine.id = View.generateViewId()

        segMagazine.setOnClickListener { choisirMagazine() }

        // Only key-down events are handled, and key-up returns false. From the grid segment, left
        // leaves the toggle through versGauche and right moves focus to the magazine segment.
        segGrille.setOnKeyListener { _, keyCode, ev ->
            ev.action == KeyEvent.ACTION_DOWN && touche(
                keyCode,
                onLeft = { versGauche?.invoke() },
                onRight = { segMagazine.requestFocus() }
            )
        }
        // Right on the magazine segment is consumed with no action, so focus stays at the end of
        // the toggle.
        segMagazine.setOnKeyListener { _, keyCode, ev ->
            ev.action == KeyEvent.ACTION_DOWN && touche(
                keyCode,
                onLeft = { segGrille.requestFocus() },
                onRight = {}
            )
        }

        for (seg in listOf(segGrille, segMagazine)) {
            // Both segments repaint on any focus change, since each segment's look depends on
            // whether it has focus.
            seg.setOnFocusChangeListener { _, _ -> peindre() }
        }

        // Paints the unfocused state before any focus event arrives.
        peindre()
    }

    /** Gauche/droite internes ; haut/bas passent la main à l'appelant. */
    private fun touche(
        keyCode: Int,
        onLeft: () -> Unit,
        onRight: () -> Unit
    ): Boolean {
        // Up and down are consumed even when versHaut or versBas is null, so the default focus
        // search never runs for them. Other keys return false.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> { onLeft(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { onRight(); return true }
            KeyEvent.KEYCODE_DPAD_UP -> { versHaut?.invoke(); return true }
            KeyEvent.KEYCODE_DPAD_DOWN -> { versBas?.invoke(); return true }
        }
        return false
    }

    /** Clic sur la pastille du magazine : mémorise le choix puis bascule. */
    private fun choisirMagazine() {
        // The choice is saved before surMagazine runs, so the callback can already read the stored
        // mode.
        AffichageGuide.INSTANCE.ecrire(segMagazine.context, AffichageGuide.Affichage.MAGAZINE)
        surMagazine()
    }

    /** Une pleine pour la grille, une claire pour le magazine ; un anneau marque le focus. */
    private fun peindre() {
        // Pleine = accent ; claire = transparente, on y voit le conteneur.
        val grilleDessus = segGrille.hasFocus()
        segGrille.background = if (grilleDessus) {
            outils.anneau(couleurs.accent, 999f, null, true)
        } else outils.gelule(couleurs.accent)
        segGrille.setTextColor(couleurs.surAccent)

        // A focused magazine segment gets a ring on the container fill and the stronger text
        // colour. Otherwise it is transparent and the container shows through.
        val tv = segMagazine.hasFocus()
        segMagazine.background = if (tv) {
            outils.anneau(couleurs.pastilleFond, 999f, null, true)
        } else outils.gelule(Color.TRANSPARENT)
        segMagazine.setTextColor(if (tv) couleurs.pastilleTexteFort else couleurs.pastilleTexte)
    }

    /** Gras, centré : les deux segments ont la même taille de texte. */
    private fun segment(context: Context, texte: String): TextView = TextView(context).apply {
        text = texte
        gravity = Gravity.CENTER
        includeFontPadding = false
        maxLines = 1
        // The text size is set in raw pixels, so taille is applied without any scaling.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, taille)
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        setPadding(outils.px(16), 0, outils.px(16), 0)
        isFocusable = true
        isClickable = true
    }
}
