/*
 * Builds the guide view of a provider's live channels: one row per channel with its guide origin,
 * whether its guide key is among the chosen ones, and a state, plus a detail card that proposes
 * candidate guide channels. mesChainesEtGuides reads the stored links and origins through the
 * manager's synchronizer and store. ficheDeLaChaine takes one of those rows together with the
 * PreparationPropositions built by preparerPropositions, so that preparation can be built once and
 * reused across cards. The index, programmes and category names all come from the active guide
 * sources and from the provider key of the same profile.
 */
package com.quavolix.app.epgcore

import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epgcore.internal.CanauxGuides
import com.quavolix.app.epgcore.internal.CandidatsGuide
import com.quavolix.app.epgcore.internal.ChainesEncoreSansGuide
import com.quavolix.app.epgcore.internal.ConfianceGuide
import com.quavolix.app.epgcore.internal.PaysDeLaChaine
import com.quavolix.app.epgcore.internal.activeSources
import com.quavolix.app.epgcore.internal.choixDe
import com.quavolix.app.epgcore.internal.clesChoisies
import com.quavolix.app.epgcore.internal.epgKeyOf
import com.quavolix.app.epgcore.internal.guidesLus
import com.quavolix.app.epgcore.internal.nomsCategories
import com.quavolix.app.epgcore.internal.originesParChaine
import com.quavolix.app.epgcore.internal.RattacheurGuideKt.prefixePaysDuNom
import com.quavolix.app.epgcore.internal.rattacheurAvecIdentifiants
import com.quavolix.app.tv.NomChaine
import kotlin.Pair
/**
 * Combines the channel's current programme, a country read from its name and category, and the
 * index's nearby guide channels, each wrapped with its programmes and note, into one card.
 */
fun ficheDeLaChaine(
    manager: EpgManager,
    profile: ConnectionProfile,
    guide: ChaineGuide,
    propositions: PreparationPropositions,
    maintenant: Long = System.currentTimeMillis(),
): FicheChaineGuide {
    val chaine = guide.item
    // Only this channel is requested, and the lookup by externalId yields null when it has no
    // current programme.
    val emission = manager.currentProgramsFew(profile, listOf(chaine), maintenant)[chaine.externalId]
    val nomCategorie = chaine.categoryExternalId?.let { propositions.categories[it] }
    // The country narrows the index search; when none is found, null is passed to proches.
    val paysChaine = PaysDeLaChaine.de(chaine.name, nomCategorie, ::prefixePaysDuNom)?.pays
    val candidats = propositions.index
        .proches(chaine.name, paysChaine)
        .map {
            PropositionGuide(
                EpgManager.GuideEssai(
                    source = it.guide,
                    sourceNom = EpgManager.guideSourceLabel(it.guide),
                    xmlId = it.id,
                    nom = it.nomPrincipal.ifBlank { it.nom },
                    programmes = propositions.emissions.de(it.guide, it.id),
                ),
                it.note,
            )
        }
    return FicheChaineGuide(
        guide.source?.let { EpgManager.guideSourceLabel(it) },
        guide.origine,
        emission,
        guide.choisi,
        candidats,
    )
}

/**
 * Returns an empty list when ef reports cancellation at either check, or when no unblocked channel
 * is loaded; the default ef never cancels.
 */
fun mesChainesEtGuides(
    manager: EpgManager,
    profile: ConnectionProfile,
    ef: () -> Boolean = { false },
): List<ChaineGuide> {
    val connectionKey = manager.catalogStore.providerKey(profile)
    // Blocked channels are removed before any linking, so they never get a row.
    val chainesLues = ChainesProtegees.INSTANCE.filtrer(
        manager.synchronizer.loadAllLive(connectionKey, ef),
        ChainesProtegees.INSTANCE.bloquees(manager.appContext, connectionKey),
    )
    // Checked after loading because the load itself receives ef and may stop early.
    if (ef()) return emptyList()
    if (chainesLues.isEmpty()) return emptyList()
    val choix = manager.synchronizer.choixDe(connectionKey)
    val rattacheur = rattacheurAvecIdentifiants(
        manager.synchronizer, connectionKey, chainesLues, choix,
        manager.sourceSettings.signatureNoms(connectionKey),
    )
    // Liens relus par clé de guide puis par origine.
    val encoreSy = ChainesEncoreSansGuide.relire(
        rattacheur,
        guidesLus(manager.synchronizer, false) ?: emptyList(),
    )
    val originesParChaine = manager.store.originesParChaine(connectionKey)
    val choisies = clesChoisies(
        manager.synchronizer, connectionKey, chainesLues, choix,
    )
    // Chaînes sans origine propre mais couvertes par une chaîne sœur qui a un EPG.
    val connuesAvecEpg = originesParChaine.keys
    // Channels with no origin of their own, but with a sibling in the set of EPG-known channels,
    // count as captured below.
    val freres = EpgSiblings.INSTANCE.fallbacks(
        chainesLues.map { Pair(it.externalId, it.name) }, connuesAvecEpg,
    ).keys
    if (ef()) return emptyList()
    return chainesLues.map { item ->
        val origine = originesParChaine[item.externalId]
        val cleGuide = manager.synchronizer.epgKeyOf(item)
        val choisie = cleGuide in choisies
        // Only these two fixed origins set this flag, which is passed to the confidence rating.
        val encoreSyce = origine == "PROVIDER_DIRECT_0358" ||
            origine == "PROVIDER_SHORT_CENTRAL_1084"
        // No origin means no confidence, so epgTrouve is false and the row can count as captured
        // only through a sibling.
        val confiance = origine?.let {
            ConfianceGuide.pourChaine(choisie, it, encoreSyce, encoreSy[cleGuide]?.get(it))
        }
        ChaineGuide(
            item = item,
            ligne = RegleMesChainesGuides.Ligne(
                id = item.externalId,
                nom = NomChaine.afficheBrut(item),
                etat = RegleMesChainesGuides.etat(
                    avecGuide = origine != null || item.externalId in freres,
                    surverifiee = confiance?.note == ConfianceGuide.Note.SURE,
                    tropDouteuse = ConfianceGuide.aVerifier(confiance),
                ),
                variante = ChannelVariants.key(item.name),
            ),
            source = origine,
            choisi = choisie,
        )
    }
}

/** Index des canaux des sources actives, émissions des guides et noms des catégories du fournisseur. */
fun EpgManager.preparerPropositions(
    profile: ConnectionProfile,
): PreparationPropositions {
    val cacheDir = appContext.cacheDir
    // Each active source's cached channels are tagged with the source key and that source's
    // countries before they go into a single index.
    val canaux = synchronizer.activeSources().flatMap { epgSource ->
        CanauxGuides.lire(cacheDir, epgSource.key).map {
            CandidatsGuide.CanalDeGuide(epgSource.key, it.id, it.noms, epgSource.countries)
        }
    }
    val index = CandidatsGuide.Index(canaux)
    return PreparationPropositions(
        index,
        EmissionsDesGuides(synchronizer.tempDir),
        synchronizer.nomsCategories(this.catalogStore.providerKey(profile)),
    )
}
