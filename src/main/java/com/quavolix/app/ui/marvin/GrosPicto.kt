/*
 * Builds a large focusable pictogram tile by stacking a beam layer, a coloured halo, the icon and
 * its upper-case glowing title in one FrameLayout at fixed top margins. choisi fades the beam and
 * halo, scales the icon and title, and switches both to couleurChoisie. The constructor sets the
 * resting state that choisi(false) returns to.
 */
package com.quavolix.app.ui.marvin

import android.view.Gravity
import android.widget.FrameLayout
import com.quavolix.app.i18n.Tr

/**
 * Un grand pictogramme dessiné sur un halo de sa couleur, son titre en
 * capitales dessous, et un faisceau éteint au repos qui s'allume au choix.
 */
class GrosPicto(vues: MarvinVues, forme: IconeMarvin.Forme, libelle: String, private val couleur: Int) {

    private val faisceau = VueHalo(vues.activity).apply {
        background = FaisceauDessin()
        alpha = 0f   // éteint au repos
    }
    private val halo = VueHalo(vues.activity).apply {
        background = HaloDessin(couleur, 150)
        alpha = 0.45f
    }
    private val icone = IconeMarvin(vues.activity, forme, couleur)
    private val texte = vues.texte(50, couleur, true).apply {
        text = libelle.uppercase(Tr.locale())
        letterSpacing = 0.08f
        gravity = Gravity.CENTER
        // The glow is applied only here, in the resting colour. choisi changes only the text
        // colour, so the glow stays couleur when the tile is chosen.
        AccueilVuesKt.lueur(this, couleur, vues.px(18).toFloat())   // le titre en néon
    }

    val vue = FrameLayout(vues.activity).apply {
        // The beam and the halo have negative top margins and reach above the frame, so clipping
        // is off.
        clipChildren = false
        clipToPadding = false
        isFocusable = true
        isClickable = true
        // Les calques dans leur ordre d'empilement : le faisceau, le halo
        // derrière le picto, le titre dessous.
        addView(faisceau, FrameLayout.LayoutParams(-1, vues.px(360), Gravity.TOP).apply {
            topMargin = -vues.px(30)
        })
        // The halo centre is at −50 + 340/2 = 120 px from the top, the same as the icon's 30 +
        // 180/2, so the halo sits right behind the icon.
        addView(halo, FrameLayout.LayoutParams(vues.px(340), vues.px(340), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = -vues.px(50)
        })
        addView(icone, FrameLayout.LayoutParams(vues.px(180), vues.px(180), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = vues.px(30)
        })
        addView(texte, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            // 228 px is the icon top (30) + its height (180) + 18 px of spacing, so the title
            // starts just below the icon.
            topMargin = vues.px(228)
        })
    }

    /** Choisie, la vignette allume son faisceau et son halo, grossit et
     *  passe à la couleur de choix. */
    fun choisi(estChoisi: Boolean) {
        faisceau.animate().alpha(if (estChoisi) 1f else 0f)
            .setDuration(FONDU_MS).start()
        halo.animate().alpha(if (estChoisi) 1f else 0.45f)
            .setDuration(FONDU_MS).start()
        val echelle = if (estChoisi) 1.08f else 1f
        icone.animate().scaleX(echelle).scaleY(echelle).setDuration(FONDU_MS).start()
        texte.animate().scaleX(echelle).scaleY(echelle).setDuration(FONDU_MS).start()
        // Le picto et le titre prennent la couleur de choix, leur teinte au repos.
        icone.couleur = if (estChoisi) AccueilVuesKt.getCouleurChoisie() else couleur
        texte.setTextColor(if (estChoisi) AccueilVuesKt.getCouleurChoisie() else couleur)
    }

    private companion object {
        const val FONDU_MS = 150L
    }
}
