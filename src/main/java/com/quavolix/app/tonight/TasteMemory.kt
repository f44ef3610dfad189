/*
 * Remembers, per type, the programmes watched long enough and the searches typed, stored as JSON
 * lists in preferences obtained through Profils.prefs, newest first and capped at 200 and 50
 * entries. Reads return an empty list if the stored JSON can't be parsed. tickProgramme is driven
 * by periodic refreshes and keeps its session state in memory, so the same instance must receive
 * every tick. It records a programme through recordProgramme once the same channel, title and
 * start time have been seen for ten minutes.
 */
package com.quavolix.app.tonight

import android.content.Context
import android.content.SharedPreferences
import com.quavolix.app.profils.Profils
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mémoire des goûts pour **Ce soir** : les programmes regardés assez longtemps et les recherches
 * tapées, les plus récents en tête.
 */
internal class TasteMemory(context: Context) {

    /**
     * Stored under the short JSON keys ti, c, n, d, h, k and t.
     */
    data class Programme(
        val title: String,
        val channelId: String,
        val channelName: String,
        /** Calendar.DAY_OF_WEEK : dimanche vaut 1. */
        val weekday: Int,
        /** L'heure de début de l'émission. */
        val hour: Int,
        val count: Int,
        val lastAt: Long,
    )

    data class Search(val query: String, val count: Int, val lastAt: Long)

    private val prefs: SharedPreferences =
        Profils.prefs(context.applicationContext, PREFS)

    /** Les programmes mémorisés, du plus récent au plus ancien. */
    fun programmes(type: String): List<Programme> =
        runCatching {
            /**
             * Entries that aren't objects are skipped, a missing count defaults to 1, and blank
             * titles are dropped.
             */
            val tableau = JSONArray(prefs.getString("programmes_$type", "[]"))
            (0 until tableau.length()).mapNotNull { i ->
                val o = tableau.optJSONObject(i) ?: return@mapNotNull null
                Programme(
                    o.optString("ti"),
                    o.optString("c"),
                    o.optString("n"),
                    o.optInt("d"),
                    o.optInt("h"),
                    o.optInt("k", 1),
                    o.optLong("t"),
                )
            }.filter { it.title.isNotBlank() }
        }.getOrDefault(emptyList())

    /**
     * Met le programme en tête ; s'il était déjà connu sur la même chaîne, son compteur est repris et augmenté.
     */
    internal fun recordProgramme(type: String, p: Programme) {
        val liste = programmes(type).toMutableList()
        // The title is matched without regard to case, but the channel id must be equal, so the
        // same show on another channel is a separate entry.
        val i = liste.indexOfFirst { it.title.equals(p.title, ignoreCase = true) && it.channelId == p.channelId }
        // When found, the old entry is removed and its count plus one replaces p.count (3 becomes
        // 4); the other fields come from p.
        liste.add(0, if (i >= 0) p.copy(count = liste.removeAt(i).count + 1) else p)
        val tableau = JSONArray()
        // Only the 200 newest are written back, so the oldest fall off.
        liste.take(MAX_PROGRAMMES).forEach { programme ->
            tableau.put(
                JSONObject()
                    .put("ti", programme.title).put("c", programme.channelId)
                    .put("n", programme.channelName).put("d", programme.weekday)
                    .put("h", programme.hour).put("k", programme.count)
                    .put("t", programme.lastAt),
            )
        }
        prefs.edit().putString("programmes_$type", tableau.toString()).apply()
    }

    /**
     * Mémorise une recherche d'au moins trois caractères, en tête, en cumulant son compteur si elle était déjà connue.
     */
    fun recordSearch(type: String, query: String, now: Long = System.currentTimeMillis()) {
        // "  star   wars " becomes "star wars"; anything shorter than three characters is ignored.
        val q = query.trim().replace(Regex("\\s+"), " ")
        if (q.length < 3) return
        val liste = searches(type).toMutableList()
        val i = liste.indexOfFirst { it.query.equals(q, ignoreCase = true) }
        // A repeat of a known query, in any case, moves it to the top with its count raised by one
        // and keeps the new spelling.
        val count = if (i >= 0) liste.removeAt(i).count + 1 else 1
        liste.add(0, Search(q, count, now))
        val tableau = JSONArray()
        liste.take(MAX_SEARCHES).forEach { s ->
            tableau.put(JSONObject().put("q", s.query).put("c", s.count).put("t", s.lastAt))
        }
        prefs.edit().putString("searches_$type", tableau.toString()).apply()
    }

    /** Les recherches mémorisées, de la plus récente à la plus ancienne. */
    fun searches(type: String): List<Search> =
        runCatching {
            val tableau = JSONArray(prefs.getString("searches_$type", "[]"))
            (0 until tableau.length()).mapNotNull {
                val o = tableau.optJSONObject(it) ?: return@mapNotNull null
                Search(o.optString("q"), o.optInt("c", 1), o.optLong("t"))
            }.filter { it.query.isNotBlank() }
        }.getOrDefault(emptyList())

    /**
     * À appeler à chaque actualisation : une émission n'est enregistrée qu'une fois regardée
     * au moins MIN_WATCH_MS sans changer.
     */
    fun tickProgramme(
        type: String, channelId: String, channelName: String,
        titre: String?, debut: Long?, now: Long = System.currentTimeMillis(),
    ) {
        // Missing information ends the current session, so the next valid tick starts the timer
        // again.
        if (titre.isNullOrEmpty() || titre.isBlank() || debut == null) {
            seanceCourante = null
            return
        }
        // A new start time, such as the next airing of the same show, counts as a new session.
        val cible = "$channelId|$titre|$debut"
        if (cible != seanceCourante) {
            // The first tick of a session only starts the timer.
            seanceCourante = cible; debutSeance = now
            return
        }
        // Example: ticks at 20:00 and 20:09 record nothing, a tick at 20:10 records, and later
        // ticks are skipped because this session was already saved.
        if (cible == seanceEnregistree || now - debutSeance < MIN_WATCH_MS) return
        seanceEnregistree = cible
        // Weekday and hour come from the programme's start time in the default time zone, not from
        // now.
        val quand = Calendar.getInstance().apply { setTimeInMillis(debut) }
        recordProgramme(
            type, Programme(
                titre.trim(), channelId, channelName,
                quand.get(Calendar.DAY_OF_WEEK), quand.get(Calendar.HOUR_OF_DAY), 1, now,
            ),
        )
    }

    private var seanceCourante: String? = null
    /**
     * Not cleared when a session ends, so coming back to the same channel, title and start time
     * right after recording doesn't record again.
     */
    private var seanceEnregistree: String? = null
    private var debutSeance = 0L

    companion object {
        const val PREFS = "quavolix_tonight"
        private const val MAX_PROGRAMMES = 200
        private const val MAX_SEARCHES = 50
        /**
         * Ten minutes, that is 600,000 ms.
         */
        const val MIN_WATCH_MS = 10 * 60 * 1000L
    }
}
