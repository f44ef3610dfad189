/*
 * Reads an XMLTV guide as a stream of pull-parser events. Each <channel> goes to onChannel, and
 * each <programme> becomes a stored programme sent to flush in batches, with optional title
 * callbacks through onProgramme. stream owns all per-call state: the parser, the pending batch,
 * the date formats and an LRU cache of parsed dates, so separate calls share none of it.
 * sauterProgramme and parseDate are helpers called from inside its loop. When counters are given,
 * they record every programme under the first reason it was dropped. normalizeKey stands apart and
 * builds matching keys from channel names.
 */
package com.quavolix.app.epgcore.internal

import android.util.Xml
import com.quavolix.app.tonight.TvGenres
import java.io.InputStream
import java.text.DateFormat
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

/**
 * Parser XMLTV en streaming, base sur XmlPullParser.
 */
object EpgXmlParser {

    /**
     * Tallies filled by stream. Every programme increments programmes, and a dropped one also
     * increments exactly one of chaineNonReliee, dateIllisible or horsFenetre. So programmes minus
     * those three equals the value stream returns for that call.
     */
    class Compteurs {
        var programmes = 0
        var logosIgnores = 0

        /** Programmes dont la chaine XMLTV n'est reliee a aucune chaine connue. */
        var chaineNonReliee = 0

        /** Programmes dont les dates XMLTV ne sont pas lisibles. */
        var dateIllisible = 0

        /** Programmes valides mais hors de la fenetre demandee. */
        var horsFenetre = 0
    }

    /** Consomme un programme deja ouvert jusqu'a sa balise fermante. */
    private fun sauterProgramme(parser: XmlPullParser, isCancelled: () -> Boolean) {
        // The closing tag is matched at this same depth, so a nested element also named programme
        // cannot end the skip early.
        val origine = parser.depth
        while (true) {
            val type = parser.next()
            if (type == XmlPullParser.END_DOCUMENT) break
            if (isCancelled()) throw InterruptedException("EPG cancelled")
            if (type == XmlPullParser.END_TAG && parser.name == "programme" &&
                parser.depth == origine
            ) return
        }
        error("Guide XML incomplet")
    }

