/*
 * Creates and resets each provider's film, series, season, episode and actor tables, plus two
 * cache tables for TMDB episodes and seasons. Every creation uses IF NOT EXISTS, so each method
 * can run repeatedly. resetMediaSchemaV18 drops the media tables and clears movie and series rows
 * from the catalogue tables. It then calls the film, series and actor creators, so these tables
 * come back empty. The cache statements are kept in a list, which createEpisodesTmdbSchemaV20 runs
 * in order and which the getter exposes.
 */
package com.quavolix.app.data;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import unnamed.ArrayUtils;

public final class AppDatabaseSchemaMediasKt {

    /** Tables du cache TMDB des épisodes et des saisons. */
    private static final List<String> SCHEMA_EPISODES_TMDB = ArrayUtils.listOf(new String[]{
            "CREATE TABLE IF NOT EXISTS episodes_tmdb (\n" +
                    "    provider_key TEXT NOT NULL,\n" +
                    "    series_id TEXT NOT NULL,\n" +
                    "    season_number INTEGER NOT NULL,\n" +
                    "    episode_number INTEGER NOT NULL,\n" +
                    "    title TEXT,\n" +
                    "    overview TEXT,\n" +
                    "    image_url TEXT,\n" +
                    "    air_date TEXT,\n" +
                    "    PRIMARY KEY(provider_key, series_id, season_number, episode_number)\n" +
                    ") WITHOUT ROWID",
            "CREATE TABLE IF NOT EXISTS saisons_tmdb (\n" +
                    "    provider_key TEXT NOT NULL,\n" +
                    "    series_id TEXT NOT NULL,\n" +
                    "    season_number INTEGER NOT NULL,\n" +
                    "    status TEXT NOT NULL,\n" +
                    "    max_episode INTEGER NOT NULL DEFAULT 0,\n" +
                    "    asked_at INTEGER NOT NULL,\n" +
                    "    lang TEXT,\n" +
                    "    PRIMARY KEY(provider_key, series_id, season_number)\n" +
                    ") WITHOUT ROWID"
    });

