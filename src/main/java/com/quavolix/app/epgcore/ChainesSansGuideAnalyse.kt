/*
 * Finds the live channels of a connection profile that have no programme guide, and explains why.
 * analyseSansGuide loads the live catalogue page by page through chainesLive and filters it with
 * the source's blocked set. It then classifies each channel against the ids covered by the
 * preferred guide, the ids covered by a sibling fallback, and the per-channel absence reasons from
 * explicationsRattachement. detailsSansGuide adds category, country context and nearby
 * guide-channel candidates to each guideless entry, reports progress as it goes, and stops early
 * when asked.
 */
package com.quavolix.app.epgcore

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.internal.CanalCatalogue
import com.quavolix.app.epgcore.internal.CanauxGuides
import com.quavolix.app.epgcore.internal.CandidatsGuide
import com.quavolix.app.epgcore.internal.EpgXmlParser
import com.quavolix.app.epgcore.internal.PaysDeLaChaine
import com.quavolix.app.epgcore.internal.RattacheurGuide
import com.quavolix.app.epgcore.internal.activeSources
import com.quavolix.app.epgcore.internal.nomsCategories
import com.quavolix.app.epgcore.internal.RattacheurGuideKt.prefixePaysDuNom
import com.quavolix.app.epgcore.internal.rattacheur
import com.quavolix.app.messages.Erreurs

/**
 * Returns the filtered channels together with the summary, so callers can look up catalogue fields
 * for the ids the summary names.
 */
internal fun EpgManager.analyseSansGuide(profile: ConnectionProfile): Pair<List<CatalogItem>, ChainesSansGuide.Resume> {
    val source = catalogStore.providerKey(profile)
    val chaines = ChainesProtegees.INSTANCE.filtrer(
        chainesLive(source),
        ChainesProtegees.INSTANCE.bloquees(appContext, source),
    )
    val guidePrincipal = store.currentProgramsPreferred(source).keys
    // Sibling fallbacks are computed against the primary guide ids, and their keys name the
    // channels that a related channel's guide can cover.
    val guideFrere = EpgSiblings.INSTANCE.fallbacks(
        chaines.map { Pair(it.externalId, it.name) },
        guidePrincipal,
    ).keys
    val resume = ChainesSansGuide.analyser(
        chaines.map {
            ChainesSansGuide.Chaine(it.externalId, it.name, it.epgId)
        },
        guidePrincipal,
        guideFrere,
        explicationsRattachement(chaines, source),
    )
    return Pair(chaines, resume)
}

/**
 * uf receives (entries done, total) after each entry, and ef is polled before each one; when ef is
 * true, the details computed so far are returned.
 */
private fun EpgManager.calculerDetailsSansGuide(
    profile: ConnectionProfile,
    uf: (Int, Int) -> Unit,
    ef: () -> Boolean,
): AnalyseSansGuide {
    val source = catalogStore.providerKey(profile)
    val pf = analyseSansGuide(profile)
    val chaines = pf.first.associateBy(CatalogItem::externalId)
    val categories = synchronizer.nomsCategories(source)
    val dossierCache = appContext.cacheDir
    // The candidate index is built once from the cached channels of every active guide source, so
    // the per-channel search never rereads the cache.
    val index = CandidatsGuide.Index(
        synchronizer.activeSources().flatMap { sourceGuide ->
            CanauxGuides.lire(dossierCache, sourceGuide.key).map { canal ->
                CandidatsGuide.CanalDeGuide(
                    sourceGuide.key,
                    canal.id,
                    canal.noms,
                    sourceGuide.countries,
                )
            }
        },
    )
    val details = mutableListOf<DetailSansGuide>()

    pf.second.sans.forEachIndexed { position, entree ->
        // Annulation : on rend ce qui a déjà été calculé.
        if (ef()) return AnalyseSansGuide(pf.second, details)

        val chaine = chaines[entree.id]
        val nomCategorie = chaine?.categoryExternalId?.let(categories::get)
        val contexte = PaysDeLaChaine.de(
            entree.nom,
            nomCategorie,
            ::prefixePaysDuNom,
        )
        // The country taken from the name or category, if any, is passed as the origin for the
        // proximity search.
        val candidats = index.proches(
            entree.nom,
            contexte?.pays,
        ).map { correspondance ->
            CandidatGuide(
                correspondance.nom,
                EpgManager.guideSourceLabel(correspondance.guide),
                correspondance.note,
            )
        }

        // Blank chosen names and blank guide ids are trimmed and become null, not empty strings.
        details += DetailSansGuide(
            id = entree.id,
            nomFournisseur = entree.nom,
            nomChoisi = chaine?.nomChoisi?.trim()?.ifEmpty { null },
            categorie = nomCategorie,
            identifiantGuide = chaine?.epgId?.trim()?.ifEmpty { null },
            nomNettoye = EpgXmlParser.normalizeKey(entree.nom),
            pays = contexte?.pays,
            originePays = contexte?.origine?.let { OriginePays.valueOf(it.name) },
            raison = entree.raison,
            francophone = entree.francophone,
            candidats = candidats,
        )
        // Progress counts finished entries: with 10 guideless channels, the third call reports (3,
        // 10).
        uf(position + 1, pf.second.sans.size)
    }
    return AnalyseSansGuide(pf.second, details)
}

