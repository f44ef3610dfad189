/*
 * Serves the series detail sheet by passing each request to repositories and stores. These are
 * built once from the activity and the profile's provider key. Most reads are wrapped in
 * runCatching, so a failure is logged through Erreurs.noter and replaced by null, an empty list,
 * false or Plan.NONE, and the sheet can still show what did load. Background completion goes
 * through one FocusedDetailsLoader under the key "series:<id>", which runs
 * SeriesDetailsOnDemand.load and forwards its progress to the RappelsCompletement callbacks.
 * annulerCompletement drops pending and running loads, and liberer must come last because it also
 * releases the loader.
 */
package com.quavolix.app.fiche

import android.app.Activity
import com.quavolix.app.actors.ActorsModule
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.RecentAdditions
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.favorites.FavoriteStore
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.history.HistoryStore
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.opensubtitles.SubtitleRequest
import com.quavolix.app.petitebox.PetiteBox
import com.quavolix.app.playback.ResumeStore
import com.quavolix.app.playback.TrackPreferences
import com.quavolix.app.series.MiseAJourSaisons
import com.quavolix.app.series.SeriesDetailsOnDemand
import com.quavolix.app.series.SeriesRepository
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.similaires.ExtrasFiche
import com.quavolix.app.ui.details.FocusedDetailsLoader
import com.quavolix.app.ui.marvin.catalogue.EntreeCatalogue
import com.quavolix.app.ui.marvin.catalogue.LectureCatalogue
import com.quavolix.app.ui.marvin.catalogue.RegleFiche
import com.quavolix.app.ui.marvin.series.SuiviSeries

