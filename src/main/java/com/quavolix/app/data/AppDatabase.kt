/*
 * Opens the app's single SQLite database and owns its whole schema. onConfigure sets
 * per-connection options first. Then SQLiteOpenHelper calls onCreate to build every table at
 * version 23, or onUpgrade to bring an older file forward step by step. onOpen then runs
 * housekeeping on each writable open. The schema helpers are shared by onCreate and onUpgrade, so
 * they all use IF NOT EXISTS. Both database getters pass this helper to garderEcran before
 * delegating. Callers get the one instance per process through getInstance.
 */
package com.quavolix.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.quavolix.app.actors.ActorImageCache
import com.quavolix.app.maintenance.DetailCheckStore
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.recherche.MigrationsRecherche
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import com.quavolix.app.data.AppDatabaseSchemaCatalogueKt.createCatalogSchema
import com.quavolix.app.data.AppDatabaseSchemaCatalogueKt.rebuildCanonicalEpg
import com.quavolix.app.data.AppDatabaseSchemaMediasKt.createActorSchemaV18
import com.quavolix.app.data.AppDatabaseSchemaMediasKt.createEpisodesTmdbSchemaV20
import com.quavolix.app.data.AppDatabaseSchemaMediasKt.createFilmSchemaV18
import com.quavolix.app.data.AppDatabaseSchemaMediasKt.createSeriesSchemaV18
import com.quavolix.app.data.AppDatabaseSchemaMediasKt.resetMediaSchemaV18
import com.quavolix.app.data.RegleBaseSurEcranKt.garderEcran

/**
 * Base locale de la télévision.
 */
class AppDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "quavolix.db", null, 23) {

    /**
     * Write-ahead logging has to be chosen before the first connection opens; the private
     * constructor ensures this runs before any getter can be called.
     */
    init {
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * Runs on every new connection, before onCreate, onUpgrade or onOpen. Foreign-key enforcement
     * is a per-connection setting in SQLite, so it is applied here rather than once at creation.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.setForeignKeyConstraintsEnabled(true)
        // With write-ahead logging on, synchronous=NORMAL skips a sync on each commit while
        // keeping the file consistent after a crash.
        db.rawQuery("PRAGMA synchronous=NORMAL", null).close()
        db.rawQuery("PRAGMA temp_store=MEMORY", null).close()
        // Cache SQLite de 16 Mio.
        db.rawQuery("PRAGMA cache_size=-16384", null).close()
        // Makes a connection wait up to 5000 ms for a lock instead of failing with "database is
        // locked" at once. Negative cache_size values, like the one above, are read as kibibytes,
        // so -16384 means 16384 KiB.
        db.rawQuery("PRAGMA busy_timeout=5000", null).close()
    }

    // --- Instrumentation : voir JournalBaseOccupee -----------------

    internal val journalBaseOccupee = JournalBaseOccupee(context)

    /**
     * A concurrent key set, so several threads can add and remove strings without outside locking.
     */
    internal val surEcranSignales: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * garderEcran runs on every call, including calls that only return the connection that is
     * already open.
     */
    override fun getWritableDatabase(): SQLiteDatabase {
        garderEcran(this)
        return super.getWritableDatabase()
    }

    override fun getReadableDatabase(): SQLiteDatabase {
        garderEcran(this)
        return super.getReadableDatabase()
    }

    /**
     * Used only for a fresh file. It builds every schema at the current version directly, so none
     * of the onUpgrade steps run for a new install.
     */
    override fun onCreate(db: SQLiteDatabase) {
        createProfileSchema(db)
        createCatalogSchema(this, db)
        createCatalogActorSourceSchema(db)
        createEpgCacheSchema(db)
        createNormalizedEpgSchema(db)
        createProviderEpgSchema(db)
        createEpgLinkSchema(db)
        createEpgStatusSchema(db)
        createShortEpgSchema(db)
        createLocalLibrarySchema(db)
        createCanonicalEpgSchema(db)
        // Recherche complète : tables installées du premier coup.
        MigrationsRecherche.CREER.forEach { db.execSQL(it) }
    }

