/*
 * Gathers the extras of film and series pages: TMDB videos and similar titles. Each public method
 * first turns catalogue external ids into a TMDB id through SubtitleRequest, then extras$app
 * fetches fresh details and stores them in ExtrasStore, or falls back to what ExtrasStore already
 * holds. serie and film add similar titles from TitresSimilaires only when extras were found,
 * while videosFilm and videosSerie return just the videos, with EmptyList.INSTANCE as the fallback.
 */
package com.quavolix.app.similaires;

import android.content.Context;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.film.FilmRepository;
import com.quavolix.app.metadata.ExtrasFicheTmdb;
import com.quavolix.app.metadata.TmdbClient;
import com.quavolix.app.opensubtitles.SubtitleRequest;
import com.quavolix.app.series.SeriesRepository;

import java.util.ArrayList;
import java.util.List;

import unnamed.ArrayUtils;
import unnamed.IterableUtils;
import unnamed.EmptyList;

/**
 * Les extras des fiches de films et de séries : vidéos TMDB et titres similaires.
 */
public final class ExtrasFiche {

    public static final ExtrasFiche INSTANCE = new ExtrasFiche();

    private ExtrasFiche() { }

    /**
     * Les extras TMDB d'un titre : ceux obtenus à l'instant, mémorisés au passage, sinon ceux déjà
     * mémorisés.
     */
    public final ExtrasStore.Extras extras$app(Context context, TmdbClient.Kind kind, Long tmdbId) {
        // A null tmdbId returns null before anything is fetched or read.
        if (tmdbId == null) return null;
        long id = tmdbId;
        TmdbClient.Details details = ExtrasFicheTmdb.INSTANCE.de(kind, tmdbId);
        // Fresh details win and overwrite the stored copy; when ExtrasFicheTmdb.de gives null, the
        // last stored extras are returned instead.
        if (details != null) {
            ExtrasStore.INSTANCE.ecrire(context, kind, id, details);
            return new ExtrasStore.Extras(details.getVideos(), details.getSimilaires());
        }
        return ExtrasStore.INSTANCE.lire(context, kind, id);
    }

    public final Serie serie(Context context, ConnectionProfile profile, SeriesRepository seriesRepository,
                             CatalogItem series) {
        String provider = seriesRepository.providerKey(profile);
        // A series is matched on its single external id, under the SERIES type.
        Long tmdbId = SubtitleRequest.Companion.tmdbIdOf(context, provider, "SERIES",
                ArrayUtils.listOf(series.getExternalId()));
        ExtrasStore.Extras extras = extras$app(context, TmdbClient.Kind.TV, tmdbId);
        // Without extras the similar titles are never looked up and stay null, so callers must
        // handle a null getSimilaires.
        if (extras == null) return new Serie(EmptyList.INSTANCE, null);
        return new Serie(extras.getVideos(),
                TitresSimilaires.INSTANCE.series(context, profile, seriesRepository, series));
    }

    public final Film film(Context context, ConnectionProfile profile, FilmRepository filmRepository,
                           FilmRepository.FilmGroup film) {
        String provider = filmRepository.providerKey(profile);
        Iterable<FilmRepository.FilmVersion> versions = film.getVersions();
        // The result of IterableUtils.collectionSizeOrDefault sizes the list up front; every version of the film adds its external
        // id, so a film held under several versions is looked up with all of them at once.
        List<String> ids = new ArrayList<>(IterableUtils.collectionSizeOrDefault(versions, 10));
        for (FilmRepository.FilmVersion version : versions) {
            ids.add(version.getItem().getExternalId());
        }
        Long tmdbId = SubtitleRequest.Companion.tmdbIdOf(context, provider, "MOVIE", ids);
        ExtrasStore.Extras extras = extras$app(context, TmdbClient.Kind.MOVIE, tmdbId);
        // Same rule as for series: without extras, similaires is null and TitresSimilaires is not
        // called.
        if (extras == null) return new Film(EmptyList.INSTANCE, null);
        return new Film(extras.getVideos(),
                TitresSimilaires.INSTANCE.films(context, profile, filmRepository, film));
    }

    public final List<TmdbClient.VideoTmdb> videosFilm(Context context, ConnectionProfile profile,
                                                       FilmRepository filmRepository,
                                                       FilmRepository.FilmGroup film) {
        String provider = filmRepository.providerKey(profile);
        Iterable<FilmRepository.FilmVersion> versions = film.getVersions();
        List<String> ids = new ArrayList<>(IterableUtils.collectionSizeOrDefault(versions, 10));
        for (FilmRepository.FilmVersion version : versions) {
            ids.add(version.getItem().getExternalId());
        }
        Long tmdbId = SubtitleRequest.Companion.tmdbIdOf(context, provider, "MOVIE", ids);
        ExtrasStore.Extras extras = extras$app(context, TmdbClient.Kind.MOVIE, tmdbId);
        // Missing extras and extras holding null videos both lead to EmptyList.INSTANCE rather than null.
        List<TmdbClient.VideoTmdb> videos = extras != null ? extras.getVideos() : null;
        return videos != null ? videos : EmptyList.INSTANCE;
    }

    public final List<TmdbClient.VideoTmdb> videosSerie(Context context, ConnectionProfile profile,
                                                        SeriesRepository seriesRepository,
                                                        CatalogItem series) {
        String provider = seriesRepository.providerKey(profile);
        Long tmdbId = SubtitleRequest.Companion.tmdbIdOf(context, provider, "SERIES",
                ArrayUtils.listOf(series.getExternalId()));
        ExtrasStore.Extras extras = extras$app(context, TmdbClient.Kind.TV, tmdbId);
        List<TmdbClient.VideoTmdb> videos = extras != null ? extras.getVideos() : null;
        return videos != null ? videos : EmptyList.INSTANCE;
    }

    /** Les vidéos d'un film et les films similaires. */
    public static final class Film {
        private final List<TmdbClient.VideoTmdb> videos;
        /**
         * Null when the film got no extras; otherwise the list from TitresSimilaires.films.
         */
        private final List<FilmRepository.FilmGroup> similaires;

        public Film(List<TmdbClient.VideoTmdb> videos, List<FilmRepository.FilmGroup> similaires) {
            this.videos = videos;
            this.similaires = similaires;
        }

        public final List<FilmRepository.FilmGroup> getSimilaires() {
            return similaires;
        }

        public final List<TmdbClient.VideoTmdb> getVideos() {
            return videos;
        }
    }

    /** Les vidéos d'une série et les séries similaires. */
    public static final class Serie {
        private final List<TmdbClient.VideoTmdb> videos;
        /**
         * Null when the series got no extras; otherwise the list from TitresSimilaires.series.
         */
        private final List<CatalogItem> similaires;

        public Serie(List<TmdbClient.VideoTmdb> videos, List<CatalogItem> similaires) {
            this.videos = videos;
            this.similaires = similaires;
        }

        public final List<CatalogItem> getSimilaires() {
            return similaires;
        }

        public final List<TmdbClient.VideoTmdb> getVideos() {
            return videos;
        }
    }
}
