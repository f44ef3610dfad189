/*
 * Reads, for one connection profile, the raw items of the home screen's four rows from local
 * repositories and history. lire is the only entry point: it calls each row reader in turn and
 * isolates failures, so a failing row is logged through Erreurs.noter and becomes an empty list.
 * Each reader maps catalogue, history or resume data to RegleAccueilLooping.Element and hands the
 * result to a RegleAccueilLooping function that orders and trims it. The repositories, the history
 * store and the provider key are built once in the constructor and shared by all readers, which
 * ties an instance to a single profile.
 */
package com.quavolix.app.ui.looping.accueil

import android.app.Activity
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.catalog.RecentAdditions
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.history.HistoryStore
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.organisation.Dictionnaire
import com.quavolix.app.organisation.Texte
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.playback.ResumeStore
import com.quavolix.app.series.SeriesRepository
import com.quavolix.app.titres.TitreAffiche
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.TvOrganizationStore
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.marvin.RegleAccueil
import com.quavolix.app.ui.marvin.catalogue.RegleFiche

/**
 * Lit, sur l'appareil, les éléments bruts des quatre rangées de l'accueil : les chaînes
 * de l'historique de visionnage, les nouveaux films, les nouvelles séries et la
 * reprise. C'est tout ce qu'il sait faire.
 *
 * La composition finale des rangées revient à [RegleAccueilLooping].
 */
