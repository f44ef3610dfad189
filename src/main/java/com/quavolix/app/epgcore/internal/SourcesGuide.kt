/*
 * Chooses which guide sources to import, in what order, and which old published sources to drop,
 * all as extensions on EpgImporter. rafraichirConfiguration refreshes the guide list through
 * configStore, clears paysCache and flags a rebuild when the version changed. activeSources
 * combines custom sources with the public selection built from the current config, the followed,
 * excluded and ticked countries, and paysDetectes. priority and oublierSourcesAnciennes both rely
 * on sourcesAnciennes. paysCache holds a timestamped country list that is reused for ten minutes
 * and reset by each refresh.
 */
package com.quavolix.app.epgcore.internal

import android.os.Looper
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.epgcore.EpgSourceSettings
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.TvOrganizationStore

/**
 * Returns false when there is no config store, and otherwise reports whether the store says a
 * refresh is due.
 */
internal fun EpgImporter.configASaisir(): Boolean {
    val store = configStore ?: return false
    return store.aRafraichir()
}

/**
 * Maps each live category's externalId to its name; if two categories share an id, associate keeps
 * the last name.
 */
internal fun EpgImporter.nomsCategories(providerId: String): Map<String, String> =
    catalogStore.categories(providerId, CatalogKind.LIVE)
        .associate { it.externalId to it.name }

internal fun EpgImporter.suffixePaysDesCategories(providerId: String): String =
    PaysDeLaChaine.suffixe(PaysDeLaChaine.empreinte(nomsCategories(providerId)))

/** Sans fournisseur ou sans chaînes, les noms de catégories restent vides. */
internal fun EpgImporter.rattacheur(
    chainesFournisseur: List<CatalogItem>,
    choix: List<EpgSourceSettings.Choix> = emptyList(),
    providerId: String = "",
    fournisseur: String? = null,
): RattacheurGuide {
    val noms = if (fournisseur == null || chainesFournisseur.isEmpty()) emptyMap()
               else nomsCategories(fournisseur)
    // One name map feeds both each channel's category name and the country fingerprint, so the two
    // always agree.
    return RattacheurGuide(
        chainesFournisseur.map { it.canalCatalogue(noms) },
        choix,
        providerId,
        suffixePays = PaysDeLaChaine.empreinte(noms),
    )
}

/**
 * The category name is null when the item has no category id or when the map lacks that id, as
 * always happens with the default empty map.
 */
internal fun CatalogItem.canalCatalogue(nomsCategories: Map<String, String> = emptyMap()): CanalCatalogue =
    CanalCatalogue(
        name,
        epgId,
        externalId,
        nomChoisi,
        categoryExternalId?.let { nomsCategories[it] },
    )

internal fun EpgImporter.rafraichirConfiguration() {
    val store = configStore ?: return
    if (!store.aRafraichir()) return
    val resultat = store.rafraichir()
    paysCache = null          // les guides par pays sont recalculés d'office
    // Only a new version sets the rebuild flag; an unchanged list, a network failure or an
    // unreadable file keeps the current guides.
    if (resultat == ConfigGuidesStore.Resultat.MIS_A_JOUR) epgStore.setRebuildPending(true)
    val detail = when (resultat) {
        ConfigGuidesStore.Resultat.MIS_A_JOUR ->
            "nouvelle version ${store.courante()?.version}"
        ConfigGuidesStore.Resultat.INCHANGE ->
            "inchangee (version ${store.courante()?.version})"
        // On a network failure the message depends on whether an earlier config is still held.
        ConfigGuidesStore.Resultat.RESEAU -> {
            val configActuelle = store.courante()
            "serveur injoignable" + if (configActuelle != null)
                ", version ${configActuelle.version} gardee"
            else " : guide du fournisseur seul pour l instant"
        }
        ConfigGuidesStore.Resultat.FORMAT_INCONNU ->
            "format inconnu de cette version : l ancienne liste est gardee"
        ConfigGuidesStore.Resultat.ILLISIBLE ->
            "fichier illisible : l ancienne liste est gardee"
    }
    note("Liste des guides : $detail")
}

/** Clés publiées qui ne sont plus utiles, rangées selon l'ordre des clés héritées
 *  puis par nom. */
internal fun EpgImporter.sourcesAnciennes(utiles: Collection<String>): List<String> {
    val appliquee = configStore?.courante()
    // A published key counts as old only if it is not the provider key, is not in utiles, and
    // SourcesRangees.pays returns a country for it.
    return epgStore.sourcesPubliees()
        .filter { cle ->
            cle != "PROVIDER_DIRECT_0358" &&
                cle !in utiles &&
                SourcesRangees.INSTANCE.pays(cle) != null &&
                // Une clé encore connue de la configuration courante est gardée.
                (appliquee == null || appliquee.parCleStockage(cle) == null)
        }
        .sortedWith(
            compareBy<String>(
                { cle ->
                    val rang = ClesStockage.HERITEES.indexOf(cle)
                    // Keys missing from HERITEES get Int.MAX_VALUE, so they sort after every
                    // inherited key and then by name; for example, an inherited key at index 2
                    // comes before any unlisted key.
                    if (rang < 0) Int.MAX_VALUE else rang
                },
                { it },
            ),
        )
}

