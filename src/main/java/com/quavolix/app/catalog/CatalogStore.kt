package com.quavolix.app.catalog

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.IdentitesFournisseurs
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.data.ecrireMesure
import com.quavolix.app.data.effacerParLots
import com.quavolix.app.recherche.TravailIndex
import com.quavolix.app.titres.CorrectionsTitresStore
import com.quavolix.app.titres.PrefixesFournisseur
import com.quavolix.app.tv.NomsChoisis
import com.quavolix.app.tv.TvOrganizationStore
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

/**
 * Cache local persistant des catalogues fournisseur. Chaque synchronisation écrit une
 * génération complète, puis un pointeur atomique rend cette génération visible. En cas
 * d'échec ou d'annulation, l'ancienne vue reste seule utilisable.
 */
class CatalogStore(context: Context) {
    /**
     * Staged catalogue entry written into catalog_item by writeBatch. A sourceOrder of -1 means
     * the provider gave no position; source ordering puts such rows after all rows with
     * source_order >= 0. The actors field is only stored for kinds other than LIVE, and null is
     * stored as an empty string.
     */
    data class ItemRow(
        val providerKey: String,
        val generation: String,
        val kind: CatalogKind,
        val externalId: String,
        val categoryExternalId: String?,
        val name: String,
        val imageUrl: String? = null,
        val streamUrl: String? = null,
        val epgId: String? = null,
        val containerExtension: String? = null,
        val year: String? = null,
        val rating: String? = null,
        val added: String? = null,
        val lastModified: String? = null,
        val actors: String? = null,
        val sourceOrder: Int = -1,
    )

    /**
     * Staged category entry written into catalog_category by writeBatch. Its lowercase sort_name
     * is derived at write time and is not carried here.
     */
    data class CategoryRow(
        val providerKey: String,
        val generation: String,
        val kind: CatalogKind,
        val externalId: String,
        val name: String,
        val sourceOrder: Int = -1,
    )

    /**
     * Number of distinct media ids that have actor rows, per kind. actorCoverage always fills both
     * fields and counts 0 when nothing matches.
     */
    data class ActorCoverage(val movies: Int? = null, val series: Int? = null)

    /**
     * Property initializers and init blocks run in textual order, so these loaders run before
     * helper is obtained. providerKey depends on IdentitesFournisseurs.resoudre, which needs
     * IdentitesFournisseurs.init to have run first.
     */
    init {
        IdentitesFournisseurs.init(context)
        PrefixesFournisseur.charger(context)
        CorrectionsTitresStore.charger(context)
    }

    /**
     * Obtained from the application context, so the store keeps no reference to a shorter-lived
     * Context.
     */
    private val helper = AppDatabase.getInstance(context.applicationContext)
    internal val appContext = context.applicationContext