    /**
     * SQLiteOpenHelper calls this after create or upgrade, so every table that the statements
     * below touch already exists by then.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // A read-only connection would fail on every DELETE and UPDATE below, so the housekeeping
        // is skipped.
        if (db.isReadOnly) return
        // Purge des classements LIVE lorsque les deux tables d'organisation
        // existent ; tout échec est ignoré.
        runCatching {
            // The names are unique within tables and the IN list has two names, so the count is 0,
            // 1 or 2; only 2 means both tables exist.
            val count = db.compileStatement(
                "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN ('organisation_class','organisation_state')"
            ).use { it.simpleQueryForLong() }
            if (count == 2L) {
                // Must run before the organisation_state delete. Its subquery picks providers from
                // the LIVE rows of organisation_state, so reversing the order would leave these
                // class rows in place. Any error in this block is dropped without logging.
                db.execSQL("DELETE FROM organisation_class WHERE kind='LIVE' AND provider_key IN (SELECT provider_key FROM organisation_state WHERE kind='LIVE')")
                db.execSQL("DELETE FROM organisation_state WHERE kind='LIVE'")
            }
        }
        // Réinstallation des tables de recherche à chaque ouverture.
        runCatching {
            // The ANCIENNES statements always run before the CREER statements. A failure is logged
            // through Erreurs.noter and the open still completes.
            MigrationsRecherche.ANCIENNES.forEach { db.execSQL(it) }
            MigrationsRecherche.CREER.forEach { db.execSQL(it) }
        }.onFailure {
            Erreurs.noter("data", "préparer les tables de la recherche", it)
        }
        // Une mise à jour d'index interrompue est remise à zéro.
        runCatching { db.execSQL("UPDATE recherche_etat SET maj=0 WHERE maj=1") }
            .onFailure { Erreurs.noter("data", "remettre l'état de l'index", it) }
    }

    /**
     * Each step is guarded by the version it introduced and runs in order. For example, a file at
     * version 12 skips everything up to the step below 11, then runs the steps below 14 through
     * below 23. SQLiteOpenHelper runs this inside a transaction, so a thrown error rolls back the
     * whole upgrade and the version stays unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createCatalogSchema(this, db)
        // The range 2..2 matches only a file that is exactly at version 2.
        if (oldVersion in 2..2) {
            db.execSQL("ALTER TABLE catalog_category ADD COLUMN source_order INTEGER NOT NULL DEFAULT -1")
            db.execSQL("ALTER TABLE catalog_item ADD COLUMN source_order INTEGER NOT NULL DEFAULT -1")
            db.execSQL("DROP INDEX IF EXISTS idx_category_active")
            db.execSQL("DROP INDEX IF EXISTS idx_item_category")
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_category_active " +
                    "ON catalog_category(provider_key, generation, kind, source_order, sort_name)"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_item_category " +
                    "ON catalog_item(provider_key, generation, kind, category_external_id, source_order, sort_name)"
            )
        }
        // This step recreates connection_profile without the max/active connection columns; the
        // step below 14 adds them back.
        if (oldVersion < 4) migrateProfileSchemaV4(db)
        if (oldVersion < 5) createEpgCacheSchema(db)
        if (oldVersion < 6) createNormalizedEpgSchema(db)
        if (oldVersion < 7) {
            createProviderEpgSchema(db)
            migrateProviderEpgV7(db)
        }
        if (oldVersion < 8) {
            createEpgLinkSchema(db)
        }
        if (oldVersion < 9) {
            // The column has to exist with a non-null default before the UPDATE below can fill it
            // for existing rows.
            runCatching { db.execSQL("ALTER TABLE catalog_item ADD COLUMN epg_key TEXT NOT NULL DEFAULT ''") }
            // A trimmed, non-empty epg_id is lowercased, so " TF1.fr " becomes "tf1.fr". A null or
            // blank epg_id falls back to "stream:" plus external_id, for example "stream:42".
            db.execSQL(
                "UPDATE catalog_item SET epg_key=" +
                    "CASE WHEN epg_id IS NOT NULL AND TRIM(epg_id)<>'' " +
                    "THEN LOWER(TRIM(epg_id)) ELSE 'stream:' || external_id END"
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_item_epg_key " +
                    "ON catalog_item(provider_key, generation, kind, epg_key)"
            )
        }
        if (oldVersion < 10) {
            createEpgStatusSchema(db)
        }
        if (oldVersion < 11) {
            createShortEpgSchema(db)
        }
        if (oldVersion < 14) {
            // Colonnes peut-être déjà présentes : l'échec est ignoré.
            runCatching { db.execSQL("ALTER TABLE connection_profile ADD COLUMN max_connections INTEGER") }
            runCatching { db.execSQL("ALTER TABLE connection_profile ADD COLUMN active_connections INTEGER") }
            createLocalLibrarySchema(db)
            // Has to follow createLocalLibrarySchema, because it writes into the channels, movies
            // and series tables created there.
            backfillLocalLibrary(db)
        }
        if (oldVersion < 15) {
            // The tables are created first and filled afterwards. The fill reads provider keys
            // from channels, which exists by this point either from version 14 or from the step
            // just above.
            createCanonicalEpgSchema(db)
            backfillCanonicalEpg(db)
        }
        if (oldVersion < 16) {
            createCatalogActorSourceSchema(db)
        }
        if (oldVersion < 17) {
            // Colonnes peut-être déjà présentes : l'échec est ignoré.
            runCatching { db.execSQL("ALTER TABLE movies ADD COLUMN first_seen_at INTEGER") }
            runCatching { db.execSQL("ALTER TABLE series ADD COLUMN first_seen_at INTEGER") }
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_first_seen ON movies(provider_key, first_seen_at)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_first_seen ON series(provider_key, first_seen_at)")
        }
        if (oldVersion < 18) {
            resetMediaSchemaV18(this, db)
        }
        if (oldVersion < 19) {
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_media_actors_actor ON media_actors(actor_id)")
        }
        if (oldVersion < 20) {
            createEpisodesTmdbSchemaV20(this, db)
        }
        if (oldVersion < 21) {
            DetailCheckStore.ensureTables(db)
            // Langue interrogée : ajout purement additif.
            runCatching { db.execSQL("ALTER TABLE media_metadata_flags ADD COLUMN tmdb_lang TEXT") }
            runCatching { db.execSQL("ALTER TABLE saisons_tmdb ADD COLUMN lang TEXT") }
        }
        if (oldVersion < 22) {
            // A file that already has this table from an earlier run keeps it as is. The two
            // ALTERs below then add the author and licence columns to it, and their
            // duplicate-column errors are ignored when the columns are already there.
            db.execSQL("CREATE TABLE IF NOT EXISTS actor_image_cache (actor_key TEXT NOT NULL PRIMARY KEY, image_url TEXT, checked_at INTEGER NOT NULL, auteur TEXT, licence TEXT) WITHOUT ROWID")
            runCatching { db.execSQL("ALTER TABLE actor_image_cache ADD COLUMN auteur TEXT") }
            runCatching { db.execSQL("ALTER TABLE actor_image_cache ADD COLUMN licence TEXT") }
            // Runs after both columns are ensured on every path.
            com.quavolix.app.actors.ActorImageCache.oublierPhotosNonVerifiees(db)
        }
        if (oldVersion < 23) {
            // Relance des «rien trouvé».
            com.quavolix.app.actors.ActorImageCache.oublierRienTrouveEtCompleter(db)
        }
    }

    /**
     * Rebuilds the guide once per distinct provider found in channels. If channels is empty,
     * rebuildCanonicalEpg is never called.
     */
    private fun backfillCanonicalEpg(db: SQLiteDatabase) {
        val providerKeys = ArrayList<String>()
        // The keys are collected first and the cursor is closed before any rebuild, so no read
        // cursor stays open while rebuildCanonicalEpg writes.
        db.rawQuery("SELECT DISTINCT provider_key FROM channels", null).use { cursor ->
            while (cursor.moveToNext()) {
                providerKeys.add(cursor.getString(0))
            }
        }
        for (providerKey in providerKeys) {
            rebuildCanonicalEpg(this, db, providerKey)
        }
    }

