/*
 * Builds the advanced settings screen and its reset-to-defaults action. reglagesAvances lays out
 * groups in a fixed order: playback sync, device, guide state when both an organization catalog
 * and profile are set, storage, then the reset row. That row opens a confirmation dialog, and only
 * the positive button reaches resetSettingsConfirmed. It applies the reset, clears the provider
 * guide offset, and reruns detection, reporting on the same row status.
 */
package com.quavolix.app.ui.settings

import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.epgcore.EpgSourceSettings
import com.quavolix.app.i18n.Tr
import com.quavolix.app.settings.RemiseReglagesAvances
import com.quavolix.app.synchroimageson.LignesSynchroImageSon
import com.quavolix.app.ui.common.DialogButtons

/**
 * Catalog and profile are read once and checked together, so the reset gets a provider key only
 * when both exist; otherwise null is passed and the guide steps below are skipped.
 */
private fun resetSettingsConfirmed(page: SettingsPage, status: ActionStatus) {
    val catalog = page.organizationCatalog
    val profile = page.organizationProfile
    RemiseReglagesAvances.appliquer(
        page.activity,
        if (catalog != null && profile != null) catalog.providerKey(profile) else null,
    )
    if (catalog != null && profile != null) {
        // Le decalage du guide est une valeur appliquee par fournisseur.
        val epg = EpgManager.shared(page.activity, catalog)
        // Guide sources are rebuilt only when the offset was non-zero: an offset of 30 is set to 0
        // and applyGuideSources runs, while an offset already at 0 leaves the guide untouched.
        if (epg.sourceSettings.offsetMinutes(EpgSourceSettings.PROVIDER_SOURCE) != 0) {
            epg.sourceSettings.setOffsetMinutes(EpgSourceSettings.PROVIDER_SOURCE, 0)
            page.applyGuideSources(epg, profile, null)
        }
    }
    // Detection runs last, after the reset and any guide rebuild, and its message goes to the
    // status of the row that started the reset.
    page.refaireDetection(status, Tr.t("Réglages d’origine remis ; l’appareil a été examiné de nouveau."))
}

/** Confirmation explicite de la remise a l'etat initial. */
private fun showResetSettingsDialog(page: SettingsPage, status: ActionStatus) {
    // The negative button has a null listener, so cancelling only dismisses and nothing is reset.
    DialogButtons.builder(page.activity)
        .setTitle(Tr.t("Revenir aux réglages d’origine ?"))
        .setMessage(
            Tr.t(
                "La lecture, le son, le décalage du guide et les genres de « Ce soir » " +
                    "reprennent leur valeur d’origine ; vos fournisseurs, favoris, historique, " +
                    "profils, contrôle parental, temps d’écran, licence, guides, rangement, clés, " +
                    "interface, langue et rapports d’erreurs sont gardés.",
            ),
        )
        .setNegativeButton(Tr.t("Annuler"), null)
        .setPositiveButton(Tr.t("Revenir")) { _, _ -> resetSettingsConfirmed(page, status) }
        .show()
}

private fun ligneRemiseOrigine(page: SettingsPage) {
    // The status handle this row supplies is passed through the dialog into the reset, so progress
    // and results show on this row.
    page.actionRowStatus(
        Tr.t("Revenir aux réglages d’origine"),
        Tr.t(
            "Les réglages de lecture, du son, le décalage du guide et les genres de « Ce soir » " +
                "reprennent leur valeur d’origine, puis l’appareil est examiné de nouveau.",
        ),
        Tr.t("Revenir"),
    ) { status -> showResetSettingsDialog(page, status) }
}

fun reglagesAvances(page: SettingsPage) {
    val gestion = page.organizationCatalog
    val fournisseur = page.organizationProfile
    page.groupTitle(Tr.t("LECTURE"))
    LignesSynchroImageSon.ligneReglage(page)
    page.groupTitle(Tr.t("APPAREIL"))
    lignePetiteBox(page)
    page.deviceSection()
    // Guide state rows need both the catalog and the active profile; without either, the device
    // group ends without them.
    if (gestion != null && fournisseur != null) {
        val epg = EpgManager.shared(page.activity, gestion)
        etatGuideRows(page, epg, fournisseur)
    }
    page.groupTitle(Tr.t("STOCKAGE"))
    page.storageSection(false)
    page.groupTitle(Tr.t("RÉGLAGES D’ORIGINE"))
    ligneRemiseOrigine(page)
}