    /**
     * Parse [stream] : [onChannel] recoit (id xmltv, noms, logo) de chaque chaine,
     * [isKnown] indique si un id est relie, [flush] recoit les lots de programmes
     * relies et dans la fenetre, [onProgramme] recoit (id xmltv, debut, fin, titre)
     * des programmes dates. Retourne le nombre de programmes transmis a [flush].
     */
    fun stream(
        stream: InputStream,
        windowStart: Long,
        windowEnd: Long,
        isCancelled: () -> Boolean,
        onChannel: (String, List<String>, String?) -> Unit,
        isKnown: (String) -> Boolean,
        flush: (List<EpgStore.StoredProgram>) -> Unit,
        batchSize: Int = 250,
        counters: Compteurs? = null,
        onProgramme: ((String, Long, Long, String) -> Unit)? = null,
        datesValid: (Long, Long) -> Boolean = { _, _ -> true },
        requireTv: Boolean = false,
        parserFactory: () -> XmlPullParser = { Xml.newPullParser() },
        logoBase: String? = null,
    ): Int {
        // The parser comes from parserFactory so a caller can supply its own XmlPullParser. A null
        // encoding leaves detection to the parser.
        val parser = parserFactory()
        parser.setInput(stream, null)
        // Both the initial capacity and the flush threshold use batchSize clamped to 50..500. A
        // batchSize of 1000 flushes every 500 programmes; one of 10 flushes every 50.
        val lot = ArrayList<EpgStore.StoredProgram>(batchSize.coerceIn(50, 500))
        // SimpleDateFormat n'est pas thread-safe : instances propres a cet appel.
        val formatGmt = arrayOf("yyyyMMddHHmmss Z", "yyyyMMddHHmm Z", "yyyyMMddHHmmss", "yyyyMMddHHmm")
            .map { pattern -> SimpleDateFormat(pattern, Locale.US).apply { isLenient = false } }
        // Cache LRU des dates deja lues, borne a 2048 entrees.
        val cacheDates = object : LinkedHashMap<String, Long>(2048, 0.75f, true) {
            // With access order on, each lookup refreshes its entry, and the eldest is dropped as
            // soon as a 2049th key arrives. The cache therefore never holds more than 2048 dates.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?) =
                size > 2048
        }
        var total = 0
        // Set when the closing </tv> is seen; it is only checked when requireTv is true.
        var tvVu = false
        var type = parser.eventType
        while (type != XmlPullParser.END_DOCUMENT) {
            if (isCancelled()) throw InterruptedException("EPG cancelled")
            if (type == XmlPullParser.START_TAG && parser.name == "channel") {
                // A channel without an id is still read to its end so the parser stays in step,
                // but onChannel is not called for it.
                val id = parser.getAttributeValue(null, "id").orEmpty()
                // Repeated display names are dropped while document order is kept; names are
                // trimmed and blank ones ignored.
                val display = LinkedHashSet<String>()
                var logo: String? = null
                val profondeur = parser.depth
                while (true) {
                    type = parser.next()
                    if (type == XmlPullParser.END_DOCUMENT) {
                        error("Guide XML incomplet"); return 0
                    }
                    if (isCancelled()) throw InterruptedException("EPG cancelled")
                    if (type == XmlPullParser.START_TAG && parser.name == "display-name") {
                        parser.nextText().trim().takeIf { it.isNotBlank() }?.let {
                            display.add(it)
                        }
                    } else if (type == XmlPullParser.START_TAG && parser.name == "icon") {
                        // Icons are tried in order until AdresseLogo.propre accepts one. Each
                        // rejected non-blank src adds one to logosIgnores.
                        if (logo == null) {
                            val brut = parser.getAttributeValue(null, "src")
                            // Un logo non vide mais refuse est seulement compte.
                            logo = AdresseLogo.propre(brut, logoBase)
                            if (logo == null && !brut.isNullOrBlank()) {
                                counters?.apply { logosIgnores++ }
                            }
                        }
                    } else if (type == XmlPullParser.END_TAG && parser.name == "channel" &&
                        parser.depth == profondeur
                    ) break
                }
                if (id.isNotBlank()) onChannel(id, display.toList(), logo)
            } else if (type == XmlPullParser.START_TAG && parser.name == "programme") {
                val channel = parser.getAttributeValue(null, "channel").orEmpty()
                // A blank id always makes connue false, and isKnown is never asked about a blank
                // id.
                val connue = channel.isNotBlank() && isKnown(channel)
                // Un programme non relie n'est lu que s'il peut fournir un titre a onProgramme.
                if (!connue && (onProgramme == null || channel.isBlank())) {
                    counters?.apply {
                        programmes++
                        chaineNonReliee++
                    }
                    // After the skip, the current event is the closing </programme>, so next()
                    // moves past it before the loop looks at the event again.
                    sauterProgramme(parser, isCancelled)
                    type = parser.next()
                    continue
                }
                // Both dates are parsed before the datesValid check because that check needs them.
                // An absent or unreadable date gives 0.
                val debut = parseDate(cacheDates, formatGmt, parser.getAttributeValue(null, "start"))
                val fin = parseDate(cacheDates, formatGmt, parser.getAttributeValue(null, "stop"))
                // An unlinked programme that is read only for onProgramme is skipped when
                // datesValid rejects its dates. Linked programmes never go through datesValid.
                if (!connue && !datesValid(debut, fin)) {
                    counters?.apply {
                        programmes++
                        chaineNonReliee++
                    }
                    sauterProgramme(parser, isCancelled)
                    type = parser.next()
                    continue
                }
                val dateAnnoncee = debut > 0L && fin > debut
                // Both bounds are strict. A programme ending exactly at windowStart, or starting
                // exactly at windowEnd, is outside the window.
                val dansFenetre = fin > windowStart && debut < windowEnd
                val aDate = connue && dateAnnoncee && dansFenetre
                // The order of these tests picks the reason. An unlinked programme with unreadable
                // dates counts only as chaineNonReliee.
                if (counters != null) {
                    counters.programmes++
                    if (!connue) counters.chaineNonReliee++
                    else if (!dateAnnoncee) counters.dateIllisible++
                    else if (!dansFenetre) counters.horsFenetre++
                }
                // Titles are also collected for unlinked programmes and for linked ones outside
                // the window, as long as the channel is non-blank and the dates are readable and
                // ordered.
                val veutTitre = onProgramme != null && channel.isNotBlank() && dateAnnoncee
                val saveTitre = aDate || veutTitre
                var title = "Programme"
                var description = ""
                var iconeRaw = ""
                var categories: MutableList<String>? = null
                val profondeur = parser.depth
                while (true) {
                    type = parser.next()
                    if (type == XmlPullParser.END_DOCUMENT) {
                        error("Guide XML incomplet"); return 0
                    }
                    if (isCancelled()) throw InterruptedException("EPG cancelled")
                    if (type == XmlPullParser.START_TAG && parser.name == "title") {
                        val texte = parser.nextText()
                        if (saveTitre) {
                            // nextText runs even when the title is not kept, so the parser moves
                            // past the element. A blank title falls back to "Programme".
                            title = texte.trim().ifBlank { "Programme" }
                        }
                    } else if (type == XmlPullParser.START_TAG && parser.name == "desc") {
                        // La description n'est gardee que pour un programme transmis a flush.
                        val texte = parser.nextText()
                        if (aDate) description = texte.trim()
                    } else if (type == XmlPullParser.START_TAG && parser.name == "category") {
                        val cat = parser.nextText().trim()
                        // Trois categories au plus, sauf les genres adultes toujours gardes.
                        if (aDate && cat.isNotEmpty()) {
                            // The list is created on the first kept category. Once three are held,
                            // only adult genres are added, so it can grow past three. '|' is
                            // replaced because it separates categories in the stored string.
                            val current = categories ?: mutableListOf<String>().also { categories = it }
                            if (current.size < 3 || TvGenres.INSTANCE.isAdult(cat)) {
                                current.add(cat.replace('|', '/'))
                            }
                        }
                    } else if (type == XmlPullParser.START_TAG && parser.name == "icon" &&
                        parser.depth == profondeur + 1
                    ) {
                        // Seul un <icon> enfant direct du programme est son image.
                        if (aDate && iconeRaw.isEmpty()) iconeRaw = ImageEmission.INSTANCE.garder(parser.getAttributeValue(null, "src")).orEmpty()
                    } else if (type == XmlPullParser.END_TAG && parser.name == "programme" &&
                        parser.depth == profondeur
                    ) {
                        // Called only at the closing tag because <title> may come after other
                        // children.
                        if (saveTitre && onProgramme != null) {
                            onProgramme(channel, debut, fin, title)
                        }
                        if (aDate) {
                            lot.add(
                                EpgStore.StoredProgram(
                                    channelId = channel,
                                    title = title,
                                    description = description,
                                    startMillis = debut,
                                    stopMillis = fin,
                                    genre = categories?.joinToString("|") ?: "",
                                    image = iconeRaw,
                                ),
                            )
                            total++
                            if (lot.size >= batchSize.coerceIn(50, 500)) {
                                flush(lot.toList())
                                lot.clear()
                            }
                        }
                        break
                    }
                }
            }
            // Runs for every outer-loop event, including the one that follows a skipped programme.
            if (type == XmlPullParser.END_TAG && parser.name == "tv") tvVu = true
            type = parser.next()
        }
        // The last partial batch is flushed before the requireTv check, so it is delivered even
        // when that check then fails.
        if (lot.isNotEmpty()) flush(lot.toList())
        if (requireTv && !tvVu) {
            error("Guide XML incomplet")
            return 0
        }
        return total
    }

