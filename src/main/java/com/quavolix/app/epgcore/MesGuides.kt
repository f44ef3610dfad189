/*
 * Builds and saves the choice of guide countries for a provider, as extension functions on
 * EpgManager. Both the first-run page and the settings page start from the guide config, keeping
 * only two-letter country codes, and count the provider's visible live channels read page by page
 * from the catalog. Saving runs on the common ForkJoinPool: it stores the new checks and the done
 * flag, calls quitter, then erases guide data for removed countries and, when the provider guide
 * was switched off, its kept copies, before calling relancer or applySourceSettings. To forget a
 * source, it first finds every provider holding data for it in three EPG tables.
 */
package com.quavolix.app.epgcore

import android.database.Cursor
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.epgcore.internal.ChaineFournisseur
import com.quavolix.app.epgcore.internal.ChoixPaysGuides
import com.quavolix.app.epgcore.internal.ConfigGuides
import com.quavolix.app.epgcore.internal.EmissionsGuides
import com.quavolix.app.epgcore.internal.PaysGuides
import com.quavolix.app.epgcore.internal.activeSources
import com.quavolix.app.epgcore.internal.etiquetteDe
import com.quavolix.app.epgcore.internal.oublierCopiePartielle
import com.quavolix.app.epgcore.internal.oublierGuideGarde
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.TvOrganizationStore
import java.util.concurrent.ForkJoinPool
import kotlin.Pair
/** Les chaînes live visibles du fournisseur (nom, catégorie) ; null sans catalogue actif ou sans chaîne. */
private fun EpgManager.chainesVisibles(providerKey: String): List<Pair<String, String?>>? {
    // Without an active catalog generation no page is read, and callers treat null the same as
    // having no channels.
    catalogStore.activeGeneration(providerKey) ?: return null
    val categories = catalogStore.categories(providerKey, CatalogKind.LIVE).associate { it.externalId to it.name }
    val chaines = mutableListOf<ChaineFournisseur>()
    var offset = 0
    while (true) {
        // Live items are read in pages of 1000 and a shorter page ends the loop, so 2350 items are
        // read as 1000, 1000 and 350; a total of exactly 2000 costs one extra empty read.
        val page = catalogStore.items(providerKey, CatalogKind.LIVE, null, 1000, offset, true)
        // The category name is looked up by the item's category id; an id missing from the map
        // gives a null name but keeps the id.
        page.forEach { chaines += ChaineFournisseur(providerKey, it.externalId, it.name, it.epgId, it.categoryExternalId?.let(categories::get), it.categoryExternalId) }
        if (page.size < 1000) break
        offset += page.size
    }
    if (chaines.isEmpty()) return null
    val organisation = TvOrganizationStore(store.appContext)
    // Channels in hidden categories and masked channels from TvOrganizationStore are filtered out
    // before the rows are built.
    return PaysGuides.visibles(chaines, organisation::hiddenCategories, organisation::chainesMasquees)
        .map { Pair(it.nom, it.categorie) }
}

/** Faut-il ouvrir la page 1 ? */
fun EpgManager.choixGuidesAFaire(profile: ConnectionProfile): Boolean {
    val cle = catalogStore.providerKey(profile)
    // The decision rests on three inputs: whether the choice is already done for this key, the old
    // single choice, and whether an active catalog exists.
    return ChoixPaysGuides.pageAOuvrir(
        sourceSettings.choixGuidesFait(cle),
        sourceSettings.ancienChoixUnique(),
        catalogStore.activeGeneration(cle) != null,
    )
}

/**
 * L'état de la page 1 : pays proposés et déjà cochés. `Attente` tant que
 * ChoixPaysGuides.montrer ne permet pas encore de l'afficher.
 */
fun EpgManager.choixPremiereFois(profile: ConnectionProfile, maintenantMs: Long): EtatChoixGuides {
    val config = configPourChoix() ?: return EtatChoixGuides.SansFichier.INSTANCE
    // Only codes of exactly two characters count as covered countries.
    val couverts = config.paysCouverts.filter { it.length == 2 }.toSet()
    val chaines = chainesVisibles(catalogStore.providerKey(profile))
    // A null channel list reaches montrer as false, together with the current time; until montrer
    // agrees, the state stays Attente.
    if (!ChoixPaysGuides.montrer(chaines != null, maintenantMs)) return EtatChoixGuides.Attente.INSTANCE
    return EtatChoixGuides.Pret(
        ChoixPaysGuides.pagePremiere(
            ChoixPaysGuides.compter(chaines ?: emptyList(), couverts),
            ChoixPaysGuides.proposes(sourceSettings.pays(couverts), chaines ?: emptyList(), couverts, sourceSettings.maxPaysGuides()),
            ChoixPaysGuides.dejaCoches(sourceSettings.paysCoches(), sourceSettings.ancienChoixUnique(), { paysActuels() }),
        ),
        null,
    )
}

/** L'état de la page depuis les Réglages : les pays du guide enregistrés, mêmes rangées, plus Xtream. */
fun EpgManager.choixReglages(profile: ConnectionProfile): EtatChoixGuides {
    val config = configPourChoix() ?: return EtatChoixGuides.SansFichier.INSTANCE
    val couverts = config.paysCouverts.filter { it.length == 2 }.toSet()
    val cle = catalogStore.providerKey(profile)
    return EtatChoixGuides.Pret(
        ChoixPaysGuides.pageReglages(
            couverts,
            ChoixPaysGuides.compter(chainesVisibles(cle) ?: emptyList(), couverts),
            paysActuels(),
            { EtatGuideManagerKt.nomDuPays(this, it) },
        ),
        if (profile.type == ConnectionType.XTREAM) {
            // The provider guide switch is read only for Xtream profiles; every other type gets
            // null.
            sourceSettings.guideFournisseurActif(cle)
        } else {
            null
        },
    )
}