    fun providerKey(profile: ConnectionProfile): String {
        val raw = if (profile.type.name == "XTREAM") {
            "XTREAM|${profile.serverUrl.orEmpty().trim('/')}|${profile.username.orEmpty()}"
        } else {
            "M3U|${profile.playlistUrl.orEmpty()}"
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(IdentitesFournisseurs.resoudre(raw).toByteArray(Charsets.UTF_8))
        // Masking with 0xff turns a signed byte such as -1 into 255, so it prints as "ff" and not
        // as a negative value. Locale.US keeps the hex digits ASCII.
        return digest.joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xff) }.take(32)
    }

    /**
     * Returns null both when the provider has no sync_state row and when no generation was ever
     * published. Readers use this value as the gate for the published view.
     */
    fun activeGeneration(providerKey: String): String? {
        return helper.readableDatabase.rawQuery(
            "SELECT active_generation FROM sync_state WHERE provider_key=? LIMIT 1",
            arrayOf(providerKey),
        ).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }
    }

    /**
     * Counts come from media_actors, not from the staged catalog_actor_source rows.
     */
    fun actorCoverage(providerKey: String): ActorCoverage {
        val db = helper.readableDatabase
        fun count(kind: String) = db.rawQuery(
            "SELECT COUNT(DISTINCT media_id) FROM media_actors WHERE provider_key=? AND media_kind=?",
            arrayOf(providerKey, kind),
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        return ActorCoverage(count("MOVIE"), count("SERIES"))
    }

    /**
     * Marks the generation as pending without touching active_generation, so readers keep using
     * the previously published view during the whole sync. It then purges rows already tagged with
     * this generation id, so the sync starts from an empty staging area.
     */
    fun beginSync(providerKey: String, generation: String) {
        val startedAt = System.currentTimeMillis()
        helper.ecrireMesure("Catalogue TV : début") { db ->
            val values = ContentValues().apply {
                put("pending_generation", generation)
                put("status", "SYNCING")
                put("started_at", startedAt)
                putNull("last_error")
            }
            // Première synchronisation du fournisseur : la ligne d'état n'existe pas encore.
            if (db.update("sync_state", values, "provider_key=?", arrayOf(providerKey)) == 0) {
                // provider_key is only needed on the insert path, because the update already
                // selects the row by it. insertOrThrow raises an exception instead of returning -1
                // when the insert fails.
                values.put("provider_key", providerKey)
                db.insertOrThrow("sync_state", null, values)
            }
        }
        // effacerGeneration returns early when this id equals the active generation. Restarting
        // with the published id therefore never wipes the visible data.
        effacerGeneration(providerKey, generation, "Catalogue TV : début")
    }

    /**
     * May be called many times for one generation. Each row carries its own provider key and
     * generation, so callers must pass the pending generation from beginSync. INSERT OR REPLACE
     * makes a row that conflicts on a table unique constraint overwrite the earlier one instead of
     * failing.
     */
    fun writeBatch(
        categories: List<CategoryRow> = emptyList(),
        items: List<ItemRow> = emptyList(),
    ) {
        // An empty call returns before any database write is opened.
        if (categories.isEmpty() && items.isEmpty()) return
        helper.ecrireMesure("Catalogue TV : écriture") { db ->
            if (categories.isNotEmpty()) {
                // One compiled statement is reused for the whole batch. clearBindings before each
                // row keeps values from the previous row from leaking into unbound slots.
                val statement = db.compileStatement(
                    """
                    INSERT OR REPLACE INTO catalog_category(
                        provider_key, generation, kind, external_id, name, sort_name, source_order
                    ) VALUES(?, ?, ?, ?, ?, ?, ?)
                    """.trimIndent()
                )
                try {
                    categories.forEach { row ->
                        statement.clearBindings()
                        statement.bindString(1, row.providerKey)
                        statement.bindString(2, row.generation)
                        statement.bindString(3, row.kind.name)
                        statement.bindString(4, row.externalId)
                        statement.bindString(5, row.name)
                        // Lowercasing with Locale.ROOT makes sorting case-insensitive and
                        // independent of the device language.
                        statement.bindString(6, row.name.lowercase(Locale.ROOT))
                        statement.bindLong(7, row.sourceOrder.toLong())
                        statement.executeInsert()
                    }
                } finally {
                    // Closed in finally, so the statement is released even when an insert throws
                    // partway through the batch.
                    statement.close()
                }
            }
            if (items.isNotEmpty()) {
                val statement = db.compileStatement(
                    """
                    INSERT OR REPLACE INTO catalog_item(
                        provider_key, generation, kind, external_id, category_external_id,
                        name, sort_name, source_order, image_url, stream_url, epg_id, epg_key, container_extension,
                        year, rating, added, last_modified
                    ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """.trimIndent()
                )
                // Actor text goes to a separate table, keyed by the same provider, generation,
                // kind and external id as the item row.
                val actorStatement = db.compileStatement(
                    """
                    INSERT OR REPLACE INTO catalog_actor_source(
                        provider_key, generation, kind, external_id, actors
                    ) VALUES(?, ?, ?, ?, ?)
                    """.trimIndent()
                )
                try {
                    items.forEach { row ->
                        statement.clearBindings()
                        statement.bindString(1, row.providerKey)
                        statement.bindString(2, row.generation)
                        statement.bindString(3, row.kind.name)
                        statement.bindString(4, row.externalId)
                        // Nullable columns go through bindNullable and are stored as SQL NULL.
                        // publishLiveIncremental later compares them through IFNULL.
                        bindNullable(statement, 5, row.categoryExternalId)
                        statement.bindString(6, row.name)
                        statement.bindString(7, row.name.lowercase(Locale.ROOT))
                        statement.bindLong(8, row.sourceOrder.toLong())
                        bindNullable(statement, 9, row.imageUrl)
                        bindNullable(statement, 10, row.streamUrl)
                        bindNullable(statement, 11, row.epgId)
                        statement.bindString(12, epgKey(row.epgId, row.externalId))
                        bindNullable(statement, 13, row.containerExtension)
                        bindNullable(statement, 14, row.year)
                        bindNullable(statement, 15, row.rating)
                        bindNullable(statement, 16, row.added)
                        bindNullable(statement, 17, row.lastModified)
                        statement.executeInsert()
                        // Missing actors become "". Every MOVIE or SERIES row therefore gets an
                        // actor source row, even when it is empty.
                        val actors = row.actors?.trim() ?: ""
                        // Les chaînes en direct n'ont pas d'acteurs.
                        if (row.kind != CatalogKind.LIVE) {
                            actorStatement.clearBindings()
                            actorStatement.bindString(1, row.providerKey)
                            actorStatement.bindString(2, row.generation)
                            actorStatement.bindString(3, row.kind.name)
                            actorStatement.bindString(4, row.externalId)
                            actorStatement.bindString(5, actors)
                            actorStatement.executeInsert()
                        }
                    }
                } finally {
                    statement.close()
                    actorStatement.close()
                }
            }
        }
    }

    /**
     * SQLiteStatement.bindString does not accept null, so null values are bound explicitly as SQL
     * NULL.
     */
    private fun bindNullable(statement: SQLiteStatement, index: Int, value: String?) {
        if (value == null) {
            statement.bindNull(index)
            return
        }
        statement.bindString(index, value)
    }

    /**
     * Publishes a finished generation. The update only matches while this generation is still the
     * pending one. After failSync, cancelSync or a newer beginSync has replaced it, nothing
     * changes, nothing is published and the method returns false. On success the channels table is
     * refreshed inside the same ecrireMesure block, then every other generation is purged.
     */
    @Throws(IOException::class)
    fun completeSync(providerKey: String, generation: String, counts: CatalogCounts): Boolean {
        // One timestamp serves both as sync_state.completed_at and as channels.updated_at for the
        // rewritten rows.
        val completedAt = System.currentTimeMillis()
        val updated = helper.ecrireMesure("Catalogue TV : publication") { db ->
            val publication = ContentValues().apply {
                put("active_generation", generation)
                putNull("pending_generation")
                put("status", "READY")
                put("completed_at", completedAt)
                put("live_count", counts.live)
                put("movie_count", counts.movies)
                put("series_count", counts.series)
                put("category_count", counts.categories)
                putNull("last_error")
            }
            val update = db.update(
                "sync_state",
                publication,
                "provider_key=? AND pending_generation=?",
                arrayOf(providerKey, generation),
            )
            // The local library is only rebuilt when this generation actually became active.
            if (update > 0) {
                publishLocalLibrary(db, providerKey, generation, completedAt)
            }
            update > 0
        }
        if (updated) {
            // Collects every generation id other than the new active one across the three staging
            // tables. The linked set removes duplicates, so each stale generation is purged once.
            val stale = linkedSetOf<String>()
            TABLES_GENERATION.forEach { table ->
                helper.readableDatabase.rawQuery(
                    "SELECT DISTINCT generation FROM $table WHERE provider_key=? AND generation<>?",
                    arrayOf(providerKey, generation),
                ).use {
                    while (it.moveToNext()) stale.add(it.getString(0))
                }
            }
            // effacerGeneration now sees the new generation as active, so these older ids pass its
            // guard and are deleted.
            stale.forEach { generationÀEffacer ->
                effacerGeneration(providerKey, generationÀEffacer, "Catalogue TV : ménage")
            }
        }
        return updated
    }

    private fun publishLocalLibrary(db: SQLiteDatabase, providerKey: String, generation: String, updatedAt: Long) {
        // Only live channels are copied from staging here. The provider key and the open database
        // are handed to TravailIndex.pendantMiseAJour, which runs the copy.
        TravailIndex.pendantMiseAJour(db, providerKey) {
            publishLiveIncremental(db, providerKey, generation, updatedAt)
        }
    }

    /** Ne réécrit que les chaînes nouvelles ou modifiées, puis retire celles absentes de la génération. */
    private fun publishLiveIncremental(db: SQLiteDatabase, providerKey: String, generation: String, updatedAt: Long) {
        // The left join with the current channels selects staged LIVE rows that are either new (no
        // match) or differ in any column. IFNULL(...,'') makes two NULLs compare equal, so
        // unchanged nullable fields do not force a rewrite. updated_at changes only on rewritten
        // rows. The bound arguments start with updatedAt because its placeholder in the select
        // list comes before those in WHERE.
        db.execSQL(
            """
            INSERT OR REPLACE INTO channels(
                provider_key, external_id, category_external_id, name, sort_name, source_order,
                image_url, stream_url, epg_id, epg_key, container_extension, added, last_modified, updated_at
            )
            SELECT s.provider_key, s.external_id, s.category_external_id, s.name, s.sort_name, s.source_order,
                   s.image_url, s.stream_url, s.epg_id, s.epg_key, s.container_extension, s.added, s.last_modified, ?
            FROM catalog_item s
            LEFT JOIN channels d ON d.provider_key=s.provider_key AND d.external_id=s.external_id
            WHERE s.provider_key=? AND s.generation=? AND s.kind='LIVE' AND (
                d.external_id IS NULL OR
                IFNULL(d.category_external_id,'')<>IFNULL(s.category_external_id,'') OR
                d.name<>s.name OR d.sort_name<>s.sort_name OR d.source_order<>s.source_order OR
                IFNULL(d.image_url,'')<>IFNULL(s.image_url,'') OR IFNULL(d.stream_url,'')<>IFNULL(s.stream_url,'') OR
                IFNULL(d.epg_id,'')<>IFNULL(s.epg_id,'') OR d.epg_key<>s.epg_key OR
                IFNULL(d.container_extension,'')<>IFNULL(s.container_extension,'') OR
                IFNULL(d.added,'')<>IFNULL(s.added,'') OR IFNULL(d.last_modified,'')<>IFNULL(s.last_modified,'')
            )
            """.trimIndent(),
            arrayOf<Any>(updatedAt, providerKey, generation),
        )
        // Removes channels of this provider that are absent from the new generation. If the
        // generation has no LIVE rows, every channel of the provider is deleted. providerKey is
        // bound twice because the query has two placeholders for it.
        db.execSQL(
            "DELETE FROM channels WHERE provider_key=? AND external_id NOT IN (SELECT external_id FROM catalog_item WHERE provider_key=? AND generation=? AND kind='LIVE')",
            arrayOf(providerKey, providerKey, generation),
        )
    }

    /**
     * Only acts while the generation is still pending. The stored error is cut to its first 500
     * characters. The staged rows are purged afterwards, unless this id has already become active.
     */
    fun failSync(providerKey: String, generation: String, message: String) {
        helper.ecrireMesure("Catalogue TV : échec") { db ->
            db.execSQL(
                """
                UPDATE sync_state SET pending_generation=NULL, status='FAILED', last_error=?
                WHERE provider_key=? AND pending_generation=?
                """.trimIndent(),
                arrayOf(message.take(500), providerKey, generation),
            )
        }
        effacerGeneration(providerKey, generation, "Catalogue TV : échec")
    }

    /**
     * Reverts a pending sync. The status becomes READY when an earlier published generation
     * remains, otherwise IDLE.
     */
    fun cancelSync(providerKey: String, generation: String) {
        helper.ecrireMesure("Catalogue TV : annulation") { db -> cancelSyncTransaction(db, providerKey, generation) }
        effacerGeneration(providerKey, generation, "Catalogue TV : annulation")
    }

    /** Supprime seulement les lignes non publiées et jamais la génération active. */
    private fun effacerGeneration(providerKey: String, generation: String, raison: String) {
        // When the provider has no active generation, the comparison with null never matches, so
        // the deletion always proceeds.
        if (generation == activeGeneration(providerKey)) return
        // Deletes from each staging table through effacerParLots, keyed on external_id with a
        // batch size of 1000. A new generation-tagged table must be added to TABLES_GENERATION to
        // be purged.
        TABLES_GENERATION.forEach { table ->
            helper.effacerParLots(
                raison,
                table,
                "external_id",
                "provider_key=? AND generation=?",
                arrayOf(providerKey, generation),
                1000,
            )
        }
    }

    /**
     * Live, movie and series totals count every row of the local tables for the provider. The live
     * category count instead comes from the active generation in catalog_category, or 0 without
     * one, and is added to the movie_categories and series_categories totals.
     */
    fun counts(providerKey: String): CatalogCounts {
        val db = helper.readableDatabase
        fun count(table: String) = db.rawQuery(
            "SELECT COUNT(*) FROM $table WHERE provider_key=?",
            arrayOf(providerKey),
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        val generation = activeGeneration(providerKey)
        val live = count("channels")
        val movies = count("movies")
        val series = count("series")
        val categories = (if (generation == null) 0 else db.rawQuery(
            "SELECT COUNT(*) FROM catalog_category WHERE provider_key=? AND generation=? AND kind='LIVE'",
            arrayOf(providerKey, generation),
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }) +
            count("movie_categories") + count("series_categories")
        // completedAt is null unless the status is READY. During SYNCING, or after FAILED, it
        // stays null even when an active generation exists.
        val completedAt = db.rawQuery(
            "SELECT completed_at FROM sync_state WHERE provider_key=? AND active_generation IS NOT NULL AND status='READY' LIMIT 1",
            arrayOf(providerKey),
        ).use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }
        return CatalogCounts(categories, live, movies, series, completedAt)
    }

    /**
     * Reads categories of the active generation only and returns an empty list when nothing has
     * been published.
     */
    fun categories(
        providerKey: String,
        kind: CatalogKind,
        showAdult: Boolean = false,
    ): List<CatalogCategory> {
        val generation = activeGeneration(providerKey) ?: return emptyList()
        val result = mutableListOf<CatalogCategory>()
        // Ordre source d'abord (les lignes sans ordre en fin), puis alphabétique.
        val order = if (showAdult) "CASE WHEN source_order >= 0 THEN 0 ELSE 1 END, source_order, sort_name" else "sort_name"
        helper.readableDatabase.rawQuery(
            """
            SELECT external_id, name
            FROM catalog_category
            WHERE provider_key=? AND generation=? AND kind=?
            ORDER BY $order
            """.trimIndent(),
            arrayOf(providerKey, generation, kind.name),
        ).use {
            while (it.moveToNext()) result.add(CatalogCategory(it.getString(0), it.getString(1)))
        }
        return result
    }

    /**
     * Unlike categories, this reads the generation it is given, which may still be pending. The
     * final choice is left to CatalogFilter.skipped.
     */
    fun skippedCategories(providerKey: String, generation: String, contentKind: CatalogKind): Set<String> {
        val ids = mutableListOf<String>()
        helper.readableDatabase.rawQuery(
            "SELECT external_id FROM catalog_category WHERE provider_key=? AND generation=? AND kind=?",
            arrayOf(providerKey, generation, contentKind.name),
        ).use {
            while (it.moveToNext()) ids.add(it.getString(0))
        }
        return CatalogFilter.skipped(appContext, providerKey, contentKind, ids)
    }

    /**
     * Reads the published local table, not staging. Columns a kind's table lacks are selected as
     * NULL aliases, so all three queries share one 11-column layout that maps by position onto
     * CatalogItem.
     */
    fun itemByExternalId(providerKey: String, kind: CatalogKind, externalId: String): CatalogItem? {
        val table = localTable(kind)
        val sql = when (kind) {
            CatalogKind.LIVE -> """
                SELECT external_id, category_external_id, name, image_url, stream_url, epg_id,
                       container_extension, NULL AS year, NULL AS rating, added, last_modified
                FROM $table WHERE provider_key=? AND external_id=? LIMIT 1
            """
            CatalogKind.MOVIE -> """
                SELECT external_id, category_external_id, name, image_url, stream_url, NULL AS epg_id,
                       container_extension, year, rating, added, last_modified
                FROM $table WHERE provider_key=? AND external_id=? LIMIT 1
            """
            CatalogKind.SERIES -> """
                SELECT external_id, category_external_id, name, image_url, NULL AS stream_url, NULL AS epg_id,
                       NULL AS container_extension, year, rating, added, last_modified
                FROM $table WHERE provider_key=? AND external_id=? LIMIT 1
            """
        }.trimIndent()
        return helper.readableDatabase.rawQuery(sql, arrayOf(providerKey, externalId)).use {
            // return@use leaves only the use lambda, so a missing row makes the function return
            // null.
            if (!it.moveToFirst()) return@use null
            CatalogItem(
                kind, it.getString(0),
                readNullableString(it, 1), it.getString(2), readNullableString(it, 3),
                readNullableString(it, 4), readNullableString(it, 5), readNullableString(it, 6),
                readNullableString(it, 7), readNullableString(it, 8), readNullableString(it, 9),
                readNullableString(it, 10),
                nomsChoisis(providerKey, kind)[it.getString(0)],
            )
        }
    }

    private fun readNullableString(cursor: Cursor, index: Int): String? =
        if (cursor.isNull(index)) null else cursor.getString(index)

    /** Recharge des chaînes précises depuis la base locale, par lots de 400 identifiants. */
    fun liveItemsByIds(providerKey: String, ids: List<String>): List<CatalogItem> {
        // Results follow the database order within each chunk, not the order of ids. Ids with no
        // matching channel are dropped.
        if (ids.isEmpty()) return emptyList()
        val result = ArrayList<CatalogItem>(ids.size)
        val names = nomsChoisis(providerKey, CatalogKind.LIVE)
        // Chunks of 400 keep each query at 401 bound arguments: the provider key plus the ids.
        ids.chunked(400).forEach { chunk ->
            val placeholders = chunk.joinToString(",") { "?" }
            val sql = """
                SELECT external_id, category_external_id, name, image_url, stream_url, epg_id, container_extension, added, last_modified
                FROM channels WHERE provider_key=? AND external_id IN ($placeholders)
            """.trimIndent()
            helper.readableDatabase.rawQuery(sql, arrayOf(providerKey) + chunk).use {
                while (it.moveToNext()) result.add(
                    CatalogItem(
                        CatalogKind.LIVE, it.getString(0), readNullableString(it, 1), it.getString(2),
                        readNullableString(it, 3), readNullableString(it, 4), readNullableString(it, 5),
                        readNullableString(it, 6), null, null, readNullableString(it, 7),
                        readNullableString(it, 8), names[it.getString(0)],
                    )
                )
            }
        }
        return result
    }

    fun countItems(providerKey: String, kind: CatalogKind, categoryId: String): Int =
        helper.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM ${localTable(kind)} WHERE provider_key=? AND category_external_id=?",
            arrayOf(providerKey, categoryId),
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    fun items(
        providerKey: String,
        kind: CatalogKind,
        categoryId: String? = null,
        limit: Int = 250,
        offset: Int = 0,
        showAdult: Boolean = false,
    ): List<CatalogItem> {
        // Example: limit 0 becomes 1, limit 5000 becomes 1000, offset -3 becomes 0. Only these
        // clamped integers, fixed table names and fixed ORDER BY strings are put into the SQL
        // text. The category id is bound as an argument.
        val safeLimit = limit.coerceIn(1, 1_000)
        val safeOffset = offset.coerceAtLeast(0)
        val result = ArrayList<CatalogItem>(safeLimit)
        val table = localTable(kind)
        val kindName = kind.name
        val names = nomsChoisis(providerKey, kind)
        // A null categoryId lists every item of the provider across all categories.
        val category = if (categoryId == null) "provider_key=?" else "provider_key=? AND category_external_id=?"
        val args = if (categoryId == null) arrayOf(providerKey) else arrayOf(providerKey, categoryId)
        val order = if (showAdult) "CASE WHEN source_order >= 0 THEN 0 ELSE 1 END, source_order, sort_name" else "sort_name"
        val sql = when (kind) {
            CatalogKind.LIVE -> """
                SELECT external_id, category_external_id, name, image_url, stream_url, epg_id,
                       container_extension, NULL AS year, NULL AS rating, added, last_modified
                FROM $table WHERE $category ORDER BY $order LIMIT $safeLimit OFFSET $safeOffset
            """
            CatalogKind.MOVIE -> """
                SELECT external_id, category_external_id, name, image_url, stream_url, NULL AS epg_id,
                       container_extension, year, rating, added, last_modified
                FROM $table WHERE $category ORDER BY $order LIMIT $safeLimit OFFSET $safeOffset
            """
            CatalogKind.SERIES -> """
                SELECT external_id, category_external_id, name, image_url, NULL AS stream_url, NULL AS epg_id,
                       NULL AS container_extension, year, rating, added, last_modified
                FROM $table WHERE $category ORDER BY $order LIMIT $safeLimit OFFSET $safeOffset
            """
        }.trimIndent()
        helper.readableDatabase.rawQuery(sql, args).use {
            while (it.moveToNext()) result.add(
                CatalogItem(
                    CatalogKind.valueOf(kindName), it.getString(0), readNullableString(it, 1), it.getString(2),
                    readNullableString(it, 3), readNullableString(it, 4),
                    readNullableString(it, 5), readNullableString(it, 6), readNullableString(it, 7),
                    readNullableString(it, 8), readNullableString(it, 9), readNullableString(it, 10),
                    names[it.getString(0)],
                )
            )
        }
        return result
    }

    /** Applique l'organisation personnelle sans toucher au catalogue source. */
    fun presentationItem(providerKey: String, kind: CatalogKind, externalId: String): CatalogItem? {
        // Fetches the item from the local catalogue, then passes a one-item list through
        // TvOrganizationStore for this kind. The result is null when the item is missing or when
        // the organization returns no entry.
        val item = itemByExternalId(providerKey, kind, externalId) ?: return null
        return TvOrganizationStore(appContext, kind.name).channels(providerKey, listOf(item)).firstOrNull()
    }

    /**
     * Lists are keyed as providerKey|generation|videoId, so a new generation hides older lists.
     * Blank parts are filtered out: an empty list was saved as "", and "".split(',') gives [""],
     * which reads back as an empty list instead of null.
     */
    fun virtualList(providerKey: String, videoId: String): List<String>? {
        val generation = activeGeneration(providerKey) ?: return null
        val preferences = appContext.getSharedPreferences("quavolix_virtual_lists", Context.MODE_PRIVATE)
        return preferences.getString("$providerKey|$generation|$videoId", null)
            ?.split(',')?.filter(String::isNotBlank)
    }

    /**
     * Delegates to CatalogFilter.lastSeen with the kind "LIVE".
     */
    fun chainesVuesAvant(providerKey: String): Int = CatalogFilter.INSTANCE.lastSeen(appContext, providerKey, "LIVE")

    fun noterChainesVues(providerKey: String, count: Int) {
        CatalogFilter.INSTANCE.saveSeen(appContext, providerKey, "LIVE", count)
    }

    /**
     * Saving does nothing without an active generation. Entries of the same provider under other
     * generations are removed in the same editor as the new list, and apply() writes both changes
     * together asynchronously.
     */
    fun saveVirtualList(providerKey: String, videoId: String, ids: List<String>) {
        val generation = activeGeneration(providerKey) ?: return
        val preferences = appContext.getSharedPreferences("quavolix_virtual_lists", Context.MODE_PRIVATE)
        val staleKeys = preferences.all.keys.filter {
            it.startsWith("$providerKey|") && !it.startsWith("$providerKey|$generation|")
        }.toList()
        preferences.edit().also { editor ->
            staleKeys.forEach(editor::remove)
            editor.putString("$providerKey|$generation|$videoId", ids.joinToString(",")).apply()
        }
    }

    /**
     * Maps each kind to its published local table. Only these fixed names are interpolated into
     * SQL.
     */
    private fun localTable(kind: CatalogKind) = when (kind) {
        CatalogKind.LIVE -> "channels"
        CatalogKind.MOVIE -> "movies"
        CatalogKind.SERIES -> "series"
    }

    /**
     * Chosen display names apply only to live channels.
     */
    private fun nomsChoisis(providerKey: String, kind: CatalogKind): Map<String, String> =
        if (kind == CatalogKind.LIVE) NomsChoisis.lire(appContext, providerKey) else emptyMap()

    /**
     * Examples: epgId " BBC.One " gives "bbc.one"; a null or blank epgId with externalId " 42"
     * gives "stream:42". The key is therefore never null, which lets publishLiveIncremental
     * compare epg_key without IFNULL.
     */
    private fun epgKey(epgId: String?, externalId: String): String {
        val cleanEpg = epgId?.trim()
        return if (cleanEpg.isNullOrBlank()) "stream:${externalId.trim()}" else cleanEpg.lowercase(Locale.ROOT)
    }

    companion object {
        /** L'annulation d'une synchronisation en attente, dans la transaction de [db]. */
        @JvmStatic
        fun cancelSyncTransaction(db: SQLiteDatabase, providerKey: String, generation: String): Int {
            val hasActive = db.rawQuery(
                "SELECT active_generation FROM sync_state WHERE provider_key=? AND pending_generation=? LIMIT 1",
                arrayOf(providerKey, generation),
            ).use { it.moveToFirst() && !it.isNull(0) }
            val values = ContentValues().apply {
                putNull("pending_generation")
                put("status", if (hasActive) "READY" else "IDLE")
                putNull("last_error")
            }
            return db.update("sync_state", values, "provider_key=? AND pending_generation=?", arrayOf(providerKey, generation))
        }

        /**
         * Tables whose rows are tagged by generation. beginSync, failSync and cancelSync purge
         * them through effacerGeneration, and completeSync scans them for stale generations.
         */
        val TABLES_GENERATION = listOf("catalog_item", "catalog_category", "catalog_actor_source")
    }
}