    /**
     * Replaces the contents of the three local tables with the catalog_item rows of each
     * provider's active generation. Every copied row gets the same updated_at value, now.
     */
    private fun backfillLocalLibrary(db: SQLiteDatabase) {
        val now = System.currentTimeMillis()
        // All three tables are emptied first, so rows from inactive generations or removed
        // providers do not survive the backfill.
        db.execSQL("DELETE FROM channels")
        db.execSQL("DELETE FROM movies")
        db.execSQL("DELETE FROM series")
        // The join to sync_state keeps only items whose generation equals the provider's
        // active_generation. A provider with no sync_state row contributes nothing. If two source
        // rows share the key (provider_key, external_id), INSERT OR REPLACE keeps only one of
        // them.
        db.execSQL(
            """
            INSERT OR REPLACE INTO channels(
                provider_key, external_id, category_external_id, name, sort_name, source_order,
                image_url, stream_url, epg_id, epg_key, container_extension, added, last_modified, updated_at
            )
            SELECT ci.provider_key, ci.external_id, ci.category_external_id, ci.name, ci.sort_name, ci.source_order,
                   ci.image_url, ci.stream_url, ci.epg_id, ci.epg_key, ci.container_extension, ci.added, ci.last_modified, ?
            FROM catalog_item ci
            JOIN sync_state s ON s.provider_key=ci.provider_key AND s.active_generation=ci.generation
            WHERE ci.kind='LIVE'
            """.trimIndent(),
            arrayOf(now)
        )
        // Movies take year and rating, but not the EPG columns that channels use.
        db.execSQL(
            """
            INSERT OR REPLACE INTO movies(
                provider_key, external_id, category_external_id, name, sort_name, source_order,
                image_url, stream_url, container_extension, year, rating, added, last_modified, updated_at
            )
            SELECT ci.provider_key, ci.external_id, ci.category_external_id, ci.name, ci.sort_name, ci.source_order,
                   ci.image_url, ci.stream_url, ci.container_extension, ci.year, ci.rating, ci.added, ci.last_modified, ?
            FROM catalog_item ci
            JOIN sync_state s ON s.provider_key=ci.provider_key AND s.active_generation=ci.generation
            WHERE ci.kind='MOVIE'
            """.trimIndent(),
            arrayOf(now)
        )
        // Series copy neither stream_url nor container_extension, so those values are not carried
        // over for series.
        db.execSQL(
            """
            INSERT OR REPLACE INTO series(
                provider_key, external_id, category_external_id, name, sort_name, source_order,
                image_url, year, rating, added, last_modified, updated_at
            )
            SELECT ci.provider_key, ci.external_id, ci.category_external_id, ci.name, ci.sort_name, ci.source_order,
                   ci.image_url, ci.year, ci.rating, ci.added, ci.last_modified, ?
            FROM catalog_item ci
            JOIN sync_state s ON s.provider_key=ci.provider_key AND s.active_generation=ci.generation
            WHERE ci.kind='SERIES'
            """.trimIndent(),
            arrayOf(now)
        )
    }

