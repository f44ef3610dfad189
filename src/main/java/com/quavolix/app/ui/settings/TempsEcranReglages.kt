/*
 * The screen time rows of the « Famille » section: how long the active profile may play each day
 * and the hour after which it may not play, both changed behind the parental code (which must be
 * chosen first).
 */
package com.quavolix.app.ui.settings

import com.quavolix.app.famille.TempsEcran
import com.quavolix.app.famille.TempsEcranStore
import com.quavolix.app.i18n.Tr
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.profils.Profils
import com.quavolix.app.ui.common.DialogButtons

internal fun tempsEcran(page: SettingsPage) {
    val activity = page.activity
    val store = TempsEcranStore(activity)
    val profil = Profils.idActif(activity)
    page.groupTitle(Tr.t("TEMPS D’ÉCRAN"))
    val duree = store.dureeMin(profil)
    page.actionRow(
        Tr.t("Durée de lecture par jour"),
        Tr.t("Au-delà, la lecture s’arrête pour ce profil ; le code parental accorde du temps en plus."),
        if (duree == null) Tr.t("Aucune") else TempsEcran.texteDuree(duree),
    ) {
        avecCode(page) {
            val options = listOf(-1) + TempsEcran.DUREES_MIN
            choisir(page, Tr.t("Durée de lecture par jour"), options.map { if (it < 0) Tr.t("Aucune") else TempsEcran.texteDuree(it) }) { i ->
                store.setDuree(profil, options[i].takeIf { it > 0 })
            }
        }
    }
    val fin = store.heureFinMin(profil)
    page.actionRow(
        Tr.t("Heure de fin"),
        Tr.t("Après cette heure, ce profil ne peut plus lancer de lecture jusqu’au lendemain."),
        if (fin == null) Tr.t("Aucune") else Tr.f("%1\$02d:%2\$02d", fin / 60, fin % 60),
    ) { pickEndTimeWithPin(page, store, profil) }
}

/** L'heure de fin, choisie d'heure en heure de 18 h à minuit, derrière le code parental. */
private fun pickEndTimeWithPin(page: SettingsPage, store: TempsEcranStore, profil: Int) {
    avecCode(page) {
        val heures = listOf(-1) + (18..23).map { it * 60 }
        choisir(page, Tr.t("Heure de fin"), heures.map { if (it < 0) Tr.t("Aucune") else Tr.f("%1\$02d:00", it / 60) }) { i ->
            store.setHeureFin(profil, heures[i].takeIf { it >= 0 })
        }
    }
}

/** Lance [action] derrière le code parental ; sans code, propose d'en choisir un d'abord. */
private fun avecCode(page: SettingsPage, action: () -> Unit) {
    val activity = page.activity
    if (!ParentalLock.hasPin(activity)) {
        DialogButtons.builder(activity)
            .setTitle(Tr.t("Temps d’écran"))
            .setMessage(Tr.t("Il faut d’abord un code parental : il sera demandé pour changer ces limites et pour accorder du temps en plus."))
            .setPositiveButton(Tr.t("Choisir le code")) { _, _ -> ParentalLock.chooseNewPin(activity, { page.redrawKeepingFocus() }) }
            .setNegativeButton(Tr.t("Annuler"), null)
            .show()
        return
    }
    ParentalLock.withPin(activity, action)
}

private fun choisir(page: SettingsPage, titre: String, libelles: List<String>, choix: (Int) -> Unit) {
    DialogButtons.builder(page.activity)
        .setTitle(titre)
        .setItems(libelles.toTypedArray()) { _, which ->
            choix(which)
            if (!page.released) page.redrawKeepingFocus()
        }
        .setNegativeButton(Tr.t("Fermer"), null)
        .show()
}