class SourceFicheSerieBase(
    private val activity: Activity,
    val profile: ConnectionProfile
) : SourceFicheSerie {

    val series = SeriesRepository(activity)
    /**
     * Provider key taken from the profile; the catalog reader, resume, follow-up and favorite
     * stores and the history filter all use it, so each sees only this provider's data.
     */
    val fournisseur = FilmRepository.providerKeyOf(profile)

    private val lecture = LectureCatalogue(activity, fournisseur)
    private val acteursModule = ActorsModule(activity)
    private val aLaDemande = SeriesDetailsOnDemand(activity, profile)
    /**
     * One loader is shared by every completer call, so clearPending and release act on all of them
     * at once.
     */
    private val coordinateur = FocusedDetailsLoader(250)
    private val reprises = ResumeStore(activity, fournisseur)
    private val suivi = SuiviSeries(activity, fournisseur)
    private val favorisStore = FavoriteStore(activity, fournisseur)
    private val historique = HistoryStore(activity)
    private val pistes = TrackPreferences(activity)

    /**
     * Null when the repository throws, after the failure is logged.
     */
    override fun details(item: CatalogItem) = runCatching {
        series.details(profile, item)
    }.onFailure { Erreurs.noter("fiche", "lire la fiche de la série", it) }.getOrNull()

    /**
     * A failing plan lookup yields Plan.NONE.
     */
    override fun plan(seriesId: String) = runCatching {
        aLaDemande.plan(seriesId)
    }.onFailure { Erreurs.noter("fiche", "lire le plan des détails de la série", it) }
        .getOrDefault(SeriesDetailsOnDemand.Plan.NONE)

    /**
     * Of the extras result, only the videos and similar titles are kept, as a pair; the result is
     * null on failure.
     */
    override fun extras(item: CatalogItem) =
        runCatching {
            ExtrasFiche.INSTANCE.serie(activity, profile, series, item)
        }.onFailure { Erreurs.noter("fiche", "lire la bande-annonce et les titres similaires", it) }
            .getOrNull()?.let { Pair(it.videos, it.similaires) }

    /**
     * Unlike extras, failures here are not logged: any exception becomes an empty list.
     */
    override fun videos(item: CatalogItem): List<TmdbClient.VideoTmdb> =
        runCatching {
            ExtrasFiche.INSTANCE.videosSerie(activity, profile, series, item)
        }.getOrDefault(emptyList())

    /**
     * Without a category there is no same-genre list. It fetches up to 40 latest series of the
     * category from offset 0 and drops excluded ids. RegleFiche.regrouper returns groups of
     * indices into that filtered list, and the first index of each group picks its representative.
     * If entries 0 and 3 form a group, only propres[0] is kept. At most 14 representatives are
     * returned.
     */
    override fun memeGenre(item: CatalogItem, exclure: List<String>): List<CatalogItem> {
        val categorie = item.categoryExternalId ?: return emptyList()
        return runCatching {
            val lot = series.seriesBatchLatest(profile, categorie, null, 40, 0)
            lot.filter { it.externalId !in exclure }
                .let { propres ->
                    RegleFiche.regrouper(propres.map { it.name }, propres.map { it.year.orEmpty() }, propres.map { it.externalId })
                        .map { propres[it.first().toInt()] }
                }
                .take(14)
        }.onFailure { Erreurs.noter("fiche", "lire les séries du même genre", it) }.getOrDefault(emptyList())
    }

    /**
     * Null when the series is not found or the lookup throws; otherwise its versions, or a single
     * version built from an empty map if listing versions fails.
     */
    override fun versions(seriesId: String): List<LectureCatalogue.VersionSerie>? {
        val serie = runCatching {
            series.findByExternalId(profile, seriesId)
        }.onFailure { Erreurs.noter("fiche", "lire la série", it) }.getOrNull()
            ?: return null
        // The fallback version is built before checking the outcome, as the default of getOrDefault
        return runCatching { lecture.versionsSerie(serie) }
            .onFailure { Erreurs.noter("fiche", "lire les versions de la série", it) }
            .getOrDefault(listOf(lecture.version(serie, emptyMap())))
    }

    /**
     * Not wrapped in runCatching, so exceptions from streamUrl reach the caller.
     */
    override fun adresse(episode: SeriesRepository.Episode) = series.streamUrl(profile, episode)

    /**
     * Writes the history entry, then remembers this episode as the series' last one, which
     * dernierEpisode reads back.
     */
    override fun noterLecture(item: CatalogItem, episode: SeriesRepository.Episode, version: String) {
        historique.recordSeries(
            item.externalId, series.displayTitle(item),
            item.imageUrl, episode.id, version,
            fournisseur, item.categoryExternalId
        )
        // Resume entries use kind "SERIES" for the last episode of a series and "EPISODE" for each
        // episode's position, duration and progress.
        reprises.rememberChild("SERIES", item.externalId, episode.id)
    }

    /**
     * A failure is only logged; nothing is reported to the caller.
     */
    override fun noterSansDemande(seriesId: String) {
        runCatching {
            aLaDemande.noterSansDemande(seriesId)
        }.onFailure { Erreurs.noter("fiche", "noter une fiche de série sans demande", it) }
    }

    override fun completer(
        serieId: String,
        plan: SeriesDetailsOnDemand.Plan,
        appele: () -> Boolean,
        rappels: RappelsCompletement
    ) {
        // The load is handed to the shared loader under "series:<serieId>", along with whether the
        // plan has no work left; the actual load is the lambda that the loader invokes.
        coordinateur.onFocus(
            "series:$serieId",
            !plan.needsWork
        ) { chargerCompletement(serieId, plan, appele, rappels) }
    }

    /**
     * The loader's pending request is cleared first, then on-demand work already under way is
     * cancelled.
     */
    override fun annulerCompletement() {
        coordinateur.clearPending()
        aLaDemande.cancel()
    }

    override fun dernierEpisode(seriesId: String) = reprises.lastChild("SERIES", seriesId)
    override fun episodeVu(episodeId: String) = suivi.vu(episodeId)
    /**
     * Latest watchedAt among this provider's history entries whose id is one of the version ids.
     * Entries at 100 and 250 give 250; no match gives 0L.
     */
    override fun derniereLecture(idsVersions: List<String>) =
        historique.series(fournisseur).filter { it.id in idsVersions }.maxOfOrNull { it.watchedAt } ?: 0L
    override fun position(episodeId: String) = reprises.position("EPISODE", episodeId)
    override fun duree(episodeId: String) = reprises.duration("EPISODE", episodeId)
    override fun progression(episodeId: String) = reprises.progress("EPISODE", episodeId)
    override fun marquerVu(episodeId: String) = suivi.marquerVu(episodeId)
    override fun tmdbIdPlusTard(cle: String) =
        SubtitleRequest.tmdbIdPlusTard(activity, fournisseur, "SERIES", listOf(cle))

    /**
     * False when the TMDB request throws.
     */
    override fun titresTmdb(tmdbId: String, lot: Int, saison: Int, actualiser: () -> Boolean) =
        runCatching {
            aLaDemande.saisons.demander(tmdbId, lot, saison, actualiser)
        }.onFailure { Erreurs.noter("fiche", "demander une saison à TMDB", it) }.getOrDefault(false)

    override fun planReessai() = MiseAJourSaisons.INSTANCE.planReessai()

    override fun acteurs(item: CatalogItem) =
        runCatching {
            acteursModule.loadCachedActors(profile, CatalogKind.SERIES, item.externalId)
        }.onFailure { Erreurs.noter("fiche", "lire les acteurs de la série", it) }.getOrDefault(emptyList())

    /**
     * Favorites are keyed under CatalogKind.SERIES; toggle receives a one-element list.
     */
    override fun favori(cle: String) = favorisStore.contains(CatalogKind.SERIES, cle)
    override fun basculerFavori(cle: String) {
        favorisStore.toggle(CatalogKind.SERIES, listOf(cle))
    }
    /**
     * False when the check throws, so the pencil stays hidden.
     */
    override fun crayon(idsVersions: List<String>) =
        runCatching {
            CrayonVisible.INSTANCE.pour(activity, fournisseur, "SERIES", idsVersions)
        }.onFailure { Erreurs.noter("fiche", "voir si le crayon se montre", it) }.getOrDefault(false)

    /**
     * A new SettingsStore is created on each call, so the current quality limit is read every
     * time.
     */
    override fun rangMax() = OutilsFiche.rangMax(SettingsStore(activity).filmQualityLimit(), PetiteBox.actif(activity))

    override fun nom(item: CatalogItem) = series.displayTitle(item)
    override fun langueSon() = pistes.audioLanguage()
    override fun langueSousTitres() = pistes.subtitleLanguage()
    override fun choisirLangueSon(langue: String) = pistes.setAudioLanguage(langue)
    override fun choisirSousTitres(langue: String) = pistes.setSubtitleLanguage(langue)
    /**
     * Both timestamps pass through RecentAdditions.providerMs to get milliseconds.
     */
    override fun ajoutMs(item: CatalogItem) = RecentAdditions.providerMs(item.added)
    override fun modifMs(item: CatalogItem) = RecentAdditions.providerMs(item.lastModified)
    override fun maintenant() = System.currentTimeMillis()
    override fun dateLongue(ms: Long) = EntreeCatalogue.dateLongue(ms)

    override fun liberer() {
        // Cancels before releasing, so no queued load runs on a released loader.
        annulerCompletement()
        coordinateur.release()
    }

    private fun chargerCompletement(
        serieId: String,
        plan: SeriesDetailsOnDemand.Plan,
        appele: () -> Boolean,
        rappels: RappelsCompletement
    ) {
        // Callbacks are passed straight through except the end one, which is wrapped so the caller
        // only sees providerSkipped.
        aLaDemande.load(
            serieId,
            plan,
            appele,
            rappels.debut,
            rappels.details,
            { notifierFinCompletement(rappels, it) },
            rappels.acteurs,
            rappels.photosDebut,
            rappels.photosFin
        )
    }

    companion object {
        private fun notifierFinCompletement(
            rappels: RappelsCompletement,
            bilan: SeriesDetailsOnDemand.Done
        ) {
            // Only the providerSkipped flag of the result reaches rappels.fin.
            rappels.fin(bilan.providerSkipped)
        }
    }
}
