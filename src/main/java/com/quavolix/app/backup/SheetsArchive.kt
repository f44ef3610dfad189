/*
 * Exports the verified movie and series sheets (TMDB details, actors and check flags) into a
 * gzipped JSON-lines byte array whose first line is a header. The same format can be kept on disk
 * and replayed later, one provider key and kind at a time, and only for titles already in the
 * catalogue. Shared preferences hold "storedAt" and one "key|KIND" marker for each replayed source
 * and kind. The expected order is storePending, then applyPending whenever a source's catalogue is
 * available, until the file is deleted because it is fully replayed or too old; oublierPending
 * discards it at any time.
 */
package com.quavolix.app.backup

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.AtomicFile
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.data.RegleLotsCourts
import com.quavolix.app.data.TransactionMesuree
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.film.FilmSynchronizer
import com.quavolix.app.maintenance.DetailCheckStore
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.series.SeriesSynchronizer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Archive des fiches : détails TMDB, acteurs et drapeaux de vérification, au format
 * JSONL compressé (une ligne d'en-tête, puis une fiche par ligne). Une archive peut être
 * gardée en attente sur le disque, puis réinjectée pour les titres présents dans le
 * catalogue.
 */
object SheetsArchive {
    private const val PREFS = "quavolix_pending_sheets"
    private const val PENDING = "pending_sheets.gz"
    /**
     * 60 days in milliseconds: 60 × 24 × 3,600,000 = 5,184,000,000.
     */
    private const val PENDING_MAX_AGE_MS = 60L * 24 * 3_600_000
    private const val CHUNK = 400

    /**
     * table is the catalogue table queried for the kind, and flagKind is the value stored in
     * media_metadata_flags.media_kind. The order of fields fixes the export cursor columns 7+i and
     * the keys of the "d" object.
     */
    enum class Kind(val table: String, val flagKind: String, val fields: List<String>) {
        MOVIE("movies", "MOVIE", listOf("overview", "genre", "rating",
            "release_date", "duration", "country", "director", "image_url", "backdrop_url", "cast_names", "year")),
        SERIES("series", "SERIES", listOf("overview", "genre", "rating",
            "image_url", "backdrop_url", "cast_names", "year"))
    }

    /**
     * count is the number of sheet lines written, without the header; truncated is set when the
     * size check stopped the export early.
     */
    data class Exported(val bytes: ByteArray, val count: Int, val truncated: Boolean = false)

    /**
     * Nombre de fiches d'une archive gzippée (lignes hors en-tête). Un fichier illisible
     * donne 0.
     */
    fun count(stream: InputStream): Int = try {
        /**
         * The count includes the header line, so one is subtracted: a header plus 3 sheets gives 4
         * lines and a result of 3. maxOf keeps an empty stream at 0 rather than -1.
         */
        GZIPInputStream(stream).bufferedReader().useLines { seq ->
            maxOf(seq.count() - 1, 0)
        }
    } catch (e: Throwable) {
        // Any failure, such as a stream that is not gzip, is logged and reported as zero sheets.
        Erreurs.noter("sauvegarde", "compter les fiches d'une archive", e)
        0
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasPending(context: Context): Boolean =
        File(context.applicationContext.filesDir, PENDING).isFile

    fun storePending(context: Context, bytes: ByteArray) {
        val file = File(context.applicationContext.filesDir, PENDING)
        // AtomicFile writes beside the target and only replaces it on finishWrite, so a failed
        // write leaves any previous pending archive intact before the exception is rethrown.
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try { stream.write(bytes); atomic.finishWrite(stream) }
        catch (e: Exception) { atomic.failWrite(stream); throw e }
        // Runs only after a successful write. clear() wipes every "key|KIND" marker so the new
        // archive is replayed for every source, and storedAt starts the age window.
        prefs(context).edit().clear().putLong("storedAt", System.currentTimeMillis()).apply()
    }

    fun oublierPending(context: Context) {
        File(context.applicationContext.filesDir, PENDING).delete()
        prefs(context).edit().clear().apply()
    }

    /**
     * Returns the number of sheets applied. seDesinscrire is polled before each line; when it
     * returns true, the method returns 0 with nothing committed and no marker written.
     */
    fun applyPending(context: Context, profile: ConnectionProfile, seDesinscrire: () -> Boolean): Int {
        val file = File(context.applicationContext.filesDir, PENDING)
        if (!file.isFile) return 0
        val prefs = prefs(context)
        // Une archive gardée plus de PENDING_MAX_AGE_MS est abandonnée.
        if (System.currentTimeMillis() - prefs.getLong(
                "storedAt", System.currentTimeMillis()) > PENDING_MAX_AGE_MS) {
            file.delete(); prefs.edit().clear().apply()
            return 0
        }
        val key = FilmRepository.providerKeyOf(profile)
        val db = AppDatabase.getInstance(context.applicationContext)
        // Sortes de fiches pas encore réinjectées pour cette source et dont le catalogue a des titres.
        val pending = Kind.values().filter {
            !prefs.getBoolean("$key|${it.name}", false) &&
                db.readableDatabase.rawQuery("SELECT 1 FROM ${it.table} WHERE provider_key=? LIMIT 1",
                    arrayOf(key)).use { c -> c.moveToFirst() }
        }.toSet()
        if (pending.isEmpty()) return 0
        val writable = db.writableDatabase
        // The flags table must exist before the INSERT OR REPLACE done in apply.
        DetailCheckStore.ensureTables(writable)
        val films = FilmSynchronizer(context.applicationContext)
        val series = SeriesSynchronizer(context.applicationContext)
        // seen collects every provider key in the archive, including those of other sources, to
        // decide afterwards whether the file must be kept.
        val seen = HashSet<String>()
        var inserted = 0
        file.inputStream().use { input ->
        GZIPInputStream(input).bufferedReader().useLines { lines ->
            val measured = TransactionMesuree(
                writable, "Restauration : fiches", AppDatabase.journalOuvert(),
                RegleLotsCourts(CHUNK, Long.MAX_VALUE))
            // terminer runs in the finally block in every case, and the transaction is marked
            // successful only after the last line has been read.
            measured.ouvrir()
            try
            {
            for (line in lines) {
                // Abandon : la transaction n'est pas validée et rien n'est marqué.
                if (seDesinscrire()) return 0
                // Une ligne illisible est sautée.
                val json = try { JSONObject(line) } catch (_: Throwable) { null } ?: continue
                // Lines without "p" are dropped here before being recorded in seen, including the
                // header, which only carries quavoLixSheets and createdAt.
                val providerKey = json.optString("p").takeIf { it.isNotEmpty() } ?: continue
                seen.add(providerKey)
                // An unknown kind name skips the line, but its provider key has already been added
                // to seen.
                val kind = try { Kind.valueOf(json.optString("k")) }
                           catch (_: Throwable) { continue }
                if (providerKey != key || kind !in pending) continue
                val externalId = json.optString("id")
                // A sheet whose title is not in the catalogue is skipped, and it is not retried
                // for this key and kind because the kind is marked below.
                if (externalId.isEmpty() || !exists(writable, kind, key, externalId)) continue
                apply(writable, profile, films, series, kind, key, externalId, json)
                measured.ligneEcrite()
                inserted++
            }
            writable.setTransactionSuccessful()
            } finally { measured.terminer() }
        }
        }
        // Markers are written only when the loop ends normally; an abort has already returned.
        val edit = prefs.edit()
        for (kind in pending) edit.putBoolean("$key|${kind.name}", true)
        edit.apply()
        // L'archive est gardée tant qu'une source ou une sorte de fiche qu'elle contient
        // n'a pas été réinjectée.
        val restantes = seen.any { providerKey ->
            Kind.values().any {
                !prefs.getBoolean("$providerKey|${it.name}", false) && (providerKey != key || it !in pending)
            }
        }
        // When nothing remains, including when no line had a provider key, both the file and every
        // marker are removed.
        if (!restantes) { file.delete(); prefs.edit().clear().apply() }
        return inserted
    }

    private fun stringOrNull(cursor: Cursor, index: Int): String? =
        if (cursor.isNull(index)) null else cursor.getString(index)

    private fun longOrNull(cursor: Cursor, index: Int): Long? =
        if (cursor.isNull(index)) null else cursor.getLong(index)

    private fun optNonBlank(json: JSONObject, key: String): String? =
        json.optString(key).takeIf { json.has(key) && it.isNotBlank() }

    /** Acteurs d'une fiche : paires [nom, image] dans l'ordre du générique. */
    private fun actors(db: SQLiteDatabase, key: String, kind: Kind, id: String): JSONArray {
        val out = JSONArray()
        db.rawQuery(
            """SELECT a.name, a.image_url FROM media_actors ma JOIN actors a ON a.id=ma.actor_id
               WHERE ma.provider_key=? AND ma.media_kind=? AND ma.media_id=? ORDER BY ma.actor_order""",
            arrayOf(key, kind.name, id)
        ).use { c -> while (c.moveToNext()) out.put(JSONArray().put(c.getString(0)).put(c.getString(1))) }
        return out
    }

    /**
     * Rejoue une fiche exportée : les détails TMDB ne sont appliqués que pour une fiche
     * trouvée sur TMDB, puis les drapeaux de vérification sont écrits tels quels.
     */
    private fun apply(db: SQLiteDatabase, profile: ConnectionProfile, films: FilmSynchronizer,
                      series: SeriesSynchronizer, kind: Kind, key: String, externalId: String, json: JSONObject) {
        val flags = json.optJSONObject("flags") ?: JSONObject()
        val detail = json.optJSONObject("d")
        // Details are replayed only when a "d" object exists and tmdb_status is "FOUND"; otherwise
        // only the flags row is written.
        if (detail != null && flags.optString("tmdb_status") == "FOUND") {
            val actorsLocal = json.optJSONArray("a")
            // Seuls les acteurs nommés avec une image en http(s) sont repris.
            val actors = ArrayList<TmdbClient.CastMember>()
            for (i in 0 until (actorsLocal?.length() ?: 0)) {
                val entry = actorsLocal?.optJSONArray(i) ?: continue
                val name = entry.optString(0)
                val image = entry.optString(1)
                // An entry is dropped if its name is blank or its image does not start with
                // "http".
                if (name.isBlank() || !image.startsWith("http")) continue
                actors += TmdbClient.CastMember(name, image)
            }
            // An absent tmdb_id is passed to Details as 0.
            val sqliteFlags = flags.optLong("tmdb_id", 0L)
            val movie = TmdbClient.Details(
                sqliteFlags,
                optNonBlank(detail, "overview"), optNonBlank(detail, "genre"),
                optNonBlank(detail, "rating"), optNonBlank(detail, "year"),
                optNonBlank(detail, "release_date"), optNonBlank(detail, "duration"),
                optNonBlank(detail, "country"), optNonBlank(detail, "director"),
                optNonBlank(detail, "image_url"), optNonBlank(detail, "backdrop_url"),
                actors,
                optNonBlank(detail, "cast_names")?.split('|')?.map(String::trim)
                    ?.filter(String::isNotEmpty) ?: emptyList())
            if (kind == Kind.MOVIE) films.applyTmdb(profile, externalId, movie)
            else series.applyTmdb(profile, externalId, movie)
        }
        // The whole flags row is replaced: a key absent from the JSON becomes a NULL column and
        // does not keep the stored value.
        db.execSQL(
            """INSERT OR REPLACE INTO media_metadata_flags
               (provider_key, media_kind, media_id, tmdb_id, tmdb_status, tmdb_checked_at, wikidata_checked_at, wiki_overview)
               VALUES (?,?,?,?,?,?,?,?)""",
            arrayOf(key, kind.flagKind, externalId,
                if (flags.has("tmdb_id")) flags.optLong("tmdb_id") else null,
                if (flags.has("tmdb_status")) flags.optString("tmdb_status") else null,
                if (flags.has("tmdb_checked_at")) flags.optLong("tmdb_checked_at") else null,
                if (flags.has("wikidata_checked_at")) flags.optLong("wikidata_checked_at") else null,
                if (flags.has("wiki_overview")) flags.optString("wiki_overview") else null))
    }

    private fun exists(db: SQLiteDatabase, kind: Kind, key: String, externalId: String): Boolean =
        db.rawQuery("SELECT 1 FROM ${kind.table} WHERE provider_key=? AND external_id=? LIMIT 1",
            arrayOf(key, externalId)).use { it.moveToFirst() }

    /**
     * Exporte les fiches vérifiées en JSONL compressé ; la première ligne est l'en-tête
     * de l'archive. Null s'il n'y a aucune fiche.
     */
    fun export(context: Context): Exported? {
        val db = AppDatabase.getInstance(context.applicationContext).readableDatabase
        // The flags table is created through the writable handle before the read-only queries join
        // on it.
        DetailCheckStore.ensureTables(AppDatabase.getInstance(context.applicationContext).writableDatabase)
        val bytes = ByteArrayOutputStream()
        var inserted = 0; var truncated = false
        GZIPOutputStream(bytes).bufferedWriter().use { out ->
            out.write(JSONObject().put("quavoLixSheets", 1).put("createdAt", System.currentTimeMillis()).toString())
            out.write("\n")
            for (kind in Kind.values()) {
                // Once the archive is full, the remaining kinds are skipped as well.
                if (truncated) break
                // Columns 0 to 6 are the flags, then kind.fields from column 7. Only flags rows
                // with a TMDB status or a Wikidata check whose title still exists in the catalogue
                // table are exported.
                val sql = """SELECT f.provider_key, f.media_id, f.tmdb_id, f.tmdb_status, f.tmdb_checked_at, f.wikidata_checked_at,
                       f.wiki_overview, ${kind.fields.joinToString(",") { "m.$it" }}
                       FROM media_metadata_flags f JOIN ${kind.table} m
                         ON m.provider_key=f.provider_key AND m.external_id=f.media_id
                       WHERE f.media_kind=? AND (f.tmdb_status IS NOT NULL OR f.wikidata_checked_at IS NOT NULL)""".trimIndent()
                db.rawQuery(sql, arrayOf(kind.flagKind)).use { cursor ->
                    while (cursor.moveToNext()) {
                        // Archive pleine : les fiches restantes ne sont pas écrites et l'export est marqué tronqué.
                        if (BackupChecks.sheetsFull(bytes.size().toLong())) { truncated = true; break }
                        val key = cursor.getString(0)
                        val externalId = cursor.getString(1)
                        val flags = JSONObject()
                            .putOpt("tmdb_id", longOrNull(cursor, 2))
                            .putOpt("tmdb_status", stringOrNull(cursor, 3))
                            .putOpt("tmdb_checked_at", longOrNull(cursor, 4))
                            .putOpt("wikidata_checked_at", longOrNull(cursor, 5))
                            .putOpt("wiki_overview", stringOrNull(cursor, 6))
                        val json = JSONObject().put("k", kind.name).put("p", key).put("id", externalId).put("flags", flags)
                        val detail = JSONObject()
                        // NULL columns are left out of "d", and an empty "d" is not written at
                        // all.
                        kind.fields.forEachIndexed { i, field -> stringOrNull(cursor, 7 + i)?.let { detail.put(field, it) } }
                        if (detail.length() > 0) json.put("d", detail)
                        val actors = actors(db, key, kind, externalId)
                        if (actors.length() > 0) json.put("a", actors)
                        out.write(json.toString())
                        out.write("\n")
                        inserted++
                    }
                }
            }
        }
        // With no rows written, the result is null, even when the export stopped as truncated.
        return if (inserted > 0) Exported(bytes.toByteArray(), inserted, truncated) else null
    }
}
