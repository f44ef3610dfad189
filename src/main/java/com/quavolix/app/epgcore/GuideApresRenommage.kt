/*
 * Decides whether a live channel still has a guide after a rename by running three checks in
 * order, stopping at the first that succeeds. First it looks at the chosen guides' keys, then at
 * the channel's recorded origin, and finally it rebuilds the matcher and rereads the guides
 * already read. It returns null only when externalId is absent from the loaded live list.
 */
package com.quavolix.app.epgcore

import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.internal.ChainesEncoreSansGuide
import com.quavolix.app.epgcore.internal.choixDe
import com.quavolix.app.epgcore.internal.clesChoisies
import com.quavolix.app.epgcore.internal.epgKeyOf
import com.quavolix.app.epgcore.internal.guidesLus
import com.quavolix.app.epgcore.internal.originesParChaine
import com.quavolix.app.epgcore.internal.rattacheurAvecIdentifiants

/**
 * Indique si la chaîne [externalId] reste rattachée à un guide après un renommage.
 * Renvoie `null` quand la chaîne est introuvable dans le catalogue.
 */
fun EpgManager.guideRattacheApresRenommage(
    profil: ConnectionProfile,
    externalId: String
): Boolean? {
    val providerKey = catalogStore.providerKey(profil)
    val chaines = synchronizer.loadAllLive(providerKey) { false }
    val item = chaines.find { it.externalId == externalId } ?: return null
    // This key is used both for the chosen-key check and for the final lookup in the reread
    // result.
    val cle = synchronizer.epgKeyOf(item)

    // Déjà couverte par un guide choisi.
    val choix = synchronizer.choixDe(providerKey)
    if (cle in clesChoisies(synchronizer, providerKey, chaines, choix)) return true

    val origine = store.originesParChaine(providerKey)[externalId]
    // These two origin values return true without building the matcher.
    if (origine == "PROVIDER_DIRECT_0358" || origine == "PROVIDER_SHORT_CENTRAL_1084") {
        // Guide venu directement du fournisseur : il reste rattaché.
        return true
    }
    // The matcher is built from the same channels and choices, plus signatureNoms for this
    // provider.
    val rattacheur = rattacheurAvecIdentifiants(
        synchronizer,
        providerKey, chaines, choix, sourceSettings.signatureNoms(providerKey)
    )
    // The result is true only when the reread map has a non-empty entry for the key, and a null
    // from guidesLus counts as no guides.
    return !ChainesEncoreSansGuide.relire(rattacheur, guidesLus(synchronizer, false).orEmpty())[cle].isNullOrEmpty()
}
