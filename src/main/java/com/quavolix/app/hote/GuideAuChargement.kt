/*
 * Wrappers used while a profile's guide loads, each calling an epgcore routine with this
 * activity's epgManager. Any exception is logged and becomes false, so callers always get a plain
 * Boolean.
 */
package com.quavolix.app.hote

import com.quavolix.app.MainActivity
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.guideVideDansLeRangement
import com.quavolix.app.epgcore.lireGuideFournisseurGarde
import com.quavolix.app.messages.Erreurs

internal fun MainActivity.guideVideAuChargement(profil: ConnectionProfile): Boolean =
        guideVideDansLeRangement(epgManager, profil)

internal fun MainActivity.lireGuideApresCopie(
        profil: ConnectionProfile,
        sauvegardeDemandee: () -> Boolean,
        signaler: (String) -> Unit
): Boolean = runCatching {
    // A message reaches signaler only while sauvegardeDemandee returns false.
    lireGuideFournisseurGarde(epgManager, profil, sauvegardeDemandee) { message ->
        // Ne transmet plus rien une fois l'opération annulée.
        if (!sauvegardeDemandee()) signaler(message)
    }
}.onFailure {
    Erreurs.noter("epg", "lire le guide du fournisseur après la copie", it)
}.getOrDefault(false)

internal fun MainActivity.preparerGuidesDesPays(
        profil: ConnectionProfile,
        sauvegardeDemandee: () -> Boolean,
        forcer: Boolean = false
): Boolean = runCatching {
    // True only when the refresh succeeds and reports anyUpdated. The maximum age comes from the
    // configured guide refresh interval.
    epgManager.refreshAlternativesOnly(
            profil,
            forcer,
            settingsStore.epgRefreshInterval().maxAgeMillis,
            180_000L,
            sauvegardeDemandee
    )
}.onFailure {
    Erreurs.noter("epg", "préparer les guides des pays au chargement", it)
}.getOrNull()?.anyUpdated == true