internal fun EpgImporter.oublierSourcesAnciennes(providerId: String) {
    // Without a current config, activeSources returns only custom sources, so no public key could
    // ever justify a removal.
    if (configStore?.courante() == null) return
    val publiques = activeSources().map { it.key }.filterNot { EpgSourceSettings.isCustom(it) }
    // Custom keys are filtered out; with no public key in use, nothing has replaced the old
    // guides.
    if (publiques.isEmpty()) return
    // Les anciennes sources ne sont retirées qu'une fois toutes les actuelles publiées.
    val publiees = epgStore.sourcesPubliees()
    if (!publiques.all { it in publiees }) return
    val anciennes = sourcesAnciennes(publiques)
    if (anciennes.isEmpty()) return
    // Each old key is forgotten for this provider and its FAILED_UNTIL entry is removed.
    for (cle in anciennes) {
        epgStore.forgetSource(providerId, cle)
        EpgImporter.FAILED_UNTIL.remove(cle)
    }
    // A single rebuild flag covers all the removals.
    epgStore.setRebuildPending(true)
    note(
        "Guides d'avant retirés (remplacés par ceux des pays) : " +
            anciennes.joinToString(", ") { EpgManager.guideSourceLabel(it) },
    )
}

/**
 * The whole listed set, custom keys included, goes to sourcesAnciennes, so no listed key is ever
 * reported as old.
 */
internal fun EpgImporter.priority(): List<String> {
    val listed = activeSources().map { it.key }
    val custom = listed.filter { EpgSourceSettings.isCustom(it) }
    val imported = listed.filterNot { EpgSourceSettings.isCustom(it) }
    return OrdreGuide.ordre(
        custom,
        "PROVIDER_DIRECT_0358",
        imported,
        sourcesAnciennes(listed),
    )
}

/** Guides à importer : les personnalisés, ou la sélection publique quand la configuration est connue. */
internal fun EpgImporter.activeSources(): List<ExternalSource> {
    // Each custom entry becomes a source with a single url and an empty set.
    val custom = sourceSettings?.customs()
        ?.map { ExternalSource(it.key, listOf(it.url), emptySet()) } ?: emptyList()
    // A missing store, config or settings falls back to the custom sources alone.
    val store = configStore ?: return custom
    val courante = store.courante() ?: return custom
    val settings = sourceSettings ?: return custom
    val actif = settings.iptvEpgActif()
    return SelectionSources.INSTANCE.publiques(
        SelectionSources.Entree(
            courante,
            settings.pays(courante.paysCouverts),
            // Sans le guide du fournisseur, pas d'auto-détection.
            if (actif) paysDetectes(courante) else emptyList(),
            settings.paysChoisis(),
            actif,
            custom,
            settings.paysCoches(),
        ),
    )
}

/** Pays détectés d'après les chaînes visibles ; le résultat est gardé dix minutes. */
internal fun EpgImporter.paysDetectes(config: ConfigGuides): List<String> {
    val maintenant = System.currentTimeMillis()
    val cache = paysCache
    // Age is measured from the stored timestamp; for example, a list computed 9 minutes ago (540
    // 000 ms) is reused, while one 11 minutes old is recomputed.
    if (cache != null && maintenant - cache.first < 600_000L) return cache.second
    // Sur le fil principal, seul le dernier résultat connu est rendu.
    if (Looper.myLooper() == Looper.getMainLooper()) return paysCache?.second ?: emptyList()
    // Any failure while reading the organisation or the channels is logged and yields an empty
    // list, which is still cached for ten minutes.
    val liste = runCatching {
        val organisation = TvOrganizationStore(epgStore.appContext)
        val chaines = PaysGuides.visibles(
            epgStore.chainesTousFournisseurs(),
            organisation::hiddenCategories,
            organisation::chainesMasquees,
        )
        PaysGuides.detecterChaines(
            chaines.map { Pair(it.nom, it.categorie) },
            config.paysDetectables,
            maxPays = sourceSettings?.maxPaysGuides() ?: 10,
        )
    }.onFailure { Erreurs.noter("epgcore", "choisir les guides par pays", it) }
        .getOrDefault(emptyList())
    // The timestamp is taken after detection, so the ten minutes start once the list is ready.
    paysCache = Pair(System.currentTimeMillis(), liste)
    return liste
}

/** Une adresse jamais appliquée est mémorisée et tenue pour à jour. */
internal fun EpgImporter.adresseAJour(cle: String, source: ExternalSource): Boolean {
    // Several urls are joined with '|', so the stored address differs whenever any url or their
    // order changes.
    val adresse = source.urls.joinToString("|")
    // A stored address that differs from the current one returns false and leaves the store
    // unchanged.
    return when (val appliquee = epgStore.adresseAppliquee(cle, source.key)) {
        null -> {                                   // premier câblage : on mémorise
            epgStore.setAdresseAppliquee(cle, source.key, adresse)
            true
        }
        else -> appliquee == adresse
    }
}