    /** Date XMLTV en millisecondes, 0 si absente ou illisible ; les echecs sont aussi mis en cache. */
    private fun parseDate(
        cacheDates: LinkedHashMap<String, Long>,
        formatGmt: List<DateFormat>,
        raw: String?,
    ): Long {
        // The cache key is the trimmed string, so values that differ only by surrounding spaces
        // share one entry.
        val brut = raw?.trim().orEmpty()
        if (brut.isBlank()) return 0L
        cacheDates[brut]?.let { return it }
        // Format choisi selon la presence d'une zone et la precision (12 chiffres : sans secondes).
        val chiffres = brut.takeWhile { it.isDigit() }.length
        // Indexes follow the formatGmt order, and a space means a zone offset follows. Twelve
        // digits then a space picks 1; twelve digits alone picks 3; any other count picks 0 or 2,
        // depending on the space.
        val indexFormat = if (brut.contains(' ')) {
            if (chiffres == 12) 1 else 0
        } else {
            if (chiffres == 12) 3 else 2
        }
        // Parse exceptions and a null result both become 0. Formats without a zone read the time
        // in the default time zone of a new SimpleDateFormat.
        val time = runCatching {
            formatGmt[indexFormat].parse(brut)?.time ?: 0L
        }.getOrDefault(0L)
        // Failures are cached as 0 too, so a repeated bad value is not parsed again.
        cacheDates[brut] = time
        return time
    }

