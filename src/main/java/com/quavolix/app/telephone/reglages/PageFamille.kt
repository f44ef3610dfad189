/*
 * Builds the Family settings page as one section of three link rows: profile choice, the parental
 * code and screen time. Each row hands control to another screen; only the parental row passes
 * redessiner as a callback. That lets remplir run again and recompute the "Activé" badge from
 * ParentalLock.hasPin.
 */
package com.quavolix.app.telephone.reglages

import com.quavolix.app.i18n.Tr
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.profils.ProfilsGestion
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.RegleTheme

/** Famille : les profils, le contrôle parental, le temps d’écran. */
class PageFamille(telephone: CadreTelephone) : PageRubrique(telephone) {
    override val titre: String get() = Tr.t("Famille")
    override val couleur = RegleTheme.Rubrique.FAMILLE
    override val forme = Icone.Forme.FAMILLE

    override fun remplir() {
        val activite = cadre.activity
        section(Tr.t("Famille"), listOf(
            Lignes.lien(kit, Tr.t("Profils"), null, null) { ProfilsGestion.choisirProfil(activite) },
            Lignes.lien(kit, Tr.t("Contrôle parental"), Tr.t("Un code pour les listes et les réglages protégés"),
                if (ParentalLock.hasPin(activite)) Tr.t("Activé") else null) {
                // With a code already set the redraw goes through withPin, otherwise through
                // chooseNewPin. Either way the badge is rebuilt from hasPin on the next remplir.
                if (ParentalLock.hasPin(activite)) ParentalLock.withPin(activite) { redessiner() }
                else ParentalLock.chooseNewPin(activite, { redessiner() })
            },
            Lignes.lien(kit, Tr.t("Temps d’écran"), null, null) { TempsEcranTelephone.ouvrir(cadre) }
        ))
    }
}
