/*
 * Stores and serves the programme guide for each provider and source, using SQLite tables reached
 * through AppDatabase and two SharedPreferences files. Downloads write rows under a number taken
 * from nextGeneration, through writePrograms and writeXmlMap. Then publish points epg_meta at that
 * generation and deletes every other generation for the same provider and source. Readers query
 * the merged guide by joining epg_lien to epg_brut and keep, for each stream, the row with the
 * lowest rang. Generation numbers, reserved generations, the rebuild lock and the version counters
 * live in the companion object, so every EpgStore instance in the process shares them.
 */
/*
 * Pure helpers for rebuilding the guide: one decides where a rebuild may resume, the other builds
 * a string token from the rebuild's inputs.
 */
package com.quavolix.app.epgcore.internal

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.data.commencerMesure
import com.quavolix.app.data.ecrireMesure
import com.quavolix.app.download.XmlChannelMap
import com.quavolix.app.epgcore.LienGuide
import com.quavolix.app.messages.Erreurs
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import com.quavolix.app.epgcore.internal.FusionBaseGuideKt.reconstruireGuide

/** Index de reprise d’une reconstruction : gardé seulement pour le même guide et dans la plage 1..[tailleEtablie], sinon 0. */
internal fun rebuildResumeIndex(
    guideConcerne: String?,
    indexConcerne: Int,
    guideEtabli: String,
    tailleEtablie: Int,
): Int = if (guideConcerne == guideEtabli && indexConcerne in 1..tailleEtablie) indexConcerne else 0

/** Jeton d’une reconstruction du guide : le guide, ses alias, ses chaînes triées par clé, la version et le tour, puis la référence si elle n’est pas vide. */
internal fun rebuildToken(
    guideConcerne: String,
    alias: List<Pair<String, Long>>,
    nuls: Map<String, Long>,
    annonceVersion: Int,
    tourMax: Int,
    guideReference: String = "",
): String {
    // Aliases are joined in the given order without sorting, so the same aliases in another order
    // give another token.
    val aliasJ = alias.joinToString(",") { "${it.first}=${it.second}" }
    // Sorting by key makes the token independent of map order: {b=2, a=1} gives "a=1,b=2".
    val chaineJ = nuls
        .toSortedMap()
        .entries
        .joinToString(",") { "${it.key}=${it.value}" }
    val jauge = guideReference.takeIf { it.isNotEmpty() }.orEmpty()
    // Example: guide "g", no aliases, {x=5}, version 3 and round 7 give "g##x=5#3/7"; a reference
    // "r" appends "#r".
    return buildString {
        append(guideConcerne)
        append('#')
        append(aliasJ)
        append('#')
        append(chaineJ)
        append('#')
        append(annonceVersion)
        append('/')
        append(tourMax)
        if (jauge.isNotEmpty()) {
            append('#')
            append(jauge)
        }
    }
}


/**
 * Several instances can exist at once; each reuses the application context, the same AppDatabase
 * instance and the same two preference files, while all counters are static.
 */
class EpgStore(context: Context) {
    internal val appContext: Context = context.applicationContext
    internal val helper: AppDatabase = AppDatabase.getInstance(context.applicationContext)
    /**
     * Kept apart from statePrefs, this file holds one boolean per "provider|source" key; it is set
     * when a source other than SOURCE_PROVIDER is published, and isFresh reads it.
     */
    private val genrePrefs = context.applicationContext.getSharedPreferences("epg_genres_known", Context.MODE_PRIVATE)
    internal val statePrefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("epg_state", Context.MODE_PRIVATE)
    /**
     * The schema gets a lambda rather than the set itself, so each call sees a copy of the
     * generations that are reserved but not yet published at that moment.
     */
    private val schema = EpgSchema(context.applicationContext) { GENERATIONS_EN_COURS.toSet() }
    internal val choixPendantLecture = ChoixPendantLecture()

    /**
     * One row of epg_sync_status as status reads it; setStatus and resetStaleRunning write state
     * strings such as RUNNING, CANCELLED or OK.
     */
    data class SourceStatus(
        val state: String,
        val detail: String,
        val programCount: Int,
        val matchedChannelCount: Int,
        val savedAtMillis: Long
    )

    /**
     * The readers in this class set channelId to "stream:" plus the stream id.
     * currentProgramsPreferred leaves source and genre empty, programsPreferredLot fills them, and
     * writePrograms never stores image.
     */
    data class StoredProgram(
        val channelId: String,
        val title: String,
        val description: String,
        val startMillis: Long,
        val stopMillis: Long,
        val source: String = "",
        val genre: String = "",
        val image: String = "",
    )

