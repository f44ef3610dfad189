/*
 * Ranks tonight's programmes by the user's tastes. buildTaste folds what TasteMemory remembers into
 * weights: each watched programme adds to its title, its channel and its start hour, more when it
 * was watched often and recently, and each search adds to its words. tvTonight scores the evening
 * entries of TonightGuide with those weights, keeps a few per channel and per genre, and lists
 * them by start time; pickOfTheDay is the best scored one.
 */
package com.quavolix.app.tonight

import android.content.Context
import java.util.Calendar
import java.util.Locale

class TonightEngine(context: Context, private val type: String) {
    private val memory = TasteMemory(context)

    /** Les poids des goûts : titres, chaînes, heures de début et mots cherchés. */
    class Taste(
        val titles: Map<String, Double>,
        val channels: Map<String, Double>,
        val hours: Map<Int, Double>,
        val words: Map<String, Double>,
    ) {
        val empty: Boolean get() = titles.isEmpty() && words.isEmpty()
    }

    /** Une émission du soir retenue. */
    data class TvPick(
        val entry: TonightGuide.Entry,
        val startMs: Long,
        val reason: String,
    )

    data class Scored(val pick: TvPick, val score: Double)

    /** Le choix du soir : les émissions retenues par heure, et la meilleure. */
    data class Result(val picks: List<TvPick>, val pickOfTheDay: TvPick?, val fromTaste: Boolean)

    fun buildTaste(now: Long = System.currentTimeMillis()): Taste {
        val titles = HashMap<String, Double>()
        val channels = HashMap<String, Double>()
        val hours = HashMap<Int, Double>()
        val words = HashMap<String, Double>()
        // Un programme regardé souvent et récemment pèse plus ; le poids diminue de moitié tous
        // les 30 jours.
        fun absorb(p: TasteMemory.Programme) {
            val w = p.count * decay(now - p.lastAt)
            titles.merge(normalize(p.title), w, Double::plus)
            channels.merge(p.channelId, w, Double::plus)
            hours.merge(p.hour, w, Double::plus)
        }
        memory.programmes(type).forEach { absorb(it) }
        memory.searches(type).forEach { s ->
            val w = s.count * decay(now - s.lastAt)
            wordsOf(s.query).forEach { words.merge(it, w, Double::plus) }
        }
        return Taste(titles, channels, hours, words)
    }

    fun tvTonight(entries: List<TonightGuide.Entry>, taste: Taste): List<Scored> {
        val scored = entries.map { e ->
            val title = normalize(e.title)
            val hour = Calendar.getInstance().apply { timeInMillis = e.startMs }.get(Calendar.HOUR_OF_DAY)
            val byTitle = 3.0 * (taste.titles[title] ?: 0.0)
            val byWords = wordsOf(e.title).sumOf { taste.words[it] ?: 0.0 }
            val byChannel = taste.channels[e.channelId] ?: 0.0
            val byHour = 0.5 * (taste.hours[hour] ?: 0.0)
            val reason = when {
                byTitle > 0.0 -> "titre"
                byWords > 0.0 -> "recherche"
                byChannel > 0.0 -> "chaine"
                else -> "genre"
            }
            Scored(TvPick(e, e.startMs, reason), byTitle + byWords + byChannel + byHour)
        }
        // Au plus deux émissions par chaîne et quatre par genre, les mieux notées d'abord.
        val perChannel = HashMap<String, Int>()
        val perGenre = HashMap<Genre, Int>()
        val kept = scored.sortedByDescending { it.score }.filter { s ->
            val c = perChannel[s.pick.entry.channelId] ?: 0
            val g = perGenre[s.pick.entry.genre] ?: 0
            if (c >= MAX_PER_CHANNEL || g >= MAX_PER_GENRE) return@filter false
            perChannel[s.pick.entry.channelId] = c + 1
            perGenre[s.pick.entry.genre] = g + 1
            true
        }
        return kept.sortedBy { it.pick.startMs }
    }

    fun pickOfTheDay(scored: List<Scored>): TvPick? =
        scored.filter { it.score > 0.0 }.sortedByDescending { it.score }.firstOrNull()?.pick

    fun compute(guide: TonightGuide.Result, now: Long = System.currentTimeMillis()): Result {
        val taste = buildTaste(now)
        val scored = tvTonight(guide.entries, taste)
        return Result(scored.map { it.pick }, pickOfTheDay(scored), !taste.empty)
    }

    companion object {
        private const val MAX_PER_CHANNEL = 2
        private const val MAX_PER_GENRE = 4
        private const val HALF_LIFE_MS = 30L * 24 * 60 * 60 * 1000

        private fun decay(ageMs: Long): Double = Math.pow(0.5, ageMs.coerceAtLeast(0L).toDouble() / HALF_LIFE_MS)

        private fun normalize(text: String): String =
            text.lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

        /** Les mots de trois lettres ou plus. */
        private fun wordsOf(text: String): List<String> =
            normalize(text).split(' ').filter { it.length >= 3 }
    }
}