// Lecture paginée du catalogue live, par lots de 1000 chaînes disponibles.
internal fun EpgManager.chainesLive(source: String): List<CatalogItem> {
    val resultat = mutableListOf<CatalogItem>()
    var decalage = 0
    while (true) {
        val lot = catalogStore.items(source, CatalogKind.LIVE, null, 1_000, decalage, true)
        if (lot.isEmpty()) return resultat
        resultat += lot
        // A short batch ends the loop without another query, so 2,350 items take batches of 1000,
        // 1000 and 350. Exactly 2000 items need a third, empty query.
        if (lot.size < 1_000) return resultat
        decalage += lot.size
    }
}

internal fun EpgManager.detailsSansGuide(
    profile: ConnectionProfile,
    uf: (Int, Int) -> Unit = { _, _ -> },
    ef: () -> Boolean = { false },
): AnalyseSansGuide = try {
    calculerDetailsSansGuide(profile, { etape, total ->
        synchronizer.candidatsEnCours = Pair(etape, total)
        uf(etape, total)
    }, ef)
} finally {
    // candidatsEnCours mirrors each progress step and is cleared here on normal return, on
    // cancellation and on exception.
    synchronizer.candidatsEnCours = null
}

/**
 * Explique, pour chaque chaîne du catalogue, pourquoi aucun guide en cache ne lui a été rattaché.
 */
internal fun EpgManager.explicationsRattachement(
    chaines: List<CatalogItem>,
    sourceCatalogue: String,
): Map<String, RattacheurGuide.RaisonAbsence> = try {
    val dossierCache = appContext.cacheDir
    val guidesSources = synchronizer.activeSources().mapNotNull { source ->
        CanauxGuides.lire(dossierCache, source.key)
            .takeIf(List<CanauxGuides.Canal>::isNotEmpty)
            ?.let {
                RattacheurGuide.GuideListe(
                    pays = source.countries,
                    canaux = it.map { canal -> Pair(canal.id, canal.noms) },
                )
            }
    }
    // If no guide source has cached channels, no rattacheur is built and no channel gets an
    // explanation.
    if (guidesSources.isEmpty()) {
        emptyMap()
    } else {
        val rattacheur = synchronizer.rattacheur(chaines, fournisseur = sourceCatalogue)
        val details = rattacheur.expliquerAbsences(guidesSources)
        buildList {
            // Reasons are looked up by the rattacheur's key for each catalogue channel. Channels
            // without a reason are left out, and for duplicate externalIds, toMap keeps the last
            // one.
            chaines.forEach { chaine ->
                val raison = details[
                    rattacheur.cleDe(CanalCatalogue(chaine.name, chaine.epgId, chaine.externalId)),
                ]
                raison?.let { add(Pair(chaine.externalId, it)) }
            }
        }.toMap()
    }
} catch (erreur: Throwable) {
    Erreurs.noter("epgcore", "expliquer les chaînes sans guide", erreur)
    emptyMap()
}