    /**
     * currentProgramsPreferred and writePrograms call this before they touch the tables.
     */
    fun assurerSchema(): Boolean = schema.assurer()

    /**
     * Every read of the merged guide checks this first and returns an empty result instead of
     * querying when it is false.
     */
    fun guideLisible(): Boolean = schema.guideLisible()

    /** Évalue la base pour un mode (cf. EpgSchema#evaluer). */
    fun evaluerLaBase(debutPartition: Long, finPartition: Long, forcer: Boolean = false): EpgSchema.Evaluation? =
        schema.evaluer(debutPartition, finPartition, forcer)

    /**
     * Returns whatever EpgSchema.compacter reports, and forwards onStage for progress.
     */
    fun compacterLaBase(evaluation: EpgSchema.Evaluation, onStage: (Float) -> Unit): Long? =
        schema.compacter(evaluation, onStage)

    fun reessayerSchema(): Boolean = schema.reessayer()

    fun reinitialiserGuide(): Boolean = schema.reinitialiser()

    fun echecSchema(): EpgSchema.EchecSchema? = schema.echec()
    fun etatRangement(): EpgSchema.EtatRangement = schema.etatRangement()
    fun tailleBaseOctets(): Long = schema.tailleBaseOctets()
    fun viderJournal() {
        schema.viderJournal()
    }

    /** Note un ménage de la base (cf. EpgSchema#noterMenage). */
    fun noterMenage(appliqueAt: Long) {
        schema.noterMenage(appliqueAt)
    }

    fun purgerRetention(strict: Boolean = false) {
        schema.purgerRetention(strict)
    }

    /**
     * The cutoff is now plus GUIDE_FUTURE_MS, which is 432,000,000 ms, or five days ahead.
     */
    fun taillerGuide() {
        schema.taillerGuide(System.currentTimeMillis() + GUIDE_FUTURE_MS)
    }

