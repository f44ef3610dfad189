/*
 * Stores per-provider and per-source timestamps in statePrefs, updates them through
 * GuideFournisseurAbsent.videLeAGarder and turns them into a status detail with
 * detailApresReponseVide. The forget functions remove those keys, so the next empty response
 * starts over from no record.
 */
package com.quavolix.app.epgcore.internal

const val DETAIL_INUTILISABLE = "Aucun programme utilisable"

private fun cleVide(providerKey: String) = "fournisseur_vide_$providerKey"

internal fun EpgStore.detailFournisseurVide(providerKey: String, now: Long = System.currentTimeMillis()): String {
    // A value of 0 means nothing is recorded. The old value is read before being overwritten, so
    // the detail is computed from the previous state, not the new one.
    val epochMs = statePrefs.getLong(cleVide(providerKey), 0L)
    statePrefs.edit().putLong(cleVide(providerKey), GuideFournisseurAbsent.INSTANCE.videLeAGarder(epochMs, now)).apply()
    return GuideFournisseurAbsent.INSTANCE.detailApresReponseVide(epochMs, now)
}

internal fun EpgStore.detailSourceInutilisable(
    providerKey: String,
    sourceKey: String,
    now: Long = System.currentTimeMillis(),
): String {
    val cle = "inutilisable|$providerKey|$sourceKey"
    val epochMs = statePrefs.getLong(cle, 0L)
    statePrefs.edit().putLong(cle, GuideFournisseurAbsent.INSTANCE.videLeAGarder(epochMs, now)).apply()
    val detailFournisseur = GuideFournisseurAbsent.INSTANCE.detailApresReponseVide(epochMs, now)
    // Only this exact text is mapped to the coverage message. Every other result, including null,
    // gives DETAIL_INUTILISABLE.
    return if (detailFournisseur == "Pas de guide chez ce fournisseur") {
        "Couverture externe insuffisante"
    } else {
        DETAIL_INUTILISABLE
    }
}

internal fun EpgStore.oublierFournisseurVide(providerKey: String) {
    statePrefs.edit().remove(cleVide(providerKey)).apply()
}

internal fun EpgStore.oublierSourceInutilisable(providerKey: String, sourceKey: String) {
    statePrefs.edit().remove("inutilisable|$providerKey|$sourceKey").apply()
}

/**
 * Efface une seule fois par fournisseur l'ancien verdict de la sonde directe, puis note que c'est fait.
 */
internal fun EpgStore.oublierVerdictDeLaSondeUneFois(providerKey: String) {
    val fluxLegacy = "verdict_sonde_oublie|$providerKey"
    // Once this flag is set, later calls return here, so the cleanup runs at most once per
    // provider.
    if (statePrefs.getBoolean(fluxLegacy, false)) return
    val etat = status(providerKey, "PROVIDER_DIRECT_0358")
    // Only a status row with one of these two details is deleted. Any other verdict for that
    // source is kept.
    if (
        etat?.detail == "Pas de guide chez ce fournisseur" ||
        etat?.detail == "Guide du fournisseur vide une fois"
    ) {
        helper.writableDatabase.delete(
            "epg_sync_status",
            "provider_key=? AND source_key=?",
            arrayOf(providerKey, "PROVIDER_DIRECT_0358"),
        )
    }
    statePrefs.edit()
        .remove(cleVide(providerKey))
        .putBoolean(fluxLegacy, true)
        .apply()
}
