/*
 * The « Famille » section of the settings: the profiles, the parental code (choose it, change it,
 * or switch the control off, each behind the current code, and protect the areas it names), and
 * the screen time of the active profile (TempsEcranReglages).
 */
package com.quavolix.app.ui.settings

import com.quavolix.app.i18n.Tr
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.profils.ProfilsGestion

internal fun famille(page: SettingsPage) {
    val activity = page.activity
    page.groupTitle(Tr.t("PROFILS"))
    page.actionRow(Tr.t("Profils"), Tr.t("Choisir, ajouter ou renommer les profils de la famille."), Tr.t("Choisir")) {
        ProfilsGestion.choisirProfil(activity)
    }
    page.groupTitle(Tr.t("CONTRÔLE PARENTAL"))
    if (!ParentalLock.hasPin(activity)) {
        page.actionRow(
            Tr.t("Contrôle parental"),
            Tr.t("Un code de 4 chiffres pour les listes et les réglages protégés."),
            Tr.t("Choisir le code"),
        ) { ParentalLock.chooseNewPin(activity, { page.redrawKeepingFocus() }) }
    } else {
        page.actionRow(Tr.t("Changer le code"), Tr.t("Le code actuel est demandé d’abord."), Tr.t("Changer")) {
            ParentalLock.withPin(activity) {
                ParentalLock.chooseNewPin(activity, { page.redrawKeepingFocus() }, Tr.t("Choisissez le nouveau code"))
            }
        }
        page.actionRow(
            Tr.t("Désactiver le contrôle parental"),
            Tr.t("Les listes et les réglages protégés s’ouvrent ensuite sans code."),
            Tr.t("Désactiver"),
        ) {
            ParentalLock.withPin(activity) {
                ParentalLock.disable(activity)
                page.redrawKeepingFocus()
            }
        }
        // Une ligne par rubrique protégeable ; la changer demande le code actuel.
        ParentalLock.AREAS.forEach { (area, nom) ->
            page.toggleRow(Tr.f("Protéger « %1\$s »", nom), Tr.t("Le code est demandé pour ouvrir cette rubrique."),
                { ParentalLock.isProtected(activity, area) }, { protege ->
                    ParentalLock.withPin(activity) {
                        ParentalLock.setArea(activity, area, protege)
                        page.redrawKeepingFocus()
                    }
                })
        }
    }
    tempsEcran(page)
}