    /**
     * The lock lives in the companion object, so two rebuilds never overlap, even from different
     * EpgStore instances. If reconstruireGuide throws, purgerRetention is skipped and the
     * exception reaches the caller. An interruption raised by the purge is swallowed, but the
     * thread's interrupt flag is set again so callers can still detect it.
     */
    @Throws(IOException::class, InterruptedException::class, NoSuchAlgorithmException::class)
    fun rebuildGuide(
        activeProvider: String,
        abort: () -> Boolean = { false },
        providerSources: List<String> = listOf(SOURCE_PROVIDER),
        mesures: Map<String, Long> = emptyMap(),
        decisions: Map<String, OrdreGuide.ChoixFusion> = emptyMap(),
        partieCourte: List<LienGuide> = emptyList(),
        passeCourte: PasseGuide? = null,
        onStage: (Float) -> Unit = {},
    ) = synchronized(REBUILD_LOCK) {
        reconstruireGuide(this, activeProvider, abort, providerSources, mesures, decisions, partieCourte, passeCourte, onStage)
        // Ménage fait dans la même section critique que la reconstruction.
        try {
            purgerRetention()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Clearing the flag also stores the current REGLE_FUSION under "regle_fusion", so that key
     * holds the rule in force when the flag was last cleared; setting the flag leaves the key
     * untouched.
     */
    fun setRebuildPending(pending: Boolean) {
        val editor = statePrefs.edit().putBoolean("rebuild_pending", pending)
        if (!pending) editor.putInt("regle_fusion", REGLE_FUSION)
        editor.apply()
    }

    fun isRebuildPending(): Boolean =
        statePrefs.getBoolean("rebuild_pending", false) || statePrefs.getInt("regle_fusion", REGLE_FUSION) != REGLE_FUSION

    /**
     * Token and cursor are removed together, just as saveRebuildCursor writes them as a pair in a
     * single apply.
     */
    internal fun clearRebuildCursor() {
        statePrefs.edit()
            .remove("rebuild_token")
            .remove("rebuild_cursor")
            .apply()
    }

    internal fun saveRebuildCursor(token: String, cursor: Int) {
        statePrefs.edit()
            .putString("rebuild_token", token)
            .putInt("rebuild_cursor", cursor)
            .apply()
    }

    /**
     * Returns max(previous + 1, clock in ms × 1000). Values therefore rise strictly, even when
     * many are requested within one millisecond, and jump ahead when the clock moves. Example:
     * previous 5,000,000 with the clock at 4,999 ms gives max(5,000,001, 4,999,000) = 5,000,001.
     * The value then stays in GENERATIONS_EN_COURS until publish completes for it.
     */
    fun nextGeneration(): Long {
        return GENERATION.updateAndGet { maxOf(it + 1L, System.currentTimeMillis() * 1000L) }
            .also { GENERATIONS_EN_COURS.add(it) }
    }

    /**
     * A missing key reads as false, so a source counts as unknown until publish or
     * marquerGenresConnus marks it.
     */
    private fun genresKnown(providerKey: String, source: String): Boolean =
        genrePrefs.getBoolean("$providerKey|$source", false)

    private fun markGenresKnown(providerKey: String, source: String) {
        genrePrefs.edit().putBoolean("$providerKey|$source", true)?.apply()
    }

    /**
     * Marks genres as known without going through publish.
     */
    internal fun marquerGenresConnus(providerKey: String, source: String) {
        markGenresKnown(providerKey, source)
    }

    /**
     * Each call adds one to the low part of versionGuide, so readers comparing versions see that
     * the guide changed.
     */
    internal fun noterEcritureGuide() {
        ECRITURES_GUIDE.incrementAndGet()
    }

    // Une source fraîche a été publiée depuis moins de `maxAgeMillis` et sa
    // couverture atteint au moins les deux prochaines heures. Hors
    // SOURCE_PROVIDER, il faut aussi que ses genres soient connus.
    fun isFresh(providerKey: String, source: String, maxAgeMillis: Long): Boolean {
        // The tests run in order: the genre check (only for sources other than SOURCE_PROVIDER),
        // an existing epg_meta row, saved_at within maxAgeMillis, then coverage. Example: with
        // maxAgeMillis 3,600,000 and saved_at 4,000,000 ms ago, the age test fails before coverage
        // is read.
        val now = System.currentTimeMillis()
        if (source != SOURCE_PROVIDER && !genresKnown(providerKey, source)) {
            return false
        }
        val meta = helper.readableDatabase.rawQuery(
            "SELECT generation,saved_at FROM epg_meta WHERE provider_key=? AND source_key=? LIMIT 1",
            arrayOf(providerKey, source),
        ).use { cursor ->
            if (!cursor.moveToFirst()) null else cursor.getLong(0) to cursor.getLong(1)
        } ?: return false
        if (now - meta.second > maxAgeMillis) return false
        // A coverage end of zero or less counts as none. Otherwise it must reach now + 7,000,000
        // ms or later than now + 7,200,000 ms, so an end at now + 7,000,000 fails the test.
        val end = couverture(providerKey, source).takeIf { it > 0L }
        return end != null && end >= now + MIN_FUTURE_COVERAGE_MS
    }

    /**
     * Returns the latest stop_ms of one generation in epg_program; MAX over no rows yields SQL
     * NULL, which comes back as null.
     */
    private fun coverageEnd(providerKey: String, source: String, generation: Long): Long? {
        return helper.readableDatabase.rawQuery(
            "SELECT MAX(stop_ms) FROM epg_program WHERE provider_key=? AND source_key=? AND generation=?",
            arrayOf(providerKey, source, generation.toString()),
        ).use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        }
    }

    /**
     * Returns at most one program per stream: it must have started within the last
     * CURRENT_LOOKBACK_MS and still be running at nowMillis. Rows arrive sorted by stream_id, then
     * rang, then newest start first, so the map keeps the lowest rang and, within that rang, the
     * most recent start. Example: if rang 0 started 10 minutes ago and rang 1 started 2 minutes
     * ago, the rang 0 program is kept.
     */
    fun currentProgramsPreferred(
        providerKey: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Map<String, StoredProgram> {
        assurerSchema()
        val result = LinkedHashMap<String, StoredProgram>()
        if (!guideLisible()) return result
        helper.readableDatabase.rawQuery(
            """
                SELECT m.stream_id,g.title,g.description,g.start_ms,g.stop_ms
                FROM epg_lien m JOIN epg_brut g ON g.provider_key=m.brut AND g.source_key=m.source_key AND g.canal=m.canal
                WHERE m.provider_key=? AND g.start_ms<=? AND g.start_ms>? AND g.stop_ms>?
                ORDER BY m.stream_id,m.rang,g.start_ms DESC
            """.trimIndent(),
            arrayOf(providerKey, nowMillis.toString(), (nowMillis - CURRENT_LOOKBACK_MS).toString(), nowMillis.toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val streamId = cursor.getString(0)
                // Le premier rang rencontré pour un stream l'emporte.
                if (!result.containsKey(streamId)) {
                    // Only title, description and times are filled in; source and genre keep their
                    // empty defaults.
                    result[streamId] = StoredProgram(
                        "stream:$streamId",
                        cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getLong(4)
                    )
                }
            }
        }
        return result
    }

    // Source préférée pour un canal (stream_id) : première source par rang
    // couvrant le présent.
    fun preferredSource(providerKey: String, streamId: String, nowMillis: Long = System.currentTimeMillis()): String? {
        // Unlike currentProgramsPreferred, there is no lower bound on the start: any program
        // covering nowMillis qualifies, and within one rang the latest start wins. Returns null
        // when nothing covers the present or the guide cannot be read.
        if (!guideLisible()) return null
        return helper.readableDatabase.rawQuery(
            """
                SELECT g.source_key
                FROM epg_lien m JOIN epg_brut g ON g.provider_key=m.brut AND g.source_key=m.source_key AND g.canal=m.canal
                WHERE m.provider_key=? AND m.stream_id=? AND g.start_ms<=? AND g.stop_ms>?
                ORDER BY m.rang,g.start_ms DESC
                LIMIT 1
            """.trimIndent(),
            arrayOf(providerKey, streamId, nowMillis.toString(), nowMillis.toString()),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }

    fun programsPreferred(
        providerKey: String,
        streamId: String,
        startMillis: Long,
        stopMillis: Long,
    ): List<StoredProgram> {
        if (!guideLisible()) return emptyList()
        // A stream with no rows is missing from the batch map, hence the fallback to an empty
        // list.
        return programsPreferredLot(providerKey, listOf(streamId), startMillis, stopMillis)[streamId] ?: emptyList()
    }

    // Lecture groupée du guide fusionné sur un lot de streamId, par tranches
    // de 900 identifiants par requête.
    fun programsPreferredLot(
        providerKey: String,
        streamIds: Collection<String>,
        startMillis: Long,
        stopMillis: Long,
    ): Map<String, List<StoredProgram>> {
        val parStream = HashMap<String, ArrayList<FusionLecture.Ligne>>()
        if (!guideLisible()) return emptyMap()
        // Duplicates are dropped so each stream id is bound once and its rows are not read twice.
        val distinctIds = streamIds.toSet().toList()
        // Each query binds three fixed arguments plus at most 900 ids, 903 in all, which stays
        // under SQLite's long-standing default limit of 999 host parameters. Example: 2,000 ids
        // run as three queries of 900, 900 and 200.
        for (chunk in distinctIds.chunked(900)) {
            helper.readableDatabase.rawQuery(
                RequetesGuide.INSTANCE.programmesLot(chunk.size),
                arrayOf(providerKey, startMillis.toString(), stopMillis.toString()) + chunk,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Column order: 0 stream id, 1 title, 2 description, 3 start, 4 stop, 5
                    // source, 6 rang, 7 genre. A null source becomes "" and null text columns
                    // become empty strings.
                    parStream.getOrPut(cursor.getString(0)) { ArrayList() }.add(
                        FusionLecture.Ligne(
                            cursor.getInt(6),
                            if (cursor.isNull(5)) "" else cursor.getString(5),
                            cursor.getLong(3), cursor.getLong(4),
                            cursor.getString(1).orEmpty(),
                            cursor.getString(2).orEmpty(),
                            cursor.getString(7).orEmpty(),
                        )
                    )
                }
            }
        }
        // Rows for one stream, gathered from every chunk, are merged by FusionLecture.fusionner
        // before conversion; image stays empty.
        return parStream.mapValues { (streamId, lignes) ->
            FusionLecture.INSTANCE.fusionner(lignes).map { s ->
                StoredProgram("stream:$streamId", s.titre, s.description, s.debut, s.fin, s.source, s.genre)
            }
        }
    }

    /**
     * Maps each stream id to the source keys linked to it in epg_lien, using a LinkedHashSet that
     * keeps query order without duplicates. Unlike the other merged reads, this does not check
     * guideLisible.
     */
    fun guidesParChaine(providerKey: String): Map<String, Set<String>> {
        val result = HashMap<String, MutableSet<String>>()
        helper.readableDatabase.rawQuery(
            "SELECT DISTINCT stream_id, source_key FROM epg_lien WHERE provider_key=?",
            arrayOf(providerKey),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result.getOrPut(cursor.getString(0)) { LinkedHashSet() }.add(cursor.getString(1))
            }
        }
        return result
    }

    /**
     * Only updates saved_at on an existing epg_meta row; when nothing has been published, nothing
     * is written and isFresh still fails for lack of a meta row.
     */
    fun touchSource(providerKey: String, source: String, savedAtMillis: Long = System.currentTimeMillis()) {
        helper.writableDatabase.execSQL(
            "UPDATE epg_meta SET saved_at=? WHERE provider_key=? AND source_key=?",
            arrayOf<Any>(savedAtMillis, providerKey, source),
        )
    }

    /**
     * RUNNING rows whose saved_at is older than beforeMillis become CANCELLED; newer RUNNING rows
     * are left alone.
     */
    fun resetStaleRunning(beforeMillis: Long) {
        helper.writableDatabase.execSQL(
            "UPDATE epg_sync_status SET state='CANCELLED', detail='Cancelled' WHERE state='RUNNING' AND saved_at<?",
            arrayOf<Any>(beforeMillis),
        )
    }

    fun setStatus(
        providerKey: String,
        source: String,
        state: String,
        detail: String = "",
        programCount: Int = 0,
        matchedChannelCount: Int = 0,
        savedAtMillis: Long = System.currentTimeMillis(),
    ) {
        val values = ContentValues().apply {
            put("provider_key", providerKey)
            put("source_key", source)
            put("state", state)
            put("detail", detail)
            put("program_count", programCount)
            put("matched_channel_count", matchedChannelCount)
            // saved_at defaults to now, the value resetStaleRunning later compares against.
            put("saved_at", savedAtMillis)
        }
        // With CONFLICT_REPLACE, a row that clashes on a unique key of epg_sync_status is replaced
        // instead of failing the insert.
        helper.writableDatabase.insertWithOnConflict("epg_sync_status", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns null when the pair has no status row.
     */
    fun status(providerKey: String, source: String): SourceStatus? {
        return helper.readableDatabase.rawQuery(
            "SELECT state,detail,program_count,matched_channel_count,saved_at FROM epg_sync_status WHERE provider_key=? AND source_key=? LIMIT 1",
            arrayOf(providerKey, source),
        ).use { cursor ->
            if (!cursor.moveToFirst()) null
            else SourceStatus(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getLong(4))
        }
    }

    // Total de programmes bruts du provider, toutes sources confondues.
    fun canonicalProgramCount(providerKey: String): Int {
        // Counts epg_brut rows from every source of the provider; returns 0 if the cursor is
        // empty.
        return helper.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM epg_brut WHERE provider_key=?",
            arrayOf(providerKey),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    // Noms des chaînes du provider, lus depuis la table `channels`.
    fun channelNames(providerKey: String): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        helper.readableDatabase.rawQuery(
            "SELECT external_id,name FROM channels WHERE provider_key=?",
            arrayOf(providerKey),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Rows missing either the external id or the name are skipped rather than paired
                // with null.
                val id = cursor.getString(0) ?: continue
                val name = cursor.getString(1) ?: continue
                out += id to name
            }
        }
        return out
    }

    /**
     * Lists other channels sharing epgKey, excluding externalId itself, sorted by name and capped
     * at eight; null names are dropped.
     */
    fun chainesMemeCle(providerKey: String, epgKey: String, externalId: String): List<String> {
        val noms = ArrayList<String>()
        helper.readableDatabase.rawQuery(
            "SELECT name FROM channels WHERE provider_key=? AND epg_key=? AND external_id<>? ORDER BY name LIMIT 8",
            arrayOf(providerKey, epgKey, externalId),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val nom = cursor.getString(0)
                if (nom != null) noms.add(nom)
            }
        }
        return noms
    }

    /**
     * These ChainesFournisseurs lookups return an empty list when guideLisible is false;
     * chainesTousFournisseurs and nonProprietaires run without that check.
     */
    fun chainesAvecProgrammesAilleurs(providerKey: String): List<ChaineFournisseur> {
        if (!guideLisible()) return emptyList()
        return ChainesFournisseurs.chainesAvecProgrammesAilleurs(helper.readableDatabase, providerKey)
    }

    fun chainesAvecProgrammesIci(providerKey: String, source: String): List<ChaineFournisseur> {
        if (!guideLisible()) return emptyList()
        return ChainesFournisseurs.chainesAvecProgrammesIci(helper.readableDatabase, providerKey, source)
    }

    fun chainesTousFournisseurs(): List<ChaineFournisseur> =
        ChainesFournisseurs.chainesTousFournisseurs(helper.readableDatabase)

    fun famille(providerKey: String, streamId: String): List<ChaineFournisseur> {
        if (!guideLisible()) return emptyList()
        return ChainesFournisseurs.famille(helper.readableDatabase, providerKey, streamId)
    }

    fun nonProprietaires(providerKey: String): Set<String> =
        ChainesFournisseurs.nonProprietaires(helper.readableDatabase, providerKey)

    fun programmes(providerKey: String, streamId: String, startMillis: Long, stopMillis: Long): List<ProgrammeChaine> {
        if (!guideLisible()) return emptyList()
        return ChainesFournisseurs.programmes(helper.readableDatabase, providerKey, streamId, startMillis, stopMillis)
    }

    /**
     * For each source, keeps every link key whose channel set contains chaine, written as the
     * lowercased source, "|" and the key. The LinkedHashSet drops repeats and keeps source order.
     * A null file gives an empty list without reading anything.
     */
    fun liensCourants(file: File?, providerKey: String, chaine: String, sources: List<String>): List<String> {
        if (file == null) return emptyList()
        val liens = LinkedHashSet<String>()
        for (source in sources) {
            for ((cle, chaines) in LiensGuides.INSTANCE.lire(file, providerKey, source)) {
                if (chaines.contains(chaine)) {
                    liens.add(source.lowercase() + "|" + cle)
                }
            }
        }
        return liens.toList()
    }

    fun forgetSource(providerKey: String, source: String) {
        val database = helper.writableDatabase
        // Each table is deleted in its own runCatching, so a failing delete is recorded through
        // Erreurs and the remaining tables are still cleared.
        for (table in listOf("epg_meta", "epg_program", "epg_sync_status", "epg_xml_map", "epg_prog", "epg_lien")) {
            runCatching {
                database.ecrireMesure("Guide : guide oubli\u00e9") { db ->
                    db.delete(table, "provider_key=? AND source_key=?", arrayOf(providerKey, source))
                }
            }.exceptionOrNull()?.let {
                Erreurs.noter("epgcore", "oublier les donn\u00e9es d'un guide", it)
            }
        }
        runCatching {
            // The raw data is erased through EffacementBrut with Plage.TOUT, also guarded so a
            // failure does not stop the steps that follow.
            EffacementBrut.effacer(baseProg(), providerKey, source, Plage.TOUT)
        }.exceptionOrNull()?.let {
            Erreurs.noter("epgcore", "oublier les donn\u00e9es d'un guide", it)
        }
        // These run even if deletions failed; noterEcritureGuide bumps versionGuide so readers
        // pick up the removal.
        aRelire(providerKey, source)
        noterEcritureGuide()
    }

    @Throws(InterruptedException::class)
    fun writePrograms(
        providerKey: String,
        source: String,
        generation: Long,
        programs: List<StoredProgram>,
        abort: () -> Boolean = { false },
    ) {
        // Empty input returns before the database is opened or the schema checked.
        if (programs.isEmpty()) return
        val database = helper.writableDatabase
        assurerSchema()
        // Writes are kept only if setTransactionSuccessful is reached before mesure.terminer; an
        // abort or any exception leaves the batch uncommitted.
        val mesure = database.commencerMesure("Guide : ancien rangement")
        try {
            val stmt = database.compileStatement(
                """
                    INSERT OR REPLACE INTO epg_program(
                        provider_key,source_key,generation,channel_id,start_ms,stop_ms,title,description,genre
                    ) VALUES(?,?,?,?,?,?,?,?,?)
                """.trimIndent()
            )
            try {
                for (program in programs) {
                    // Abort is polled once per row; throwing skips setTransactionSuccessful, so
                    // none of the batch is kept.
                    if (abort()) throw InterruptedException("EPG cancelled")
                    // Ignore les lignes sans canal ou avec une plage horaire invalide.
                    if (program.channelId.isBlank() || program.stopMillis <= program.startMillis) continue
                    stmt.clearBindings()
                    stmt.bindString(1, providerKey)
                    stmt.bindString(2, source)
                    stmt.bindLong(3, generation)
                    stmt.bindString(4, program.channelId)
                    stmt.bindLong(5, program.startMillis)
                    stmt.bindLong(6, program.stopMillis)
                    // A blank title is stored as "Programme", and a blank genre is stored below as
                    // SQL NULL rather than an empty string.
                    stmt.bindString(7, program.title.ifBlank { "Programme" })
                    stmt.bindString(8, program.description)
                    if (program.genre.isBlank()) stmt.bindNull(9) else stmt.bindString(9, program.genre)
                    // INSERT OR REPLACE lets a row that clashes on a unique key of epg_program
                    // overwrite the earlier one.
                    stmt.executeInsert()
                }
            } finally {
                // Closed in its own finally so the compiled statement is released on abort as
                // well.
                stmt.close()
            }
            database.setTransactionSuccessful()
        } finally {
            mesure.terminer()
        }
    }

    fun writeXmlMap(
        providerKey: String,
        source: String,
        generation: Long,
        entries: List<Pair<String, String>>,
        abort: () -> Boolean = { false },
    ) {
        // Passes everything, including generation and the abort callback, to XmlChannelMap.write
        // on the writable database.
        XmlChannelMap.write(helper.writableDatabase, providerKey, source, generation, entries, abort)
    }

    /**
     * The order matters: epg_meta first points the pair at the new generation, then older
     * epg_program and XML map generations are deleted. All three changes sit in one transaction,
     * so a commit applies them together.
     */
    @Throws(InterruptedException::class)
    fun publish(
        providerKey: String,
        source: String,
        generation: Long,
        savedAtMillis: Long = System.currentTimeMillis(),
        abort: () -> Boolean = { false },
    ) {
        val database = helper.writableDatabase
        val mesure = database.commencerMesure("Guide : ancien rangement")
        try {
            val values = ContentValues().apply {
                put("provider_key", providerKey)
                put("source_key", source)
                put("generation", generation)
                put("saved_at", savedAtMillis)
            }
            // Replacing the epg_meta row moves the pair to the new generation and refreshes the
            // saved_at that isFresh and publishedAt read.
            database.insertWithOnConflict("epg_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            database.delete(
                "epg_program", "provider_key=? AND source_key=? AND generation<>?",
                arrayOf(providerKey, source, generation.toString())
            )
            // Nettoie les autres générations de la table de correspondance XML.
            XmlChannelMap.deleteOtherGenerations(database, providerKey, source, generation)
            // Sans commit, la transaction est annulée.
            if (abort()) throw InterruptedException("EPG cancelled")
            database.setTransactionSuccessful()
        } finally {
            mesure.terminer()
        }
        // Reached only after the transaction is committed. An abort throws before this point, so
        // the generation stays in GENERATIONS_EN_COURS and the counters are unchanged.
        GENERATIONS_EN_COURS.remove(generation)
        // Adds one million to versionGuide.
        PUBLISH_COUNT.incrementAndGet()
        // After its first successful publish, a source other than SOURCE_PROVIDER passes the genre
        // test in isFresh.
        if (source != SOURCE_PROVIDER) markGenresKnown(providerKey, source)
    }

    fun publishedAt(providerKey: String, source: String): Long? {
        return helper.readableDatabase.rawQuery(
            "SELECT saved_at FROM epg_meta WHERE provider_key=? AND source_key=? LIMIT 1",
            arrayOf(providerKey, source),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
    }

    internal fun publishedGeneration(providerKey: String, source: String): Long? {
        return helper.readableDatabase.rawQuery(
            "SELECT generation FROM epg_meta WHERE provider_key=? AND source_key=? LIMIT 1",
            arrayOf(providerKey, source),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
    }

    /**
     * True as soon as epg_meta holds a row for the pair, whatever its age.
     */
    fun hasPublished(providerKey: String, source: String): Boolean =
        publishedGeneration(providerKey, source) != null

    fun hasAnyPublished(providerKey: String): Boolean {
        return helper.readableDatabase.rawQuery(
            "SELECT 1 FROM epg_meta WHERE provider_key=? LIMIT 1",
            arrayOf(providerKey),
        ).use { cursor -> cursor.moveToFirst() }
    }

    // Version de la base EPG : chaque publication compte pour un million,
    // chaque écriture du guide pour une unité.
    fun versionGuide(): Long =
        PUBLISH_COUNT.get() * 1_000_000L + ECRITURES_GUIDE.get()

    /**
     * Reads across every provider; each source key appears once, in the order first seen.
     */
    fun sourcesPubliees(): Set<String> {
        return helper.readableDatabase.rawQuery("SELECT DISTINCT source_key FROM epg_meta", null).use { cursor ->
            val sources = LinkedHashSet<String>()
            while (cursor.moveToNext()) sources.add(cursor.getString(0))
            sources
        }
    }

    /**
     * A positive stored baseline wins. Otherwise the last status counts only if its state is OK
     * and its detail lacks "coupé". Example: with no stored value and an OK status of 12,000
     * programs, the result is 12,000; a stored 0 falls through to the status.
     */
    fun baselinePrograms(providerKey: String, source: String): Int {
        val stored = statePrefs.getInt("baseline|$providerKey|$source", 0)
        if (stored > 0) return stored
        return status(providerKey, source)
            ?.takeIf { it.state == "OK" && !it.detail.contains("coup\u00e9") }
            ?.programCount ?: 0
    }

    /**
     * Storing 0 or less makes baselinePrograms fall back to the status.
     */
    fun setBaselinePrograms(providerKey: String, source: String, count: Int) {
        statePrefs.edit().putInt("baseline|$providerKey|$source", count).apply()
    }

    /**
     * Returns null when no merge summary is stored for the provider.
     */
    fun bilanFusion(providerKey: String): String? =
        statePrefs.getString("bilan_fusion|$providerKey", null)

    fun bilanSource(providerKey: String, source: String): String? =
        statePrefs.getString("bilan|$providerKey|$source", null)

    /**
     * Uses the key "bilan|provider|source", matching bilanSource.
     */
    fun setBilanSource(providerKey: String, source: String, payload: String) {
        statePrefs.edit().putString("bilan|$providerKey|$source", payload).apply()
    }

    /**
     * This getter and choixApplique return null until the matching setter has stored a value.
     */
    fun adresseAppliquee(providerKey: String, source: String): String? =
        statePrefs.getString("adresse_sig_${providerKey}_$source", null)

    fun setAdresseAppliquee(providerKey: String, source: String, adresse: String) {
        statePrefs.edit().putString("adresse_sig_${providerKey}_$source", adresse).apply()
    }

    fun choixApplique(providerKey: String, source: String): String? =
        statePrefs.getString("choix_sig_${providerKey}_$source", null)

    fun setChoixApplique(providerKey: String, source: String, choix: String) {
        statePrefs.edit().putString("choix_sig_${providerKey}_$source", choix).apply()
    }

    /**
     * Unlike the other getters, a missing value reads as an empty string.
     */
    fun paysApplique(providerKey: String): String =
        statePrefs.getString("pays_cat_$providerKey", null) ?: ""

    fun setPaysApplique(providerKey: String, pays: String) {
        statePrefs.edit().putString("pays_cat_$providerKey", pays).apply()
    }

    companion object {
        /**
         * 86,400,000 ms is one day; currentProgramsPreferred ignores programs that started longer
         * ago than that.
         */
        const val CURRENT_LOOKBACK_MS = 86_400_000L
        const val GUIDE_CHUNK_CHANNELS = 100
        /**
         * Five days, which taillerGuide uses as its cutoff beyond now.
         */
        const val GUIDE_FUTURE_MS = 432_000_000L
        const val GUIDE_PAST_MS = 604_800_000L
        /**
         * Two hours of future coverage, which isFresh requires.
         */
        private const val MIN_FUTURE_COVERAGE_MS = 7_200_000L
        const val REGLE_FUSION = 5
        const val SOURCE_PROVIDER = "PROVIDER_DIRECT_0358"
        const val SOURCE_PROVIDER_SHORT = "PROVIDER_SHORT_CENTRAL_1084"

        /**
         * Static, so rebuildGuide rules out concurrent rebuilds across all instances.
         */
        private val REBUILD_LOCK = Object()
        /**
         * Seeded at class load with the clock in milliseconds × 1000, the same scale
         * nextGeneration compares against.
         */
        private val GENERATION = AtomicLong(System.currentTimeMillis() * 1_000L)
        // Générations réservées par nextGeneration et pas encore publiées.
        private val GENERATIONS_EN_COURS: MutableSet<Long> = ConcurrentHashMap.newKeySet()
        // Compteurs combinés par versionGuide.
        private val PUBLISH_COUNT = AtomicLong(0)
        /**
         * Example for versionGuide: 3 publications and 42 guide writes give 3,000,042.
         */
        private val ECRITURES_GUIDE = AtomicLong(0)
    }
}