    public static final void createActorSchemaV18(final AppDatabase appDatabase, final SQLiteDatabase db) {
        appDatabase.getClass();
        db.getClass();
        // Each actor gets an AUTOINCREMENT id, which media_actors refers to. The UNIQUE pair
        // allows one row per actor_key within a provider, so a second insert of the same key fails
        // unless it carries a conflict clause.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS actors (\n" +
                "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "    provider_key TEXT NOT NULL,\n" +
                "    actor_key TEXT NOT NULL,\n" +
                "    name TEXT NOT NULL,\n" +
                "    image_url TEXT NOT NULL,\n" +
                "    UNIQUE(provider_key, actor_key)\n" +
                ")"
        );
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_actors_name ON actors(provider_key, name)"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS media_actors (\n" +
                "    provider_key TEXT NOT NULL,\n" +
                "    media_kind TEXT NOT NULL,\n" +
                "    media_id TEXT NOT NULL,\n" +
                "    actor_id INTEGER NOT NULL,\n" +
                "    actor_order INTEGER NOT NULL DEFAULT 0,\n" +
                "    PRIMARY KEY(provider_key, media_kind, media_id, actor_id),\n" +
                "    FOREIGN KEY(actor_id) REFERENCES actors(id) ON DELETE CASCADE\n" +
                ") WITHOUT ROWID"
        );
        // This index lists a media's cast in actor_order. The primary key cannot give that order,
        // because it ends with actor_id.
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_media_actors_media ON media_actors(provider_key, media_kind, media_id, actor_order)"
        );
        // The primary key begins with provider_key, so lookups and cascades by actor_id alone need
        // this separate index.
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_media_actors_actor ON media_actors(actor_id)"
        );
    }

    public static final void createEpisodesTmdbSchemaV20(final AppDatabase appDatabase, final SQLiteDatabase db) {
        appDatabase.getClass();
        db.getClass();
        for (final String statement : SCHEMA_EPISODES_TMDB) {
            db.execSQL(statement);
        }
    }

    /**
     * Films are keyed by provider and external_id only, with no generation column as in
     * catalog_item, so each provider keeps one row per film.
     */
    public static final void createFilmSchemaV18(final AppDatabase appDatabase, final SQLiteDatabase db) {
        appDatabase.getClass();
        db.getClass();
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS movie_categories (\n" +
                "    provider_key TEXT NOT NULL,\n" +
                "    external_id TEXT NOT NULL,\n" +
                "    name TEXT NOT NULL,\n" +
                "    source_order INTEGER NOT NULL DEFAULT -1,\n" +
                "    PRIMARY KEY(provider_key, external_id)\n" +
                ") WITHOUT ROWID"
        );
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_movie_categories_order ON movie_categories(provider_key, source_order, name)"
        );
        // updated_at has no default, so every insert must supply it or fail the NOT NULL check.
        // details_loaded starts at 0, and first_seen_at may stay null.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS movies (\n" +
                "    provider_key TEXT NOT NULL,\n" +
                "    external_id TEXT NOT NULL,\n" +
                "    category_external_id TEXT,\n" +
                "    name TEXT NOT NULL,\n" +
                "    sort_name TEXT NOT NULL,\n" +
                "    source_order INTEGER NOT NULL DEFAULT -1,\n" +
                "    image_url TEXT,\n" +
                "    backdrop_url TEXT,\n" +
                "    stream_url TEXT,\n" +
                "    container_extension TEXT,\n" +
                "    year TEXT,\n" +
                "    rating TEXT,\n" +
                "    added TEXT,\n" +
                "    last_modified TEXT,\n" +
                "    genre TEXT,\n" +
                "    duration TEXT,\n" +
                "    overview TEXT,\n" +
                "    director TEXT,\n" +
                "    country TEXT,\n" +
                "    release_date TEXT,\n" +
                "    cast_names TEXT,\n" +
                "    details_loaded INTEGER NOT NULL DEFAULT 0,\n" +
                "    updated_at INTEGER NOT NULL,\n" +
                "    first_seen_at INTEGER,\n" +
                "    PRIMARY KEY(provider_key, external_id)\n" +
                ") WITHOUT ROWID"
        );
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_movies_category ON movies(provider_key, category_external_id, source_order, sort_name)"
        );
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_movies_name ON movies(provider_key, sort_name)"
        );
        // Because year is TEXT, this descending order is textual: '2021' comes before '2009', and
        // empty or null years come last.
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_movies_year ON movies(provider_key, year DESC, sort_name)"
        );
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_movies_first_seen ON movies(provider_key, first_seen_at)"
        );
    }

    /**
     * Builds the series tables the same way as the film tables, then adds seasons and episodes
     * keyed under series_id.
     */
    public static final void createSeriesSchemaV18(final AppDatabase appDatabase, final SQLiteDatabase db) {
        appDatabase.getClass();
        db.getClass();
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS series_categories (\n" +
                "    provider_key TEXT NOT NULL,\n" +
                "    external_id TEXT NOT NULL,\n" +
                "    name TEXT NOT NULL,\n" +
                "    source_order INTEGER NOT NULL DEFAULT -1,\n" +
                "    PRIMARY KEY(provider_key, external_id)\n" +
                ") WITHOUT ROWID"
        );
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_series_categories_order ON series_categories(provider_key, source_order, name)"
        );
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS series (\n" +
                "    provider_key TEXT NOT NULL,\n" +
                "    external_id TEXT NOT NULL,\n" +
                "    category_external_id TEXT,\n" +
                "    name TEXT NOT NULL,\n" +
                "    sort_name TEXT NOT NULL,\n" +
                "    source_order INTEGER NOT NULL DEFAULT -1,\n" +
                "    image_url TEXT,\n" +
                "    backdrop_url TEXT,\n" +
                "    year TEXT,\n" +
                "    rating TEXT,\n" +
                "    added TEXT,\n" +
                "    last_modified TEXT,\n" +
                "    genre TEXT,\n" +
                "    overview TEXT,\n" +
                "    cast_names TEXT,\n" +
                "    details_loaded INTEGER NOT NULL DEFAULT 0,\n" +
                "    updated_at INTEGER NOT NULL,\n" +
                "    first_seen_at INTEGER,\n" +
                "    PRIMARY KEY(provider_key, external_id)\n" +
                ") WITHOUT ROWID"
        );
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_series_category ON series(provider_key, category_external_id, source_order, sort_name)"
        );
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_series_name ON series(provider_key, sort_name)"
        );
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_series_year ON series(provider_key, year DESC, sort_name)"
        );
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_series_first_seen ON series(provider_key, first_seen_at)"
        );
        // There is one row per season number within a series; provider_season_id is optional and
        // not part of the key.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS seasons (\n" +
                "    provider_key TEXT NOT NULL,\n" +
                "    series_id TEXT NOT NULL,\n" +
                "    season_number INTEGER NOT NULL,\n" +
                "    provider_season_id TEXT,\n" +
                "    name TEXT NOT NULL,\n" +
                "    image_url TEXT,\n" +
                "    PRIMARY KEY(provider_key, series_id, season_number)\n" +
                ") WITHOUT ROWID"
        );
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_seasons_series ON seasons(provider_key, series_id, season_number)"
        );
        // Episodes are keyed by episode_id, not by their numbers, so two entries with the same
        // season and episode number are both kept. idx_episodes_series provides the
        // season-then-episode order.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS episodes (\n" +
                "    provider_key TEXT NOT NULL,\n" +
                "    series_id TEXT NOT NULL,\n" +
                "    episode_id TEXT NOT NULL,\n" +
                "    season_number INTEGER NOT NULL,\n" +
                "    episode_number INTEGER NOT NULL,\n" +
                "    title TEXT NOT NULL,\n" +
                "    container_extension TEXT,\n" +
                "    image_url TEXT,\n" +
                "    duration TEXT,\n" +
                "    overview TEXT,\n" +
                "    rating TEXT,\n" +
                "    air_date TEXT,\n" +
                "    PRIMARY KEY(provider_key, series_id, episode_id)\n" +
                ") WITHOUT ROWID"
        );
        db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_episodes_series ON episodes(provider_key, series_id, season_number, episode_number)"
        );
    }

    /**
     * Returns the same list instance that createEpisodesTmdbSchemaV20 runs.
     */
    public static final List<String> getSCHEMA_EPISODES_TMDB() {
        return SCHEMA_EPISODES_TMDB;
    }

    /**
     * Supprime puis recrée les tables des films, séries et acteurs, après avoir retiré
     * du catalogue les lignes de films et de séries.
     */
    public static final void resetMediaSchemaV18(final AppDatabase appDatabase, final SQLiteDatabase db) {
        appDatabase.getClass();
        db.getClass();
        // media_actors is dropped before actors, the table its foreign key references. IF EXISTS
        // lets the drops succeed for tables that were never created. All rows in these tables are
        // lost.
        for (final String table : ArrayUtils.listOf(new String[]{
                "movie_details", "series_details", "seasons", "episodes",
                "media_actor", "media_actors", "actors",
                "movie_categories", "series_categories", "movies", "series"
        })) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        db.execSQL("DROP TABLE IF EXISTS media_detail_cache");
        // These deletes, unlike the drops, have no IF EXISTS, so catalog_actor_source,
        // catalog_item and catalog_category must already exist or an SQLiteException is thrown.
        // The kind filter covers every provider and generation, and rows of other kinds are left
        // untouched.
        db.delete(
                "catalog_actor_source",
                "kind IN('MOVIE','SERIES')",
                null
        );
        db.delete(
                "catalog_item",
                "kind IN('MOVIE','SERIES')",
                null
        );
        db.delete(
                "catalog_category",
                "kind IN('MOVIE','SERIES')",
                null
        );
        // The tables were just dropped, so these IF NOT EXISTS statements always create them anew
        // and empty.
        createFilmSchemaV18(appDatabase, db);
        createSeriesSchemaV18(appDatabase, db);
        createActorSchemaV18(appDatabase, db);
    }
}