    /**
     * Holds one guide entry per (provider, stream, start, stop). A second program with the same
     * exact times for the same stream hits the same key and cannot be stored alongside the first.
     */
    private fun createCanonicalEpgSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS epg_guide (
                provider_key TEXT NOT NULL,
                stream_id TEXT NOT NULL,
                start_ms INTEGER NOT NULL,
                stop_ms INTEGER NOT NULL,
                title TEXT NOT NULL,
                description TEXT NOT NULL DEFAULT '',
                source_key TEXT NOT NULL,
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(provider_key, stream_id, start_ms, stop_ms)
            ) WITHOUT ROWID
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_guide_current ON epg_guide(provider_key, stream_id, start_ms, stop_ms)")
        // Lets rows be found by provider and source, ordered by updated_at.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_guide_source ON epg_guide(provider_key, source_key, updated_at)")
    }

    /**
     * Stores one actors text per catalog item and generation, with an empty string by default
     * rather than null.
     */
    private fun createCatalogActorSourceSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS catalog_actor_source (
                provider_key TEXT NOT NULL,
                generation TEXT NOT NULL,
                kind TEXT NOT NULL,
                external_id TEXT NOT NULL,
                actors TEXT NOT NULL DEFAULT '',
                PRIMARY KEY(provider_key, generation, kind, external_id)
            ) WITHOUT ROWID
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_catalog_actor_source_generation ON catalog_actor_source(provider_key, generation, kind)")
    }

    /**
     * epg_key is NOT NULL with no default, so every insert has to supply it; backfillLocalLibrary
     * copies it from catalog_item.
     */
    private fun createChannelSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS channels (
                provider_key TEXT NOT NULL,
                external_id TEXT NOT NULL,
                category_external_id TEXT,
                name TEXT NOT NULL,
                sort_name TEXT NOT NULL,
                source_order INTEGER NOT NULL DEFAULT -1,
                image_url TEXT,
                stream_url TEXT,
                epg_id TEXT,
                epg_key TEXT NOT NULL,
                container_extension TEXT,
                added TEXT,
                last_modified TEXT,
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(provider_key, external_id)
            ) WITHOUT ROWID
            """.trimIndent()
        )
        // Its column order matches listing a category in source order, then by name.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_category ON channels(provider_key, category_external_id, source_order, sort_name)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_epg ON channels(provider_key, epg_key)")
    }

    /**
     * Keeps one payload per provider and stream; a newer fetch has to replace the row with the
     * same key.
     */
    private fun createEpgCacheSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS epg_cache (
                provider_key TEXT NOT NULL,
                stream_id TEXT NOT NULL,
                payload TEXT NOT NULL,
                fetched_at INTEGER NOT NULL,
                PRIMARY KEY(provider_key, stream_id)
            ) WITHOUT ROWID
            """.trimIndent()
        )
        // Lets rows be found by provider ordered by fetched_at.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_cache_age ON epg_cache(provider_key, fetched_at)")
    }

    /**
     * Maps each stream to exactly one channel per provider and source. The index below supports
     * the reverse lookup from a channel to its streams.
     */
    private fun createEpgLinkSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS epg_channel_link (
                provider_key TEXT NOT NULL,
                source_key TEXT NOT NULL,
                stream_id TEXT NOT NULL,
                channel_id TEXT NOT NULL,
                match_type TEXT NOT NULL,
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(provider_key, source_key, stream_id)
            ) WITHOUT ROWID
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_link_channel ON epg_channel_link(provider_key, source_key, channel_id)")
    }

    /**
     * Holds one status row per provider and source. Both counts start at 0 and detail starts empty
     * when they are not given.
     */
    private fun createEpgStatusSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS epg_sync_status (
                provider_key TEXT NOT NULL,
                source_key TEXT NOT NULL,
                state TEXT NOT NULL,
                detail TEXT NOT NULL DEFAULT '',
                program_count INTEGER NOT NULL DEFAULT 0,
                matched_channel_count INTEGER NOT NULL DEFAULT 0,
                saved_at INTEGER NOT NULL,
                PRIMARY KEY(provider_key, source_key)
            ) WITHOUT ROWID
            """.trimIndent()
        )
    }

    /**
     * Only the channels table is defined in this class; the other tables come from helpers that
     * receive this helper.
     */
    private fun createLocalLibrarySchema(db: SQLiteDatabase) {
        createChannelSchema(db)
        createFilmSchemaV18(this, db)
        createSeriesSchemaV18(this, db)
        createActorSchemaV18(this, db)
        createEpisodesTmdbSchemaV20(this, db)
    }

    /**
     * epg_meta holds one generation per provider and source. The channel map and the programs are
     * both keyed by generation, so several generations can coexist.
     */
    private fun createNormalizedEpgSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS epg_meta (
                provider_key TEXT NOT NULL,
                source_key TEXT NOT NULL,
                generation INTEGER NOT NULL,
                saved_at INTEGER NOT NULL,
                PRIMARY KEY(provider_key, source_key)
            ) WITHOUT ROWID
            """.trimIndent()
        )
        // The key includes both stream_id and channel_id, so one stream can map to several
        // channels and one channel to several streams.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS epg_channel_map (
                provider_key TEXT NOT NULL,
                source_key TEXT NOT NULL,
                generation INTEGER NOT NULL,
                stream_id TEXT NOT NULL,
                channel_id TEXT NOT NULL,
                PRIMARY KEY(provider_key, source_key, generation, stream_id, channel_id)
            ) WITHOUT ROWID
            """.trimIndent()
        )
        // The title is part of the key, so two programs with the same times on the same channel
        // can both be stored if their titles differ.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS epg_program (
                provider_key TEXT NOT NULL,
                source_key TEXT NOT NULL,
                generation INTEGER NOT NULL,
                channel_id TEXT NOT NULL,
                start_ms INTEGER NOT NULL,
                stop_ms INTEGER NOT NULL,
                title TEXT NOT NULL,
                description TEXT NOT NULL DEFAULT '',
                PRIMARY KEY(provider_key, source_key, generation, channel_id, start_ms, stop_ms, title)
            ) WITHOUT ROWID
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_map_stream ON epg_channel_map(provider_key, source_key, generation, stream_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_program_window ON epg_program(provider_key, source_key, generation, channel_id, start_ms, stop_ms)")
    }

    /**
     * AUTOINCREMENT keeps SQLite from reusing the id of a deleted profile.
     */
    private fun createProfileSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS connection_profile (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                type TEXT NOT NULL,
                name TEXT NOT NULL,
                server_url_enc TEXT,
                username TEXT,
                password_enc TEXT,
                playlist_url_enc TEXT,
                provider_status TEXT,
                expires_at INTEGER,
                max_connections INTEGER,
                active_connections INTEGER,
                active INTEGER NOT NULL DEFAULT 0,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // Ordered to find active profiles with the most recently updated first.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_connection_profile_active ON connection_profile(active, updated_at DESC)")
    }

    private fun createProviderEpgSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS epg_provider_program (
                provider_key TEXT NOT NULL,
                generation INTEGER NOT NULL,
                stream_id TEXT NOT NULL,
                start_ms INTEGER NOT NULL,
                stop_ms INTEGER NOT NULL,
                title TEXT NOT NULL,
                description TEXT NOT NULL DEFAULT '',
                PRIMARY KEY(provider_key, generation, stream_id, start_ms, stop_ms, title)
            ) WITHOUT ROWID
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_provider_window ON epg_provider_program(provider_key, generation, stream_id, start_ms, stop_ms)")
    }

    private fun createShortEpgSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS epg_short_program (
                provider_key TEXT NOT NULL,
                stream_id TEXT NOT NULL,
                start_ms INTEGER NOT NULL,
                stop_ms INTEGER NOT NULL,
                title TEXT NOT NULL,
                description TEXT NOT NULL DEFAULT '',
                fetched_at INTEGER NOT NULL,
                PRIMARY KEY(provider_key, stream_id, start_ms, stop_ms, title)
            ) WITHOUT ROWID
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_short_current ON epg_short_program(provider_key, stream_id, start_ms, stop_ms)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_short_age ON epg_short_program(provider_key, fetched_at)")
    }

    /**
     * Rebuilds connection_profile through a temporary table, copying every old profile across.
     */
    private fun migrateProfileSchemaV4(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS connection_profile_v4 (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                type TEXT NOT NULL,
                name TEXT NOT NULL,
                server_url_enc TEXT,
                username TEXT,
                password_enc TEXT,
                playlist_url_enc TEXT,
                provider_status TEXT,
                expires_at INTEGER,
                active INTEGER NOT NULL DEFAULT 0,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // A file older than version 4 may have no profile table at all; in that case only the new
        // empty table gets renamed.
        val oldTableExists = db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name='connection_profile'",
            null
        ).use { it.moveToFirst() }
        // Les profils existants sont recopiés et marqués actifs.
        if (oldTableExists) {
            // The ids are not copied, so AUTOINCREMENT gives each profile a new one, and the
            // active flag is forced to 1.
            db.execSQL(
                """
                INSERT INTO connection_profile_v4(
                    type, name, server_url_enc, username, password_enc, playlist_url_enc,
                    provider_status, expires_at, active, updated_at
                )
                SELECT
                    type, name, server_url_enc, username, password_enc, playlist_url_enc,
                    provider_status, expires_at, 1, updated_at
                FROM connection_profile
                """.trimIndent()
            )
            // The old table has to be dropped before the rename below, because the name would
            // otherwise still be taken.
            db.execSQL("DROP TABLE connection_profile")
        }
        db.execSQL("ALTER TABLE connection_profile_v4 RENAME TO connection_profile")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_connection_profile_active ON connection_profile(active, updated_at DESC)")
    }

    /**
     * Copies the rows whose source is 'PROVIDER' from the normalized guide tables into
     * epg_provider_program.
     */
    private fun migrateProviderEpgV7(db: SQLiteDatabase) {
        // Only generations recorded in epg_meta are copied. A stream mapped to two channels gets
        // the programs of both. INSERT OR IGNORE drops rows that share the full key, so a program
        // reached through two mappings is stored once.
        db.execSQL(
            """
            INSERT OR IGNORE INTO epg_provider_program(
                provider_key, generation, stream_id, start_ms, stop_ms, title, description
            )
            SELECT
                m.provider_key, m.generation, m.stream_id,
                p.start_ms, p.stop_ms, p.title, p.description
            FROM epg_channel_map m
            JOIN epg_program p
              ON p.provider_key=m.provider_key
             AND p.source_key=m.source_key
             AND p.generation=m.generation
             AND p.channel_id=m.channel_id
            JOIN epg_meta meta
              ON meta.provider_key=m.provider_key
             AND meta.source_key=m.source_key
             AND meta.generation=m.generation
            WHERE m.source_key='PROVIDER'
            """.trimIndent()
        )
    }

    companion object {
        const val SOURCE_PROVIDER = "PROVIDER_DIRECT_0358"
        const val SOURCE_EXTERNAL_BE = "EXTERNAL_BE_EPGSHARE_0358"
        const val SOURCE_EXTERNAL_FR = "EXTERNAL_FR_EPGSHARE_0358"

        @Volatile private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the fast path returns without locking, and the second check
         * inside synchronized stops two threads from each building a helper.
         */
        fun getInstance(context: Context): AppDatabase {
            val current = instance
            if (current != null) return current
            return synchronized(this) {
                // Holding the application context rather than the caller's context keeps this
                // long-lived singleton from retaining a shorter-lived context. requireNonNull
                // throws if that context is null.
                instance ?: AppDatabase(
                    Objects.requireNonNull(context.applicationContext)
                ).also { instance = it }
            }
        }

        /**
         * La base ouverte, si le processus en a une.  Ne crée rien.
         */
        internal fun journalOuvert(): JournalBaseOccupee? = instance?.journalBaseOccupee
    }
}