class LectureAccueilLooping(
    private val activity: Activity,
    private val profile: ConnectionProfile,
    store: CatalogStore,
    manager: EpgManager,
) {

    /**
     * These are created once per instance and reused by every row reader on each lire call.
     */
    private val films = FilmRepository(activity)
    private val series = SeriesRepository(activity)
    private val tv = TvRepository(
        store = store,
        epgManager = manager,
        organization = TvOrganizationStore(activity),
    )
    private val history = HistoryStore(activity)
    /**
     * The provider key scopes history, resume positions and parental checks for everything this
     * instance reads.
     */
    private val fournisseur = store.providerKey(profile)

    /** Le contenu du moment, tel que l'accueil sait le lire. */
    class Donnees(
        val tv: List<RegleAccueilLooping.Element>,
        val films: List<RegleAccueilLooping.Element>,
        val series: List<RegleAccueilLooping.Element>,
        val historique: List<RegleAccueilLooping.Element>,
    )

    fun lire(): Donnees {
        // One timestamp for the whole call, so every row judges newness and programme progress
        // against the same instant.
        val maintenant = System.currentTimeMillis()
        // Une rangée qui échoue n'a pas à planter toute la page :
        // l'erreur est notée, la rangée se replie sur une liste vide, le reste s'affiche.
        val chaines = runCatching { chaines(maintenant) }
            .onFailure { Erreurs.noter("looping", "lire les chaînes de l'accueil", it) }
            .getOrDefault(emptyList())
        val nouveauxFilms = runCatching { films(maintenant) }
            .onFailure { Erreurs.noter("looping", "lire les nouveaux films de l'accueil", it) }
            .getOrDefault(emptyList())
        val nouvellesSeries = runCatching { series(maintenant) }
            .onFailure { Erreurs.noter("looping", "lire les séries de l'accueil", it) }
            .getOrDefault(emptyList())
        // The resume row needs no timestamp; its items carry their own watchedAt.
        val ensemble = runCatching { historique() }
            .onFailure { Erreurs.noter("looping", "lire l'historique de l'accueil", it) }
            .getOrDefault(emptyList())
        return Donnees(
            tv = chaines,
            films = nouveauxFilms,
            series = nouvellesSeries,
            historique = ensemble,
        )
    }

    /** Vrai si la rubrique de l'élément est reconnue comme réservée aux adultes. */
    private fun adulte(item: CatalogItem, rubriques: Map<String, String>): Boolean {
        // An item with no category id, or one missing from the map (as after a failed category
        // read, which leaves it empty), is not treated as adult.
        val rubrique = item.categoryExternalId?.let(rubriques::get) ?: return false
        return Dictionnaire.INSTANCE.adulte(Texte.INSTANCE.norm(rubrique))
    }

    /** Les chaînes de l'historique de visionnage puis le repli, avec leur émission en cours. */
    private fun chaines(maintenant: Long): List<RegleAccueilLooping.Element> {
        // History is capped at MAX_HISTORIQUE entries before lookup. Channels that no longer
        // resolve are dropped, and the same channel may still appear twice.
        val vues = history.tvHistory(fournisseur)
            .take(MAX_HISTORIQUE)
            .mapNotNull { entree -> tv.findByExternalId(profile, entree.id) }
        // Une poignée de chaînes du forfait fait le repli ; à défaut, le début du catalogue.
        val reservoir = (tv.channelsHead(profile, null, MAX_LISTE, null)
            ?: tv.channels(profile, null).take(MAX_LISTE))
        // Une chaîne vue garde sa place : on la retire du repli pour ne l'afficher qu'une fois.
        val candidates = (vues + reservoir).distinctBy { it.externalId }
        // distinctBy keeps first occurrences, so viewed channels lead. Example: 7 distinct viewed
        // channels leave up to 13 of the 20 places for the fallback pool.
        val recents = candidates.take(20)
        // L'émission en cours de chaque chaîne ; en cas d'échec, aucune.
        val programmes = runCatching { tv.currentProgramsFew(profile, recents) }
            .onFailure { Erreurs.noter("looping", "lire les programmes en cours de l'accueil", it) }
            .getOrDefault(emptyMap())
        // A channel missing from programmes gets a null programme title, and avancementEmission
        // receives null bounds.
        val elements = recents.map { chaine ->
            val emission = programmes[chaine.externalId]
            RegleAccueilLooping.Element(
                RegleAccueilLooping.Genre.CHAINE,
                chaine.externalId,
                NomChaine.affiche(chaine),
                chaine.imageUrl,
                null,
                RegleAccueilLooping.Etiquette.AUCUNE,
                emission?.title,
                RegleAccueilLooping.INSTANCE.avancementEmission(
                    emission?.startMillis,
                    emission?.endMillis,
                    maintenant,
                ),
                null, null, 0L, 0L, 0L, false,
            )
        }
        // Les premiers éléments sont les chaînes vues, le reste vient du repli.
        val vuesUniques = vues.distinctBy { it.externalId }
        // The split index is the number of distinct viewed channels, which matches the leading
        // block kept by distinctBy. This holds because MAX_HISTORIQUE stays at or below 20.
        // Example: vues [A, B, A] gives 2, so [A, B, C, D] splits into [A, B] and [C, D].
        return RegleAccueilLooping.INSTANCE.chaines(elements.take(vuesUniques.size), elements.drop(vuesUniques.size))
    }

    /** Les derniers films ajoutés. */
    private fun films(maintenant: Long): List<RegleAccueilLooping.Element> {
        val ajouts = films.filmBatchLatest(profile, null, null, MAX_AJOUTS, 0)
            .map { film ->
                val ajoutMillis = RecentAdditions.providerMs(film.added)
                // Each film is labelled NOUVEAU when RegleFiche.recent accepts its converted
                // addition time against the shared timestamp.
                RegleAccueilLooping.Element(
                    RegleAccueilLooping.Genre.FILM,
                    film.externalId,
                    TitreAffiche.film(film.externalId, film.name),
                    film.imageUrl,
                    null,
                    if (RegleFiche.recent(ajoutMillis, maintenant))
                        RegleAccueilLooping.Etiquette.NOUVEAU
                    else RegleAccueilLooping.Etiquette.AUCUNE,
                    null, null, null, null, 0L,
                    ajoutMillis,
                    0L, false,
                )
            }
        // The final selection of the week's films, based on ajouteMillis and the timestamp, is
        // made there.
        return RegleAccueilLooping.INSTANCE.filmsDeLaSemaine(ajouts, maintenant)
    }

    /** Les films et les épisodes repris là où ils en étaient. */
    private fun historique(): List<RegleAccueilLooping.Element> {
        // Created per call for the current provider key. Films and episodes read their position,
        // duration and watched state from it.
        val repriseStore = ResumeStore(activity, fournisseur)
        // Les rubriques servent à écarter les contenus pour adultes ; faute de les lire, aucune.
        val filmsCartes = runCatching {
            films.categories(profile).associate { it.externalId to it.name }
        }.onFailure { Erreurs.noter("looping", "lire les rubriques des films", it) }
            .getOrDefault(emptyMap())
        val seriesCartes = runCatching {
            series.categories(profile).associate { it.externalId to it.name }
        }.onFailure { Erreurs.noter("looping", "lire les rubriques des séries", it) }
            .getOrDefault(emptyMap())

        // Films are appended before series, and that order is what RegleAccueilLooping.INSTANCE.historique
        // receives.
        val reprises = mutableListOf<RegleAccueilLooping.Element>()
        // Films entamés et pas encore terminés.
        history.films(fournisseur)
            .take(MAX_HISTORIQUE_SERIES)
            .forEach { entree ->
                if (ParentalLock.isItemHidden(activity, fournisseur, "MOVIE", entree.id)) return@forEach
                val position = repriseStore.position("MOVIE", entree.id)
                // A film qualifies only when it's not marked watched and its saved position is
                // above 0.
                if (!repriseStore.isWatched("MOVIE", entree.id) && position > 0) {
                    // The catalogue lookup runs only after the parental and resume checks have
                    // passed.
                    val film = films.findByExternalId(profile, entree.id)
                        ?: return@forEach // on ne reprend que ce qu'on trouve encore
                    if (adulte(film, filmsCartes)) return@forEach
                    // The history entry's image wins, with the catalogue image as fallback.
                    // Progress comes from RegleAccueil.avancement given position and duration.
                    reprises += RegleAccueilLooping.Element(
                        RegleAccueilLooping.Genre.FILM,
                        entree.id,
                        TitreAffiche.film(entree.id, entree.title),
                        entree.imageUrl ?: film.imageUrl,
                        null, RegleAccueilLooping.Etiquette.AUCUNE, null,
                        RegleAccueil.avancement(
                            position,
                            repriseStore.duration("MOVIE", entree.id),
                        ),
                        null, null,
                        entree.watchedAt,
                        0L, 0L,
                        true,
                    )
                }
            }
        // Séries dont l'épisode en cours n'est pas terminé.
        history.series(fournisseur)
            .take(MAX_HISTORIQUE_SERIES)
            .forEach { entree ->
                val episode = entree.episodeId ?: return@forEach
                // Le verrou se juge sur le fournisseur de l'entrée, à défaut sur le courant.
                val fournisseurSerie = entree.providerKey ?: fournisseur
                // The lock is checked on the series id with type SERIES, while resume state is
                // kept per episode under EPISODE.
                if (ParentalLock.isItemHidden(activity, fournisseurSerie, "SERIES", entree.id)) return@forEach
                // Unlike films, there is no position test: any episode not marked watched passes,
                // even one with no saved position.
                if (repriseStore.isWatched("EPISODE", episode)) return@forEach
                val serie = series.findByExternalId(profile, entree.id)
                    ?: return@forEach // on ne reprend que ce qu'on trouve encore
                if (adulte(serie, seriesCartes)) return@forEach
                // A null result leaves both season and episode null on the element.
                val saisonEpisode = RegleAccueilLooping.INSTANCE.saisonEpisode(entree.episodeLabel)
                reprises += RegleAccueilLooping.Element(
                    RegleAccueilLooping.Genre.SERIE,
                    entree.id,
                    TitreAffiche.serie(entree.id, entree.title),
                    entree.imageUrl ?: serie.imageUrl,
                    episode,
                    RegleAccueilLooping.Etiquette.AUCUNE, null,
                    RegleAccueil.avancement(
                        repriseStore.position("EPISODE", episode),
                        repriseStore.duration("EPISODE", episode),
                    ),
                    saisonEpisode?.first as Int?,
                    saisonEpisode?.second as Int?,
                    entree.watchedAt,
                    0L, 0L,
                    true,
                )
            }
        return RegleAccueilLooping.INSTANCE.historique(reprises)
    }

    /** Les séries à regarder : les suivies avec un nouvel épisode, puis les derniers ajouts. */
    private fun series(maintenant: Long): List<RegleAccueilLooping.Element> {
        val suivies = mutableListOf<RegleAccueilLooping.Element>()
        val seriesCartes = runCatching {
            series.categories(profile).associate { it.externalId to it.name }
        }.onFailure { Erreurs.noter("looping", "lire les rubriques des séries", it) }
            .getOrDefault(emptyMap())
        // The series history is read again here, independently of historique(), with the same
        // MAX_HISTORIQUE_SERIES cap.
        history.series(fournisseur)
            .take(MAX_HISTORIQUE_SERIES)
            .forEach { entree ->
                val serie = series.findByExternalId(profile, entree.id)
                    ?: return@forEach // on ne suit que ce qu'on trouve encore
                if (adulte(serie, seriesCartes)) return@forEach
                // lastModified, not added, is used here. nouvelEpisode decides from this time and
                // the entry's watchedAt.
                val ajoutMillis = RecentAdditions.providerMs(serie.lastModified)
                if (RegleAccueilLooping.INSTANCE.nouvelEpisode(ajoutMillis, entree.watchedAt)) {
                    // Catalogue image first and history image as fallback, the reverse of the
                    // resume row.
                    suivies += RegleAccueilLooping.Element(
                        RegleAccueilLooping.Genre.SERIE,
                        serie.externalId,
                        TitreAffiche.serie(serie.externalId, series.displayTitle(serie)),
                        serie.imageUrl ?: entree.imageUrl,
                        null,
                        RegleAccueilLooping.Etiquette.NOUVEL_EPISODE,
                        null, null, null, null, 0L, 0L,
                        ajoutMillis,
                        false,
                    )
                }
            }

        // added is preferred. When it converts to 0 or less, lastModified stands in as the
        // addition time.
        val tout = series.seriesBatchLatest(profile, null, null, MAX_AJOUTS, 0)
            .map { serie ->
                val ajoutMillis = RecentAdditions.providerMs(serie.added)
                    .takeIf { it > 0 } ?: RecentAdditions.providerMs(serie.lastModified)
                RegleAccueilLooping.Element(
                    RegleAccueilLooping.Genre.SERIE,
                    serie.externalId,
                    TitreAffiche.serie(serie.externalId, series.displayTitle(serie)),
                    serie.imageUrl,
                    null,
                    if (RegleFiche.recent(ajoutMillis, maintenant))
                        RegleAccueilLooping.Etiquette.NOUVEAU
                    else RegleAccueilLooping.Etiquette.AUCUNE,
                    null, null, null, null, 0L,
                    ajoutMillis,
                    0L, false,
                )
            }
        // Followed series and latest additions are passed as two lists, and combining them is left
        // to RegleAccueilLooping.INSTANCE.series.
        return RegleAccueilLooping.INSTANCE.series(suivies, tout)
    }

    private companion object {
        /**
         * Size of the fallback channel pool requested from the catalogue.
         */
        const val MAX_LISTE = 24

        /** Nombre de chaînes de l'historique retenues. */
        const val MAX_HISTORIQUE = 10

        /** Nombre de derniers ajouts lus, films comme séries. */
        const val MAX_AJOUTS = 40
        /**
         * Cap on film and series history entries, shared by the resume row and the followed-series
         * row.
         */
        const val MAX_HISTORIQUE_SERIES = 30
    }
}
