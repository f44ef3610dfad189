/*
 * Implements SourceFicheFilm for films by delegating to FilmRepository, ActorsModule,
 * FilmDetailsOnDemand and the local stores, with the provider key derived from profile. Server
 * reads wrap their call in runCatching and fall back to null, the unchanged group, an empty list,
 * false or Plan.NONE. Local reads and writes use the MOVIE kind. On-demand completion passes
 * through a FocusedDetailsLoader built with 250L. annulerCompletement clears that loader's pending
 * work and cancels the on-demand loader, and liberer also releases the coordinator.
 */
package com.quavolix.app.fiche

import android.app.Activity
import com.quavolix.app.actors.ActorsModule
import com.quavolix.app.actors.ActorsModule.Actor
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.RecentAdditions
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.favorites.FavoriteStore
import com.quavolix.app.film.FilmDetailsOnDemand
import com.quavolix.app.film.FilmDetailsOnDemand.Plan
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.film.FilmRepository.FilmDetails
import com.quavolix.app.film.FilmRepository.FilmGroup
import com.quavolix.app.film.FilmRepository.FilmVersion
import com.quavolix.app.history.HistoryStore
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.opensubtitles.SubtitleRequest
import com.quavolix.app.petitebox.PetiteBox
import com.quavolix.app.playback.ResumeStore
import com.quavolix.app.playback.TrackPreferences
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.similaires.ExtrasFiche
import com.quavolix.app.ui.details.FocusedDetailsLoader
import com.quavolix.app.ui.marvin.catalogue.EntreeCatalogue

/**
 * La source de la fiche film : elle lit le film, sa fiche, ses extras et ses acteurs chez le
 * fournisseur, et tient localement les reprises, les favoris, l'historique et les pistes préférées.
 * Les échecs de lecture sont notés dans [Erreurs] et remplacés par une valeur neutre.
 */
