/*
 * Works out which catalogue channels still lack a guide by combining the guides already in the
 * temporary folder, the provider's direct programmes in the database and the user's chosen
 * variants, then uses that set to build a guide matcher. guidesLus, clesDuFournisseur and
 * clesChoisies each feed one input of chainesEncoreSansGuide, and rattacheurAvecIdentifiants calls
 * it first, adding near identifiers only when some channels are still missing.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epgcore.EpgSourceSettings

/**
 * Les clés des chaînes du catalogue qui, AUJOURD'HUI, n'ont pas de guide, d'après les guides déjà
 * lus, les programmes directs du fournisseur et les choix de l'utilisateur.
 */
internal fun chainesEncoreSansGuide(
    importer: EpgImporter,
    marque: String,
    chaines: List<CatalogItem>,
    choix: List<EpgSourceSettings.Choix>,
    reference: String,
): Set<String> {
    // Until every guide is on disk the answer is empty, so a missing download never makes a
    // channel count as guideless.
    val guides = guidesLus(importer) ?: return emptySet()

    val avecGuide = ChainesEncoreSansGuide.relire(importer.rattacheur(chaines, choix, reference, marque), guides).keys

    // A key shared by several catalogue items is requested only once.
    val demandees = chaines.map { importer.epgKeyOf(it) }.distinct()

    return ChainesEncoreSansGuide.calculer(
        demandees,
        avecGuide,
        clesDuFournisseur(importer.epgStore, marque),
        clesChoisies(importer, marque, chaines, choix),
        true,
    )
}

/**
 * Les clés des chaînes dont la variante a été choisie, dans les réglages ou par un lien vers ce
 * fournisseur.
 */
internal fun clesChoisies(
    importer: EpgImporter,
    marque: String,
    chaines: List<CatalogItem>,
    choix: List<EpgSourceSettings.Choix>,
): Set<String> {
    val variantes = choix.map { it.variante }.toSet()
    // Variants come from both the settings choices and the importer's links for this provider;
    // with neither, the catalogue is not filtered at all.
    val choisies = variantes + importer.liens().filter { it.fournisseur == marque }.map { it.variante }
    if (choisies.isEmpty()) return emptySet()
    return chaines.filter { ChannelVariants.key(it.name) in choisies }
        .mapTo(HashSet()) { importer.epgKeyOf(it) }
}

/** Les chaînes qui ont des programmes directs du fournisseur dans sa génération publiée. */
internal fun clesDuFournisseur(store: EpgStore, marque: String): Set<String> {
    // Without a published generation for the direct source no query runs and the set is empty;
    // only rows of that one generation count.
    val generation = store.publishedGeneration(marque, "PROVIDER_DIRECT_0358") ?: return emptySet()
    val cles = HashSet<String>()
    store.helper.readableDatabase.rawQuery(
        "SELECT DISTINCT channel_id FROM epg_program WHERE provider_key=? AND source_key=? AND generation=?",
        arrayOf(marque, "PROVIDER_DIRECT_0358", generation.toString()),
    ).use { cursor ->
        while (cursor.moveToNext()) {
            cles.add(cursor.getString(0))
        }
    }
    return cles
}

/**
 * Les chaînes des guides déjà téléchargés. Null sans dossier temporaire, ou, avec [tousLesGuides],
 * sans source active ou tant qu'un guide manque.
 */
internal fun guidesLus(
    importer: EpgImporter,
    tousLesGuides: Boolean = true,
): List<ChainesEncoreSansGuide.Guide>? {
    val tempDir = importer.tempDir ?: return null
    val guides = importer.activeSources()
    // With tousLesGuides, one absent guide file makes the whole result null; otherwise only the
    // guides present are read.
    if (tousLesGuides && (guides.isEmpty() || guides.any { !CanauxGuides.existe(tempDir, it.key) })) return null
    return guides.filter { CanauxGuides.existe(tempDir, it.key) }
        .map {
            ChainesEncoreSansGuide.Guide(
                it.key,
                it.countries,
                CanauxGuides.lire(tempDir, it.key).map { canal -> Pair(canal.id, canal.noms) },
            )
        }
}

/**
 * Le rattacheur, complété par les identifiants proches des chaînes encore sans guide quand il y
 * en a.
 */
internal fun rattacheurAvecIdentifiants(
    importer: EpgImporter,
    marque: String,
    chaines: List<CatalogItem>,
    choix: List<EpgSourceSettings.Choix>,
    reference: String,
): RattacheurGuide {
    val sansGuide = chainesEncoreSansGuide(importer, marque, chaines, choix, reference)
    // The plain matcher is kept in two cases: nothing is missing, or no near identifier is found
    // for the missing channels.
    if (sansGuide.isEmpty()) return importer.rattacheur(chaines, choix, reference, marque)
    val categories = importer.nomsCategories(marque)
    val canaux = chaines.map { it.canalCatalogue(categories) }
    val proches = IdentifiantsProches(canaux, sansGuide)
    if (proches.vide) return importer.rattacheur(chaines, choix, reference, marque)
    return RattacheurGuide(canaux, choix, reference, proches, PaysDeLaChaine.empreinte(categories))
}