/** La config pour compter les chaînes : la mémorisée, sinon relue après un rafraîchissement. */
private fun EpgManager.configPourChoix(): ConfigGuides? {
    configStore.courante()?.let { return it }
    // A failed refresh is logged and not thrown, so courante may still be null and the caller
    // returns SansFichier.
    runCatching { configStore.rafraichir() }.onFailure {
        Erreurs.noter("epgcore", "lire la liste des guides pour le choix des pays", it)
    }
    return configStore.courante()
}

/** Enregistre le choix des pays sur le pool commun. */
fun EpgManager.enregistrerChoixGuides(
    profile: ConnectionProfile,
    apres: List<ChoixPaysGuides.Case>,
    Guides: Boolean?,
    quitter: () -> Unit,
    relancer: () -> Unit,
) = ForkJoinPool.commonPool().execute {
    val cle = catalogStore.providerKey(profile)
    // Repli sur les coches enregistrées si les pays actuels ne se lisent pas.
    val avant = runCatching { paysActuels() }.getOrElse {
        Erreurs.noter("epgcore", "lire les pays du guide", it)
        sourceSettings.paysCoches() ?: emptyList()
    }
    val aprèsPaysAbsoluDejaCoches = ChoixPaysGuides.apresOk(avant, apres)
    sourceSettings.setPaysCoches(aprèsPaysAbsoluDejaCoches)
    sourceSettings.setChoixGuidesFait(cle)
    // Le guide du fournisseur n'est effacé que s'il était actif et vient d'être désactivé.
    val désactivé = Guides == false && sourceSettings.guideFournisseurActif(cle)
    // A null Guides leaves the provider guide setting unchanged.
    Guides?.let { sourceSettings.setGuideFournisseurActif(cle, it) }
    // Le choix est enregistré : la page peut se fermer.
    quitter()
    // Removed countries are found by comparing the before list with the list just saved, not with
    // the raw page input.
    val retires = ChoixPaysGuides.retires(avant, aprèsPaysAbsoluDejaCoches)
    // Chaque pays retiré donne ses clés de source via ChoixPaysGuides.clesDuPays.
    val cles = retires.flatMap(ChoixPaysGuides::clesDuPays)
    cles.forEach { code ->
        // Une erreur sur une clé est notée sans arrêter les autres.
        runCatching { oublierPartout(code) }.onFailure { Erreurs.noter("epgcore", "effacer un guide retiré", it) }
    }
    if (désactivé) {
        // All three erasures share one runCatching, so a failure in one skips the ones after it
        // and is logged once.
        runCatching {
            synchronizer.oublierGuideGarde(synchronizer.etiquetteDe(profile))
            synchronizer.oublierCopiePartielle(synchronizer.etiquetteDe(profile))
            forgetSource(profile, "PROVIDER_DIRECT_0358")
        }.onFailure { Erreurs.noter("epgcore", "effacer le guide du fournisseur", it) }
    }
    // Sans pays retiré ni guide du fournisseur désactivé, rien à réappliquer.
    if (retires.isEmpty() && !désactivé) relancer() else applySourceSettings(profile, null, relancer)
}

/** Les fournisseurs ayant des données EPG pour cette source. */
private fun EpgManager.fournisseursDeLaSource(sourceKey: String): Set<String> {
    val out = mutableSetOf<String>()
    // The provider keys from all three tables are merged into one set, so duplicates collapse and
    // null values are skipped.
    for (table in listOf("epg_sync_status", "epg_meta", "epg_brut")) {
        store.helper.readableDatabase.rawQuery(
            "SELECT DISTINCT provider_key FROM $table WHERE source_key=?",
            arrayOf(sourceKey),
        ).use { c: Cursor -> while (c.moveToNext()) c.getString(0)?.let(out::add) }
    }
    return out
}

/** Marque le choix des guides comme fait pour ce fournisseur. */
fun EpgManager.noterChoixGuidesFait(profile: ConnectionProfile) {
    sourceSettings.setChoixGuidesFait(catalogStore.providerKey(profile))
}

/** Efface le guide d'une source pour tous ses fournisseurs, son échec de resync et ses fichiers temporaires. */
private fun EpgManager.oublierPartout(sourceKey: String) {
    // Each provider found is cleared first, then the resync failure; temporary files are erased
    // only when tempDir is set.
    for (fournisseur in fournisseursDeLaSource(sourceKey)) store.forgetSource(fournisseur, sourceKey)
    synchronizer.forgetFailure(sourceKey)
    synchronizer.tempDir?.let { dir -> EmissionsGuides.effacer(dir, sourceKey) }
}

/** Les pays du guide enregistrés (coches) ; repli sur les pays dérivés des guides actifs si jamais choisis. */
private fun EpgManager.paysActuels(): List<String> =
    sourceSettings.paysCoches() ?: ChoixPaysGuides.paysDesSources(synchronizer.activeSources().map { it.key })