class SourceFicheFilmBase(
    private val activity: Activity,
    val profile: ConnectionProfile,
) : SourceFicheFilm {
    val films = FilmRepository(activity)
    private val acteursModule = ActorsModule(activity)
    private val aLaDemande = FilmDetailsOnDemand(activity, profile)
    private val coordinateur = FocusedDetailsLoader(250L)
    /**
     * Computed once from the immutable profile. reprises and favorisStore are bound to this key at
     * construction; historique gets it per call in noterLecture.
     */
    val fournisseur = FilmRepository.providerKeyOf(profile)
    private val reprises = ResumeStore(activity, fournisseur)
    private val favorisStore = FavoriteStore(activity, fournisseur)
    private val historique = HistoryStore(activity)
    private val pistes = TrackPreferences(activity)

    /**
     * Unlike liberer, this does not release the coordinator.
     */
    override fun annulerCompletement() {
        coordinateur.clearPending()
        aLaDemande.cancel()
    }

    /**
     * ajoutMs and modifMs use the same providerMs conversion, on the item's added and lastModified
     * fields respectively.
     */
    override fun ajoutMs(version: FilmVersion): Long = RecentAdditions.providerMs(version.item.added)

    override fun modifMs(version: FilmVersion): Long = RecentAdditions.providerMs(version.item.lastModified)

    override fun dateLongue(ms: Long): String = EntreeCatalogue.dateLongue(ms)

    /**
     * A new SettingsStore is built and PetiteBox checked on every call, so a changed limit applies
     * without rebuilding this source.
     */
    override fun rangMax(): Int = OutilsFiche.rangMax(
        SettingsStore(activity).filmQualityLimit(),
        PetiteBox.actif(activity),
    )

    override fun adresse(version: FilmVersion): String? = films.streamUrl(profile, version.item)

    override fun langueSon(): String? = pistes.audioLanguage()

    /**
     * langueSon returns the stored preference, while this asks TrackPreferences for the effective
     * language.
     */
    override fun langueSonEffective(): String = pistes.effectiveAudioLanguage()

    override fun langueSousTitres(): String? = pistes.subtitleLanguage()

    override fun choisirLangueSon(langue: String?) = pistes.setAudioLanguage(langue)

    override fun choisirSousTitres(langue: String?) = pistes.setSubtitleLanguage(langue)

    /**
     * The MOVIE tag and the provider key scope the request to this provider's films.
     */
    override fun tmdbIdPlusTard(ids: List<String>) =
        SubtitleRequest.tmdbIdPlusTard(activity, fournisseur, "MOVIE", ids)

    // == les lectures serveur ==

    override fun film(id: String): FilmGroup? {
        // A failed read and a film not found both give null; only the failure is logged.
        val resultat = runCatching { films.findByExternalId(profile, id) }
        resultat.exceptionOrNull()?.let { Erreurs.noter("fiche", "lire le film", it) }
        val item = resultat.getOrNull() ?: return null
        // The single item is grouped with groupFilms and then given its stored real quality; an
        // empty grouping gives null.
        return films.groupFilms(listOf(item), profile).firstOrNull()?.let { films.withRealQuality(profile, it) }
    }

    override fun details(group: FilmGroup): FilmDetails? {
        // Only the representative version is read.
        val resultat = runCatching { films.details(profile, group.representative) }
        resultat.exceptionOrNull()?.let { Erreurs.noter("fiche", "lire la fiche du film", it) }
        return resultat.getOrNull()
    }

    override fun extras(group: FilmGroup): Pair<List<TmdbClient.VideoTmdb>, List<FilmGroup>>? {
        val resultat = runCatching { ExtrasFiche.INSTANCE.film(activity, profile, films, group) }
        resultat.exceptionOrNull()?.let {
            Erreurs.noter("fiche", "lire la bande-annonce et les titres similaires", it)
        }
        // A failure returns null rather than empty lists, so callers can tell a failed read from a
        // film without extras.
        return resultat.getOrNull()?.let { Pair(it.videos, it.similaires) }
    }

    override fun versionsCompletes(group: FilmGroup): FilmGroup {
        val resultat = runCatching { films.completeVersions(profile, group) }
        resultat.exceptionOrNull()?.let { Erreurs.noter("fiche", "compléter les versions du film", it) }
        // Real quality is applied in both cases: if completeVersions throws, the original group
        // comes back with its stored quality applied.
        return films.withRealQuality(profile, resultat.getOrDefault(group))
    }

    override fun memeGenre(group: FilmGroup): List<FilmGroup> {
        // A film without a category gets an empty list with no server call.
        val idCatégorie = group.categoryExternalId ?: return emptyList()
        val resultat = runCatching {
            // Reads the 40 latest films of the category from offset 0, groups them, drops the
            // current film by key and keeps at most 14 groups.
            films.groupFilms(films.filmBatchLatest(profile, idCatégorie, null, 40, 0), profile)
                .filterNot { it.key == group.key }.take(14)
        }
        resultat.exceptionOrNull()?.let { Erreurs.noter("fiche", "lire les films du même genre", it) }
        return resultat.getOrDefault(emptyList())
    }

    /**
     * toSet collapses any duplicate ids.
     */
    override fun favoris(): Set<String> = favorisStore.ids(CatalogKind.MOVIE).toSet()

    override fun acteurs(group: FilmGroup): List<Actor> {
        val resultat = runCatching {
            // Only the representative's external id is used to read the actors.
            acteursModule.loadCachedActors(profile, CatalogKind.MOVIE, group.representative.externalId)
        }
        resultat.exceptionOrNull()?.let { Erreurs.noter("fiche", "lire les acteurs du film", it) }
        return resultat.getOrDefault(emptyList())
    }

    override fun crayon(group: FilmGroup): Boolean {
        val resultat = runCatching {
            // The external ids of every version are passed, not just the representative's.
            CrayonVisible.INSTANCE.pour(activity, fournisseur, "MOVIE",
                group.versions.map { it.item.externalId })
        }
        resultat.exceptionOrNull()?.let { Erreurs.noter("fiche", "voir si le crayon se montre", it) }
        return resultat.getOrDefault(false)
    }

    // == les lectures locales ==

    override fun position(idVersion: String): Long = reprises.position("MOVIE", idVersion)

    /**
     * Reads back the version id stored by rememberChild in noterLecture for this film id.
     */
    override fun derniereVersion(idFilm: String): String? = reprises.lastChild("MOVIE", idFilm)

    override fun estVu(idFilm: String): Boolean = reprises.isWatched("MOVIE", idFilm)

    // == les écritures locales ==

    override fun basculerFavori(group: List<String>) {
        favorisStore.toggle(CatalogKind.MOVIE, group)
    }

    /**
     * History is keyed on the representative's id and category. The resume store links that same
     * representative id to the version actually played, which derniereVersion returns.
     */
    override fun noterLecture(group: FilmGroup, version: FilmVersion) {
        historique.recordFilm(
            group.representative.externalId,
            group.title,
            group.imageUrl,
            fournisseur,
            group.representative.categoryExternalId,
        )
        reprises.rememberChild(
            "MOVIE",
            group.representative.externalId,
            version.item.externalId,
        )
    }

    // == les détails à la demande, la qualité réelle ==

    override fun plan(filmId: String): Plan {
        val resultat = runCatching { aLaDemande.plan(filmId) }
        resultat.exceptionOrNull()?.let { Erreurs.noter("fiche", "lire le plan des détails du film", it) }
        // Logs the failure and falls back to Plan.NONE.
        return resultat.getOrDefault(Plan.NONE)
    }

    override fun completer(id: String, plan: Plan, contexte: () -> Boolean, rappels: RappelsCompletement) {
        // Requests share the key "film:" plus the id, and the flag passed is true when the plan
        // needs no work.
        coordinateur.onFocus("film:$id", !plan.needsWork) { loadCompletion(this, id, plan, contexte, rappels) }
    }

    override fun qualiteReelle(group: FilmGroup): FilmGroup = films.withRealQuality(profile, group)

    override fun vuQualite(filmId: String, width: Int, height: Int) {
        // Stored with recordSeen, distinct from the recordReported and recordNone calls made by
        // the probe.
        films.realQuality.recordSeen(fournisseur, filmId, width, height)
    }

    override fun videos(group: FilmGroup): List<TmdbClient.VideoTmdb> =
        runCatching { ExtrasFiche.INSTANCE.videosFilm(activity, profile, films, group) }
            .onFailure { Erreurs.noter("fiche", "lire les vidéos du film", it) }.getOrDefault(emptyList())

    override fun maintenant(): Long = System.currentTimeMillis()

    override fun liberer() {
        // The loader is cancelled and pending work cleared before the coordinator is released.
        annulerCompletement()
        coordinateur.release()
    }

    companion object {
        /** Le complètement d'un film, lancé par le coordinateur ; appelé aussi par une tâche partagée. */
        @JvmStatic
        fun loadCompletion(source: SourceFicheFilmBase, id: String, plan: Plan, contexte: () -> Boolean, rappels: RappelsCompletement): Any {
            // Only the fin callback is adapted: it receives done.providerSkipped instead of the
            // whole result; the other callbacks are passed through unchanged.
            source.aLaDemande.load(id, plan, contexte, rappels.debut, rappels.details,
                { done -> rappels.fin(done.providerSkipped) }, rappels.acteurs, rappels.photosDebut, rappels.photosFin)
            return Unit
        }
    }
}
