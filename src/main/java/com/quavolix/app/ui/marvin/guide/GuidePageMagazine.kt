/*
 * Builds the guide page's magazine view and switches the page between it and the grid column, so
 * that only one of the two is visible at a time. creerMagazine wraps the page in a
 * HoteGuideMarvin, and creerPastille builds the toggle badge whose click shows the magazine.
 * installerMagazine puts the magazine view into gabarit.contenu, so page.magazine must already
 * exist when it runs, and montrerGrille also needs page.pastille.
 */
package com.quavolix.app.ui.marvin.guide

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.quavolix.app.guidemagazine.AffichageGuide
import com.quavolix.app.guidemagazine.PastilleGrille
import com.quavolix.app.guidemagazine.VueMagazine

// Magazine du guide Marvin : sous-fichier de GuidePage qui bascule entre la colonne
// grille et la vue magazine, celle-ci posée dans le cadre plat (gabarit.contenu).

internal fun creerMagazine(page: GuidePage) = VueMagazine(HoteGuideMarvin(page))

internal fun creerPastille(page: GuidePage): PastilleGrille {
    val pastille = PastilleGrille(
        page.activity, page.v.px(58), page.v.ui.vhText(page.v.partTexte(24)).toFloat(), { montrerMagazine(page) },
    )
    // Pressing left leaves the badge for the page's banner.
    pastille.versGauche = { page.bandeau.view.requestFocus() }
    // Préfère le raccourci actif, sinon le premier de la liste.
    pastille.versBas = {
        val wanted = page.raccourcis.firstOrNull { it.key == page.raccourciActif() }
        (wanted ?: page.raccourcis.first()).view.requestFocus()
    }
    return pastille
}

internal fun installerMagazine(page: GuidePage) {
    page.gabarit.contenu.addView(
        page.magazine.view,
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ),
    )
    // The magazine starts hidden, so the grid shows first.
    page.magazine.view.visibility = View.GONE
    // If the saved display is MAGAZINE, the magazine is restored with focus = false, so installing
    // it does not take focus.
    if (AffichageGuide.INSTANCE.lire(page.activity) == AffichageGuide.Affichage.MAGAZINE) montrerMagazine(page, focus = false)
}

internal fun magazineVisible(page: GuidePage) = page.magazine.view.visibility == View.VISIBLE

internal fun montrerGrille(page: GuidePage) {
    page.magazine.view.visibility = View.GONE
    page.colonneGrille?.visibility = View.VISIBLE
    page.montrerChoix()
    page.aideGrille()
    // Focus goes back to the grid segment of the badge, so the user can switch back.
    page.pastille.segGrille.requestFocus()
}

internal fun montrerMagazine(page: GuidePage, focus: Boolean = true) {
    page.colonneGrille?.visibility = View.GONE
    page.magazine.view.visibility = View.VISIBLE
    // The magazine is reopened on page.choisie each time it is shown.
    page.magazine.ouvrir(page.choisie)
    if (focus) page.magazine.prendreFocus()
}
