/*
 * Creates the catalogue tables and indexes, and rebuilds one provider's merged programme guide.
 * createCatalogSchema issues only IF NOT EXISTS statements, so it can run on every open.
 * rebuildCanonicalEpg reads channels, epg_meta and epg_program and rewrites epg_guide inside one
 * transaction. It relies on each channel's epg_key matching epg_program.channel_id, and on
 * epg_meta naming which generation of programmes to use for each source.
 */
package com.quavolix.app.data;

import android.database.sqlite.SQLiteDatabase;

import unnamed.ArrayUtils;

public final class AppDatabaseSchemaCatalogueKt {

    /**
     * Création idempotente du schéma du catalogue.
     * Les tables du catalogue sont WITHOUT ROWID : la clé composite sert de clé primaire.
     */
    public static final void createCatalogSchema(final AppDatabase appDatabase, final SQLiteDatabase database) {
        // These getClass calls throw NullPointerException for a null argument; nothing else here
        // reads appDatabase.
        appDatabase.getClass();
        database.getClass();
        // Existing tables are left as they are, so a column added here never reaches a database
        // that already has the table. sync_state holds one row per provider_key, and a new row
        // starts with status 'EMPTY' and all four counters at 0.
        database.execSQL(
                "CREATE TABLE IF NOT EXISTS sync_state (\n" +
                        "    provider_key TEXT PRIMARY KEY,\n" +
                        "    active_generation TEXT,\n" +
                        "    pending_generation TEXT,\n" +
                        "    status TEXT NOT NULL DEFAULT 'EMPTY',\n" +
                        "    started_at INTEGER,\n" +
                        "    completed_at INTEGER,\n" +
                        "    live_count INTEGER NOT NULL DEFAULT 0,\n" +
                        "    movie_count INTEGER NOT NULL DEFAULT 0,\n" +
                        "    series_count INTEGER NOT NULL DEFAULT 0,\n" +
                        "    category_count INTEGER NOT NULL DEFAULT 0,\n" +
                        "    last_error TEXT\n" +
                        ")"
        );
        // generation is part of the key, so the same external_id can exist in two generations at
        // once, and a read has to fix the generation to get a single set.
        database.execSQL(
                "CREATE TABLE IF NOT EXISTS catalog_category (\n" +
                        "    provider_key TEXT NOT NULL,\n" +
                        "    generation TEXT NOT NULL,\n" +
                        "    kind TEXT NOT NULL,\n" +
                        "    external_id TEXT NOT NULL,\n" +
                        "    name TEXT NOT NULL,\n" +
                        "    sort_name TEXT NOT NULL,\n" +
                        "    source_order INTEGER NOT NULL DEFAULT -1,\n" +
                        "    PRIMARY KEY(provider_key, generation, kind, external_id)\n" +
                        ") WITHOUT ROWID"
        );
        // This table uses the same four-column key as catalog_category. category_external_id may
        // be null, but epg_key is required, so every item can be reached through idx_item_epg_key.
        database.execSQL(
                "CREATE TABLE IF NOT EXISTS catalog_item (\n" +
                        "    provider_key TEXT NOT NULL,\n" +
                        "    generation TEXT NOT NULL,\n" +
                        "    kind TEXT NOT NULL,\n" +
                        "    external_id TEXT NOT NULL,\n" +
                        "    category_external_id TEXT,\n" +
                        "    name TEXT NOT NULL,\n" +
                        "    sort_name TEXT NOT NULL,\n" +
                        "    source_order INTEGER NOT NULL DEFAULT -1,\n" +
                        "    image_url TEXT,\n" +
                        "    stream_url TEXT,\n" +
                        "    epg_id TEXT,\n" +
                        "    epg_key TEXT NOT NULL,\n" +
                        "    container_extension TEXT,\n" +
                        "    year TEXT,\n" +
                        "    rating TEXT,\n" +
                        "    added TEXT,\n" +
                        "    last_modified TEXT,\n" +
                        "    PRIMARY KEY(provider_key, generation, kind, external_id)\n" +
                        ") WITHOUT ROWID"
        );
        // Every index begins with provider_key and generation, which matches reads of one
        // generation of one provider. Because source_order defaults to -1, rows without a source
        // order sort ahead of ordered ones, and ties sort by sort_name.
        database.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_category_active ON catalog_category(provider_key, generation, kind, source_order, sort_name)"
        );
        database.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_item_category ON catalog_item(provider_key, generation, kind, category_external_id, source_order, sort_name)"
        );
        database.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_item_name ON catalog_item(provider_key, generation, kind, sort_name)"
        );
        // Unlike the other indexes this one leaves out kind, so an epg_id lookup covers every kind
        // within a generation.
        database.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_item_epg ON catalog_item(provider_key, generation, epg_id)"
        );
        database.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_item_epg_key ON catalog_item(provider_key, generation, kind, epg_key)"
        );
    }

    /**
     * Reconstruit le guide canonique d'un fournisseur : d'abord la source directe, puis chaque
     * source externe remplace les programmes qu'elle chevauche, en reprenant le titre et la
     * description du programme chevauché quand les siens sont vides.
     */
    public static final void rebuildCanonicalEpg(
            final AppDatabase appDatabase,
            final SQLiteDatabase database,
            final String providerKey
    ) {
        appDatabase.getClass();
        database.getClass();
        providerKey.getClass();
        // This is read once, so every row written by one rebuild carries the same updated_at.
        final long generatedAt = System.currentTimeMillis();
        // The delete and all inserts commit together. An exception skips setTransactionSuccessful,
        // so endTransaction in the finally block rolls everything back and the previous guide
        // stays in place.
        database.beginTransactionNonExclusive();
        try {
            // Because the rebuild starts from an empty guide for this provider, rows from channels
            // or sources that no longer match are not kept.
            database.delete("epg_guide", "provider_key=?", new String[]{ providerKey });
            // The direct source goes in first. Each channel is joined to its epg_meta row for the
            // direct source key, then to that source's programmes of the generation named there,
            // matched by channel_id against the channel's epg_key. A channel with no such meta row
            // or programme gets no rows. Parameters bind as updated_at, source key, provider.
            database.execSQL(
                    "INSERT OR REPLACE INTO epg_guide(\n" +
                            "    provider_key,stream_id,start_ms,stop_ms,title,description,source_key,updated_at\n" +
                            ")\n" +
                            "SELECT c.provider_key,c.external_id,p.start_ms,p.stop_ms,p.title,p.description,p.source_key,?\n" +
                            "FROM channels c\n" +
                            "JOIN epg_meta m\n" +
                            "  ON m.provider_key=c.provider_key\n" +
                            " AND m.source_key=?\n" +
                            "JOIN epg_program p\n" +
                            "  ON p.provider_key=m.provider_key\n" +
                            " AND p.source_key=m.source_key\n" +
                            " AND p.generation=m.generation\n" +
                            " AND p.channel_id=c.epg_key\n" +
                            "WHERE c.provider_key=?",
                    new Object[]{
                            generatedAt,
                            "PROVIDER_DIRECT_0358",
                            providerKey
                    }
            );
            // The external sources are applied in list order, so where both cover the same slot on
            // a channel, the later source's rows remain.
            for (final String source : ArrayUtils.listOf(new String[]{
                    "EXTERNAL_BE_EPGSHARE_0358",
                    "EXTERNAL_FR_EPGSHARE_0358"
            })) {
                // The insert runs before the delete below so that the fallbacks can still read the
                // overlapped rows. Two slots overlap when each one starts before the other stops:
                // 20:00-21:00 overlaps 20:30-21:30 but not 21:00-22:00. When a title is null or
                // blank, the comparison is not true, so the earliest-starting overlapped title is
                // used, or 'Programme' if there is none. A blank description falls back the same
                // way to ''. Parameters bind as source_key, updated_at, source, provider.
                database.execSQL(
                        "INSERT OR REPLACE INTO epg_guide(\n" +
                                "    provider_key,stream_id,start_ms,stop_ms,title,description,source_key,updated_at\n" +
                                ")\n" +
                                "SELECT c.provider_key,c.external_id,p.start_ms,p.stop_ms,\n" +
                                "       CASE WHEN TRIM(p.title)<>'' THEN p.title\n" +
                                "            ELSE COALESCE((\n" +
                                "                SELECT g.title FROM epg_guide g\n" +
                                "                WHERE g.provider_key=c.provider_key\n" +
                                "                  AND g.stream_id=c.external_id\n" +
                                "                  AND g.stop_ms>p.start_ms AND g.start_ms<p.stop_ms\n" +
                                "                ORDER BY g.start_ms LIMIT 1\n" +
                                "            ), 'Programme') END,\n" +
                                "       CASE WHEN TRIM(p.description)<>'' THEN p.description\n" +
                                "            ELSE COALESCE((\n" +
                                "                SELECT g.description FROM epg_guide g\n" +
                                "                WHERE g.provider_key=c.provider_key\n" +
                                "                  AND g.stream_id=c.external_id\n" +
                                "                  AND g.stop_ms>p.start_ms AND g.start_ms<p.stop_ms\n" +
                                "                ORDER BY g.start_ms LIMIT 1\n" +
                                "            ), '') END,\n" +
                                "       ?,?\n" +
                                "FROM channels c\n" +
                                "JOIN epg_meta m\n" +
                                "  ON m.provider_key=c.provider_key\n" +
                                " AND m.source_key=?\n" +
                                "JOIN epg_program p\n" +
                                "  ON p.provider_key=m.provider_key\n" +
                                " AND p.source_key=m.source_key\n" +
                                " AND p.generation=m.generation\n" +
                                " AND p.channel_id=c.epg_key\n" +
                                "WHERE c.provider_key=?",
                        new Object[]{
                                source,
                                generatedAt,
                                source,
                                providerKey
                        }
                );
                // Using the same overlap test, this removes every row of another source (direct or
                // an earlier external one) that overlaps a programme of this source on the same
                // channel. Rows of this source, and rows that overlap nothing from it, remain.
                database.execSQL(
                        "DELETE FROM epg_guide\n" +
                                "WHERE provider_key=?\n" +
                                "  AND source_key<>?\n" +
                                "  AND EXISTS (\n" +
                                "      SELECT 1\n" +
                                "      FROM channels c\n" +
                                "      JOIN epg_meta m\n" +
                                "        ON m.provider_key=c.provider_key\n" +
                                "       AND m.source_key=?\n" +
                                "      JOIN epg_program p\n" +
                                "        ON p.provider_key=m.provider_key\n" +
                                "       AND p.source_key=m.source_key\n" +
                                "       AND p.generation=m.generation\n" +
                                "       AND p.channel_id=c.epg_key\n" +
                                "      WHERE c.provider_key=epg_guide.provider_key\n" +
                                "        AND c.external_id=epg_guide.stream_id\n" +
                                "        AND p.stop_ms>epg_guide.start_ms\n" +
                                "        AND p.start_ms<epg_guide.stop_ms\n" +
                                "  )",
                        new String[]{providerKey, source, source}
                );
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
