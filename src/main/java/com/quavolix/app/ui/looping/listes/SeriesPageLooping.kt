/*
 * Builds the Series page of the looping screen from the series repository, implementing the
 * PageListeLooping overrides for lists, counts, pages, index entries and card state. An
 * in-progress list is computed from the watch history rather than queried from the catalogue, then
 * filtered by the chosen language. entrees turns each batch of catalogue items into one card per
 * grouped series. It stores each card's version ids and lower-line texts in two maps, so etat can
 * later recompute badge and progress for the same card when rafraichir is called. lireListes
 * stores the subscription's total series count, and texteVide reads it to choose the empty-list
 * message.
 */
package com.quavolix.app.ui.looping.listes

import android.app.Activity
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.FilmsSeriesVidesApresChangement
import com.quavolix.app.catalog.RecentAdditions
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.film.FilmVersionRules
import com.quavolix.app.history.HistoryStore
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.series.SeriesRepository
import com.quavolix.app.titres.TitreAffiche
import com.quavolix.app.ui.marvin.catalogue.EntreeCatalogue
import com.quavolix.app.ui.marvin.catalogue.LectureCatalogue
import com.quavolix.app.ui.marvin.catalogue.RegleFiche
import com.quavolix.app.ui.marvin.catalogue.RegleListeCatalogue
import com.quavolix.app.ui.marvin.series.SuiviSeries
import java.io.IOException

/**
 * La page **Séries** du looping.
 *
 * Un titre par série, peu importe les versions déclinées sous des
 * noms différents. Cette carte porte en plus la progression du fil
 * — la saison et l'épisode où l'on en est.
 */
