/*
 * The « Rangement » row of the catalogue section: how the lists are arranged (smart, as the
 * provider sends them, or personalised). A change is saved and the catalogue is updated so the
 * lists follow it.
 */
package com.quavolix.app.ui.settings

import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr
import com.quavolix.app.organisation.ModeOrganisation
import com.quavolix.app.organisation.ModeStore

internal fun rangementDuCatalogue(page: SettingsPage, catalogue: CatalogStore, profil: ConnectionProfile) {
    page.groupTitle(Tr.t("RANGEMENT"))
    page.choiceRow(
        Tr.t("Rangement des listes"),
        ModeStore.INSTANCE.explication(ModeStore.lire(page.activity)),
        ModeOrganisation.values().map { it to ModeStore.INSTANCE.libelle(it) },
        { ModeStore.lire(page.activity) },
        { mode ->
            ModeStore.INSTANCE.ecrire(page.activity, mode)
            page.onRefreshCatalog()
            page.redrawKeepingFocus()
        },
        ModeOrganisation.INTELLIGENTE,
    )
}
