/*
 * The contract a film page uses to reach its data: catalogue groups and versions, stream
 * addresses, detail completion, favourites, audio and subtitle languages, and viewing history such
 * as positions and watched state. Its methods take a FilmGroup, a FilmVersion or plain string
 * identifiers. The nested DefaultImpls supplies two fallbacks: crayon always reports false, and
 * liberer releases the source only by cancelling the completion in progress.
 */
package com.quavolix.app.fiche;

import com.quavolix.app.actors.ActorsModule;
import com.quavolix.app.film.FilmDetailsOnDemand;
import com.quavolix.app.film.FilmRepository;
import com.quavolix.app.metadata.TmdbClient;

import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

/**
 * La source de données de la fiche d'un film : le catalogue, les versions,
 * le complètement des détails, les favoris, les langues et l'historique de
 * lecture.
 */
public interface SourceFicheFilm {
    FilmRepository.FilmGroup film(String groupId);

    int rangMax();

    void noterLecture(FilmRepository.FilmGroup groupeCatalogue, FilmRepository.FilmVersion versionQuittee);

    String adresse(FilmRepository.FilmVersion version);

    void basculerFavori(List<String> autres);

    /**
     * This receives a group identity, a completion plan, a plaquer action and the
     * RappelsCompletement bundle of step callbacks for that completion.
     */
    void completer(String groupId, FilmDetailsOnDemand.Plan tmdb, Function0<Boolean> plaquer, RappelsCompletement companion);

    void liberer();

    /**
     * liberer's default relies on this method, so an implementation must make it callable even
     * when no completion is running.
     */
    void annulerCompletement();

    FilmDetailsOnDemand.Plan plan(String groupId);

    FilmRepository.FilmDetails details(FilmRepository.FilmGroup film);

    Pair extras(FilmRepository.FilmGroup film);

    long modifMs(FilmRepository.FilmVersion version);

    long ajoutMs(FilmRepository.FilmVersion version);

    String derniereVersion(String groupeId);

    String dateLongue(long ms);

    boolean crayon(FilmRepository.FilmGroup groupe);

    List<FilmRepository.FilmGroup> memeGenre(FilmRepository.FilmGroup groupe);

    Set<String> favoris();

    List<ActorsModule.Actor> acteurs(FilmRepository.FilmGroup film);

    void choisirLangueSon(String code);

    void choisirSousTitres(String code);

    boolean estVu(String id);

    String langueSon();

    String langueSonEffective();

    String langueSousTitres();

    long maintenant();

    long position(String id);

    FilmRepository.FilmGroup qualiteReelle(FilmRepository.FilmGroup groupe);

    Function0 tmdbIdPlusTard(List<String> ids);

    FilmRepository.FilmGroup versionsCompletes(FilmRepository.FilmGroup groupe);

    List<TmdbClient.VideoTmdb> videos(FilmRepository.FilmGroup film);

    void vuQualite(String id, int premier, int second);

    /** Comportements par défaut : pas de crayon ; liberer annule le complètement. */
    final class DefaultImpls {
        @Deprecated
        public static boolean crayon(SourceFicheFilm __mot, FilmRepository.FilmGroup groupe) {
            // The default ignores the group and always answers false.
            return false;
        }

        @Deprecated
        public static void liberer(SourceFicheFilm __mot) {
            // This default only delegates to annulerCompletement. An implementation that overrides
            // liberer loses this cancellation unless it calls annulerCompletement itself.
            __mot.annulerCompletement();
        }
    }
}