    /**
     * These patterns run in normalizeKey after lowercasing, which is why they list only lowercase
     * forms. Accent marks can only be removed because the NFD step first splits them from their
     * letters.
     */
    private val ACCENTS = Regex("\\p{M}+")
    private val QUALITES = Regex(
        "\\b(?:uhd|4k|2160p|fhd|full\\s*hd|1080p|hd|720p|sd)\\b",
    )
    private val TECHNIQUES = Regex("\\b(?:hevc|h265|h264|hdr10|hdr|backup|vip)\\b")
    /**
     * NON_ALNUM runs only after '+' has become " plus ", so the plus survives as a word. The final
     * mapping merges spellings such as "france info" and "bfmtv" onto one key.
     */
    private val NON_ALNUM = Regex("[^a-z0-9]+")
    private val ESPACES = Regex("\\s+")
    /**
     * Country words are removed only at the very start or end, after spaces are collapsed and
     * trimmed. Those two steps alone turn "fr tf1 fr" into "tf1".
     */
    private val PAYS_DEBUT = Regex("^(?:fr|fra|french|tnt|be|bel|belgique|belgium)\\s+")
    private val PAYS_FIN = Regex("\\s+(?:fr|fra|france|be|bel|belgique|belgium)$")

    /** Cle de rapprochement d'un nom de chaine : sans accents, qualite, mentions techniques ni pays. */
    fun normalizeKey(raw: String): String = Normalizer.normalize(
        raw.replace(NomsChaines.CROCHETS, " ").replace("+", " plus "), Normalizer.Form.NFD,
    )
        .replace(ACCENTS, "")
        .lowercase(Locale.FRENCH)
        .replace(QUALITES, " ")
        .replace(TECHNIQUES, " ")
        .replace(NON_ALNUM, " ")
        .replace(NomsChaines.MENTIONS, " ")
        .trim()
        .replace(ESPACES, " ")
        .replace(PAYS_DEBUT, "")
        .replace(PAYS_FIN, "")
        .trim()
        .let { when (it) {
            "france info" -> "franceinfo"
            "bfmtv" -> "bfm tv"
            else -> it
        } }
}