class SeriesPageLooping(activity: Activity, profile: ConnectionProfile, action: (String) -> Unit) :
    PageListeLooping(activity, profile, Tr.t("Séries"), action) {

    private val repository = SeriesRepository(activity)

    private val lecture = LectureCatalogue(activity, fournisseur)

    private val suivi = SuiviSeries(activity, fournisseur)

    private val historique = HistoryStore(activity)

    // Les versions de chaque série regroupée, remplies à l'affichage.
    private val versionsDe = HashMap<String, List<String>>()

    // Le nombre de saisons et le genre de chaque série regroupée, pour la ligne du dessous.
    private val textesDe = HashMap<String, Pair<String?, String?>>()

    /**
     * Written by lireListes and read by texteVide; volatile so a count stored on one thread is
     * seen from another. Null before lists are read or when counting failed.
     */
    @Volatile
    private var totalEnBase: Int? = null

    /**
     * The property initialisers above run before this block, so the repository, readers and maps
     * already exist when demarrer runs.
     */
    init {
        demarrer()
    }

    /** Les listes de la page, après le comptage des séries de l'abonnement. */
    @Throws(IOException::class)
    override fun lireListes(): List<PageListeLooping.Liste> {
        // Un échec du comptage est noté, sans empêcher l'affichage des listes.
        totalEnBase =
            runCatching { repository.seriesCount(profile, null, null) }
                .onFailure { Erreurs.noter("looping", "compter les séries de l'abonnement", it) }
                .getOrNull()
        // Fixed lists come first: in-progress, then all series with a null category id, then the
        // repository categories; the category with id "__new__" gets a translated label instead of
        // its stored name.
        return listOf(Liste(EN_COURS, Tr.t("En cours")), Liste(null, Tr.t("Toutes"))) +
            repository
                .categories(profile)
                .map { if (it.externalId == "__new__") Liste(it.externalId, Tr.t("Nouveautés")) else Liste(it.externalId, it.name) }
    }

    /** Les séries en cours vivent hors catalogue. */
    @Throws(IOException::class)
    override fun compter(liste: Liste): Int {
        // In-progress series come from the history, so the count is the size of the
        // language-filtered list.
        if (liste.id == EN_COURS) return enCoursFiltres().size
        return repository.seriesCount(profile, liste.id, null, langue)
    }

    override fun basculerFavori(catalogue: EntreeCatalogue) {
        favoris.toggle(CatalogKind.SERIES, listOf(catalogue.id))
    }

    /**
     * Favourites are keyed by the card id, which entrees sets to the group's first version, so the
     * toggle and the check only involve that one id.
     */
    override fun estFavori(catalogue: EntreeCatalogue): Boolean = favoris.contains(CatalogKind.SERIES, catalogue.id)

    /**
     * Les séries en cours, restreintes à la langue demandée.
     */
    private fun enCoursFiltres(): List<CatalogItem> {
        // History entries whose series is not found in the catalogue are dropped.
        val items = enCours().mapNotNull { repository.findByExternalId(profile, it.id) }
        // With no language chosen, every in-progress series is kept.
        val codeLangue = langue ?: return items
        val categories = lecture.categoriesSeries()
        // Both sides are trimmed and upper-cased, so " fr" matches "FR"; a version with no
        // language never matches.
        return items.filter { lecture.version(it, categories).langue?.trim()?.uppercase() == codeLangue.trim().uppercase() }
    }

    override fun lireIndex(liste: Liste): List<IndexFiltres.Entree> =
        if (liste.id == EN_COURS) {
            IndexFiltres.INSTANCE.depuis(enCoursFiltres(), ::titre)
        } else {
            // Each batch asked for holds up to 1000 series from offset debut, in the current sort
            // order.
            IndexFiltres.INSTANCE.fabriquer(
                { debut: Int ->
                    repository.seriesBatchLatest(profile, liste.id, null, 1000, debut, RegleListeCatalogue.ordre(tri), langue)
                },
                ::titre
            )
        }

    /**
     * Les langues du filtre, limitées à celles du contenu.
     */
    @Throws(IOException::class)
    override fun lireLangues(): List<String> = repository.languages(profile).map { it.code }

    @Throws(IOException::class)
    override fun lirePage(liste: Liste, page: Int, taille: Int): PageListeLooping.Lot {
        if (liste.id == EN_COURS) {
            val filtres = enCoursFiltres()
            // page is used as an item offset, not a page number: page 40 with taille 20 gives
            // items 40 to 59.
            val tranche = filtres.drop(page).take(taille)
            return PageListeLooping.Lot(entrees(tranche), tranche.size)
        }
        val brut =
            repository.seriesBatchLatest(
                profile,
                liste.id,
                null,
                taille,
                page,
                RegleListeCatalogue.ordre(tri),
                langue
            )
        // The second value counts raw items read, not cards: three versions grouped into one card
        // still count as three.
        return PageListeLooping.Lot(entrees(brut), brut.size)
    }

    @Throws(IOException::class)
    override fun lirePageIds(ids: List<String>): PageListeLooping.Lot {
        val items = ids.mapNotNull { repository.findByExternalId(profile, it) }
        // The second value is the number of ids asked for, even when some are not found in the
        // catalogue.
        return PageListeLooping.Lot(entrees(items), ids.size)
    }

    /**
     * The starting list depends on the number of series in the history, before any language
     * filter.
     */
    override fun listeDeDepart(listes: List<Liste>): Int = RegleFiche.listeDepartSeries(enCours().size)

    /**
     * Relies on the maps filled by entrees; a card whose key was never stored is looked up with no
     * version ids.
     */
    override fun rafraichir(catalogue: EntreeCatalogue) = etat(catalogue, System.currentTimeMillis())

    override val texteChargement: String
        get() = Tr.t("Chargement des séries…")

    override val texteVide: String
        get() =
            FilmsSeriesVidesApresChangement.texteVide(
                totalEnBase,
                Tr.t("Aucune série dans cette liste"),
                Tr.f(
                        "Les séries de cet abonnement se chargeront au prochain démarrage, ou avec %1\$s › Mettre à jour maintenant.",
                        CheminReglages.ici(DestinationReglage.ABONNEMENTS)
                    )
            )

    /**
     * Reads enCours, which etat sets only when a progress point exists.
     */
    override fun libelleRegarder(catalogue: EntreeCatalogue): String =
        Tr.t(if (catalogue.enCours != null) "Reprendre" else "Regarder")

    /**
     * Filter state lives in MemoireFiltres.INSTANCE.series rather than in this instance, so every Series
     * page reads and writes the same value.
     */
    override var etatFiltres: RegleFiltresLooping.Etat
        get() = MemoireFiltres.INSTANCE.series
        set(etat) {
            MemoireFiltres.INSTANCE.series = etat
        }

    fun titre(item: CatalogItem): String = TitreAffiche.serie(item.externalId, repository.displayTitle(item))

    // --- Les cartes ----------------------------------------------------------

    /** Les cartes, une par série regroupée. */
    @Throws(IOException::class)
    private fun entrees(items: List<CatalogItem>): List<EntreeCatalogue> {
        // Empty input returns at once, before the series categories are read.
        if (items.isEmpty()) return emptyList()
        val categories = lecture.categoriesSeries()
        // Each group is a list of indexes into items, gathering the versions of one series.
        val regroupees =
            RegleFiche.regrouper(
                items.map { it.name },
                items.map { it.year },
                items.map { it.externalId }
            )
        // Le résumé, le genre et le nombre de saisons, lus d'un coup pour tout le lot.
        val aide = lecture.infosSeries(regroupees.map { items[it.first()].externalId })
        // One timestamp for the whole batch, passed to etat for every card.
        val maintenant = System.currentTimeMillis()
        return regroupees.map { groupe ->
            val versions = groupe.map { lecture.version(items[it], categories) }
            val premier = versions.first().item
            // The card's added and modified times are the latest among its versions.
            val ajout = versions.maxOf { RecentAdditions.providerMs(it.item.added) }
            val modif = versions.maxOf { RecentAdditions.providerMs(it.item.lastModified) }
            val carte =
                EntreeCatalogue(
                    cle = FilmVersionRules.groupKey(premier.name, premier.year, premier.externalId),
                    id = premier.externalId,
                    titre = TitreAffiche.serie(premier.externalId, repository.displayTitle(premier)),
                    image = premier.imageUrl,
                    annee = premier.year,
                    ajoutMs = ajout,
                    modifMs = modif
                )
            carte.rangs += versions.map { it.rang }
            carte.langues += versions.mapNotNull { it.langue }
            val info = aide[premier.externalId]
            carte.resume = info?.resume
            val genre = EntreeCatalogue.premierGenre(info?.genre)
            val saisons = info?.takeIf { it.saisons > 0 }?.let { saisonsTexte(it.saisons) }
            // Only the first four characters of a non-blank year are kept.
            val annee = premier.year?.takeUnless { it.isBlank() }?.take(4)
            // Missing parts are left out: genre Drame, 3 seasons and year 2019 give "Drame · 3
            // saisons · 2019".
            carte.infos = listOfNotNull(genre, saisons, annee).joinToString(" · ")
            // Stored under the card key so etat can find the versions and texts again on a later
            // refresh.
            versionsDe[carte.cle] = versions.map { it.item.externalId }
            textesDe[carte.cle] = Pair(saisons, genre)
            carte.pourCorrection("SERIES", listOf(premier.externalId), repository.displayTitle(premier))
            etat(carte, maintenant)
            carte
        }
    }

    /**
     * L'état de la série : badge, progression et ligne du dessous,
     * relus depuis l'historique.
     */
    private fun etat(
        carte: EntreeCatalogue,
        maintenant: Long
    ) {
        // A key never stored by entrees gives no versions and no texts.
        val versions = versionsDe[carte.cle] ?: emptyList()
        val (nombreSaisons, genre) = textesDe[carte.cle] ?: Pair(null, null)
        // The last time any version of this series was watched, or 0 when none appears in the
        // history.
        val consultation = historique.series(fournisseur).filter { it.id in versions }.maxOfOrNull { it.watchedAt } ?: 0L

        carte.badge =
            RegleFiche.badgeSerie(carte.ajoutMs, carte.modifMs, consultation, maintenant)

        // Progress is looked up across all version ids of the group.
        val point = suivi.point(versions)
        if (point != null) {
            carte.enCours = Tr.f("Vous en êtes à : saison %1\$d, épisode %2\$d", point.saison, point.episode)
            // Season 2, episode 5 gives "S2 · É5 à voir".
            carte.dessous = Tr.f("S%1\$d · É%2\$d à voir", point.saison, point.episode)
            carte.progression = point.progression
        } else {
            carte.enCours = null
            carte.progression = null
            // Without progress the lower line falls back to seasons then genre, e.g. "3 saisons ·
            // Drame", and is empty when both are missing.
            carte.dessous = listOfNotNull(nombreSaisons, genre).joinToString(" · ")
        }
    }

    private fun enCours(): List<HistoryStore.Entry> = historique.series(fournisseur)

    private companion object {
        // Id of the history-based list, checked in compter, lireIndex and lirePage before any
        // repository query.
        const val EN_COURS = "marvin:en_cours"

        // Only called with n above 0; 1 gives the singular text, any other value the plural with
        // the number.
        fun saisonsTexte(n: Int): String =
            if (n == 1) Tr.t("1 saison") else Tr.f("%1\$d saisons", n)
    }
}
