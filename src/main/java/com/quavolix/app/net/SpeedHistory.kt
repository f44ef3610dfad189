/*
 * Keeps a daily history of network throughput in SharedPreferences as one JSON array [min, max,
 * sum, count] per "day|KIND" key. init must run first, because until the application context is
 * stored, record drops samples and days returns an empty list. record reads, aggregates, prunes
 * and writes under one lock. days rebuilds averaged Day values through parse, and format and
 * shortDate prepare them for display.
 */
package com.quavolix.app.net

import android.content.Context
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Historique quotidien des vitesses réseau mesurées (téléchargements de listes
 * et lecture de flux).
 *
 * Persistance : JSON par (jour, type) — [min, max, somme en kbit/s, n] ; STREAM
 * plafonné à une mesure / 30 s. Rétention : 30 jours glissants.
 */
object SpeedHistory {

    enum class Kind(private val fr: String) {
        LIST("Listes"),
        STREAM("Flux vidéo"),
        ;

        /** Libellé localisé. */
        val label: String get() = Tr.t(fr)
    }

    /** Mesures agrégées d'un jour pour un type donné (débits en kbit/s). */
    data class Day(
        val date: String,
        val kind: Kind,
        val minKbps: Long,
        val maxKbps: Long,
        val avgKbps: Long,
        val samples: Int,
    )

    private const val PREFS = "speed_history"
    private const val KEY = "days"
    private const val KEEP_DAYS = 30L
    private const val STREAM_SPACING_MS = 30_000L

    private val lock = Any()

    @Volatile private var appContext: Context? = null

    /**
     * Holds the last accepted sample time per Kind, indexed by ordinal. It starts at zero and
     * lives only in memory, so the first STREAM sample after a process start is always accepted.
     */
    private val lastSampleAt = LongArray(Kind.entries.size)

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** Ne retient que les téléchargements d'au moins 2 Mio. */
    fun recordDownload(octets: Long, dureeMs: Long) {
        if (octets >= 2_097_152L && dureeMs > 0) {
            // Bytes times 8 over milliseconds gives kbit/s, so 4 000 000 bytes in 2 000 ms gives
            // 16 000 kbit/s.
            record(Kind.LIST, octets * 8 / dureeMs) // bits par ms = kbit/s
        }
    }

    fun record(kind: Kind, kbps: Long, now: Long = System.currentTimeMillis()) {
        val ctx = appContext ?: return
        if (kbps <= 0) return
        synchronized(lock) {
            // STREAM : au plus une mesure par fenêtre de STREAM_SPACING_MS
            if (kind == Kind.STREAM && now - lastSampleAt[kind.ordinal] < STREAM_SPACING_MS) return
            // The timestamp is stored for LIST too, but only STREAM is throttled by it.
            lastSampleAt[kind.ordinal] = now
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val json = runCatching { JSONObject(prefs.getString(KEY, "{}")) }
                .getOrElse {
                    // Trace l'erreur avant de repartir à vide
                    Erreurs.noter("net", "lire l'historique des vitesses", it)
                    // An unreadable stored value is replaced by an empty object, and the write
                    // below then overwrites the old history with this sample alone.
                    JSONObject()
                }
            val updated = add(json, dayOf(now), kind, kbps)
            // Pruning only runs here, so old days disappear only when a new sample is recorded.
            prune(updated, now)
            prefs.edit().putString(KEY, updated.toString()).apply()
        }
    }

    /** Agrège une mesure dans l'entrée "jour|TYPE" : [min, max, somme, n]. */
    internal fun add(json: JSONObject, day: String, kind: Kind, v: Long): JSONObject {
        val k = "$day|${kind.name}"
        val old = json.optJSONArray(k)
        val min = old?.optLong(0, v) ?: v
        val max = old?.optLong(1, v) ?: v
        val sum = old?.optLong(2, 0L) ?: 0L
        val n = (old?.optInt(3, 0) ?: 0) + 1
        // For an existing [500, 900, 1400, 2] plus 300, the result is [300, 900, 1700, 3]. A
        // missing key starts from [v, v, v, 1].
        json.put(k, JSONArray().put(min.coerceAtMost(v)).put(max.coerceAtLeast(v)).put(sum + v).put(n))
        return json
    }

    /** Reconstruit les jours depuis les clés "jour|TYPE" ; les types inconnus
     *  sont sautés. */
    internal fun parse(json: JSONObject): List<Day> {
        val out = mutableListOf<Day>()
        for (k in json.keys()) {
            val date = k.substringBefore('|')
            val kind = runCatching { Kind.valueOf(k.substringAfter('|', k)) }.getOrNull() ?: continue
            val a = json.optJSONArray(k) ?: continue
            // The count is floored at 1 so a missing or zero count cannot divide by zero. The sum
            // becomes an integer average, so 1700 over 3 gives 566.
            val n = a.optInt(3, 0).coerceAtLeast(1)
            out.add(Day(date, kind, a.optLong(0), a.optLong(1), a.optLong(2) / n, n))
        }
        return out
    }

    /** Les [nb] derniers jours, du plus récent au plus ancien, puis par type. */
    fun days(nb: Int = 30): List<Day> {
        val ctx = appContext ?: return emptyList()
        val json = runCatching {
            JSONObject(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "{}"))
        }.getOrElse {
            Erreurs.noter("net", "lire l'historique des vitesses", it)
            JSONObject()
        }
        return parse(json)
            .sortedWith(compareByDescending<Day> { it.date }.thenBy { it.kind.ordinal })
            .take(nb * Kind.entries.size)
    }

    fun format(kbps: Long): String {
        // Values from 1 000 kbit/s are shown in Mbit/s with one decimal in the app locale, so 16
        // 000 gives 16.0 Mbit/s.
        if (kbps >= 1000L) {
            return String.format(Tr.locale(), "%.1f Mbit/s", kbps / 1000.0)
        }
        return "$kbps kbit/s"
    }

    /** "yyyy-MM-dd" → "dd/MM" ; toute autre forme est rendue telle quelle. */
    fun shortDate(date: String): String {
        val parts = date.split('-')
        if (parts.size == 3) {
            return "${parts[2]}/${parts[1]}"
        }
        return date
    }

    /**
     * SimpleDateFormat uses the default time zone, so days follow local time.
     */
    internal fun dayOf(now: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(now))

    private fun prune(json: JSONObject, now: Long) {
        // The cutoff is the date 30 days back. Plain string comparison orders these keys correctly
        // because yyyy-MM-dd is zero-padded.
        val keep = dayOf(now - KEEP_DAYS * 24 * 3600 * 1000)
        (json.keys().asSequence().filter { it.substringBefore('|') < keep }).toList()
            .forEach { json.remove(it) }
    }
}
