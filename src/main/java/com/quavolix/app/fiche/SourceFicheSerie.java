/*
 * The contract a series page uses to reach its data, keyed mostly by a series uid or a
 * CatalogItem: episodes and versions, stream addresses, detail completion with a separate retry
 * plan, favourites, audio and subtitle languages, and viewing progress such as position, duration
 * and progression. Some lookups take a list of uids instead of one, such as the last viewing time.
 * As with films, the nested fallbacks make crayon false and make liberer cancel the completion.
 */
package com.quavolix.app.fiche;

import com.quavolix.app.actors.ActorsModule;
import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.metadata.TmdbClient;
import com.quavolix.app.series.SeriesDetailsOnDemand;
import com.quavolix.app.series.SeriesRepository;
import com.quavolix.app.ui.marvin.catalogue.LectureCatalogue;

import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

/**
 * La source de données de la fiche d'une série : le catalogue, les épisodes,
 * le complètement des détails, les favoris, les langues et l'historique de
 * lecture.
 */
public interface SourceFicheSerie {
    void noterLecture(CatalogItem item, SeriesRepository.Episode episode, String uid);

    void noterSansDemande(String uid);

    Function0 tmdbIdPlusTard(String uid);

    long derniereLecture(List<String> listeUid);

    long duree(String uid);

    void liberer();

    void annulerCompletement();

    boolean crayon(List<String> listeUid);

    long modifMs(CatalogItem item);

    List<CatalogItem> memeGenre(CatalogItem item, List<String> catalogue);

    String nom(CatalogItem item);

    /**
     * The result is a boxed Float, so unboxing it without a null check would throw if an
     * implementation returns null.
     */
    Float progression(String uid);

    boolean titresTmdb(String nom, int an, int saison, Function0<Boolean> au);

    String dernierEpisode(String uid);

    boolean episodeVu(String uid);

    SeriesDetailsOnDemand.Plan plan(String uid);

    boolean favori(String uid);

    List<TmdbClient.VideoTmdb> videos(CatalogItem item);

    String langueSon();

    /**
     * This mirrors the film version: it takes a uid, a series completion plan, a plaquer action
     * and the RappelsCompletement callbacks.
     */
    void completer(String uid, SeriesDetailsOnDemand.Plan tmdb, Function0<Boolean> plaquer, RappelsCompletement companion);

    String langueSousTitres();

    String adresse(SeriesRepository.Episode depart);

    long maintenant();

    void marquerVu(String uid);

    SeriesDetailsOnDemand.Plan planReessai();

    List<LectureCatalogue.VersionSerie> versions(String uid);

    void choisirLangueSon(String codeSousTitres);

    void choisirSousTitres(String code);

    List<ActorsModule.Actor> acteurs(CatalogItem item);

    long ajoutMs(CatalogItem item);

    String dateLongue(long ms);

    void basculerFavori(String uid);

    SeriesRepository.SeriesDetails details(CatalogItem item);

    Pair extras(CatalogItem item);

    long position(String uid);

    int rangMax();

    /** Comportements par défaut : pas de crayon ; liberer annule le complètement. */
    final class DefaultImpls {
        @Deprecated
        public static boolean crayon(SourceFicheSerie __mot, List<String> listeUid) {
            // The default ignores the uid list and always answers false.
            return false;
        }

        @Deprecated
        public static void liberer(SourceFicheSerie __mot) {
            // As with films, release here is only cancellation; an override of liberer has to call
            // annulerCompletement itself to keep that behaviour.
            __mot.annulerCompletement();
        }
    }
}
