/*
 * Parses SRT text into cues sorted by start time and finds the cue that covers a playback
 * position. parseSrt removes the BOM and normalises line endings, then treats each line containing
 * "-->" as a timing line. The non-blank lines after it become the cue text, with HTML and ASS tags
 * stripped and entities decoded. A cue is kept only if both times parse, end is after start and
 * text remains. at() depends on that sort order: it runs a binary search, then scans backward for
 * a longer cue that began earlier.
 */
package com.quavolix.app.opensubtitles

/**
 * Sous-titres lus depuis un texte SRT, triés par début.
 */
class SubtitleCues(val cues: List<Cue>) {
    /**
     * startMs is inclusive and endMs exclusive, as the comparisons in at() show.
     */
    data class Cue(val startMs: Long, val endMs: Long, val text: String)

    val isEmpty: Boolean get() = cues.isEmpty()

    /** Cue à afficher à cette position (décalage déjà appliqué par l'appelant). */
    fun at(positionMs: Long): Cue? {
        // cues triées par début : recherche binaire de la cue qui contient la position.
        var lo = 0
        /**
         * An empty list gives hi = -1, so both loops are skipped and at() returns null.
         */
        var hi = cues.size - 1
        while (lo <= hi) {
            // An unsigned shift keeps the midpoint correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val cue = cues[mid]
            when {
                positionMs < cue.startMs -> hi = mid - 1
                // Example: with A 0–10000, B 2000–3000 and C 4000–4500 at 5000, the search passes
                // B and C and ends with hi = 2. The scan below skips C and B and returns A.
                positionMs >= cue.endMs -> lo = mid + 1
                else -> return cue
            }
        }
        // hi est la dernière cue commencée ; une cue plus longue commencée avant peut encore couvrir
        // la position.
        for (i in hi downTo 0) if (positionMs < cues[i].endMs) return cues[i]
        /**
         * Reached when no cue covers the position, including positions before the first cue.
         */
        return null
    }

    companion object {
        fun parseSrt(body: String): SubtitleCues {
            // Normalising CRLF and lone CR lets a single split on '\n' handle any line-ending
            // style.
            val lines = body.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n').split('\n')
            val cues = ArrayList<Cue>()
            var i = 0
            while (i < lines.size) {
                val timing = lines[i].indexOf("-->")
                // Cue numbers and stray lines have no arrow and are skipped.
                if (timing < 0) { i++; continue }
                val start = parseTime(lines[i].substring(0, timing))
                // Any settings after the end time are ignored, because parseTime keeps only the
                // first token.
                val end = parseTime(lines[i].substring(timing + 3))
                i++
                val text = StringBuilder()
                while (i < lines.size && lines[i].isNotBlank()) {
                    val clean = cleanLine(lines[i])
                    // Lines made up only of tags become empty and are dropped.
                    if (clean.isNotEmpty()) {
                        if (text.isNotEmpty()) text.append('\n')
                        text.append(clean)
                    }
                    i++
                }
                // An invalid cue has already had its lines consumed, so parsing carries on after
                // it.
                if (start != null && end != null && end > start && text.isNotEmpty()) {
                    cues.add(Cue(start, end, decodeEntities(text.toString())))
                }
            }
            return SubtitleCues(cues.sortedBy { it.startMs })
        }

        /** Temps « heures, minutes, secondes[, millièmes] » → millisecondes, null si illisible. */
        private fun parseTime(raw: String): Long? {
            // Taking the first space-separated token ignores padding and trailing settings.
            val token = raw.trim().split(' ').firstOrNull { it.isNotEmpty() } ?: return null
            val text = token.replace(',', '.')
            val segments = text.split(':')
            if (segments.size != 3) return null
            val h = segments[0].toLongOrNull() ?: return null
            val m = segments[1].toLongOrNull() ?: return null
            val sec = segments[2].split('.')
            val s = sec[0].toLongOrNull() ?: return null
            val ms = if (sec.size > 1)
                // The fraction is padded or cut to three digits: "5" becomes 500 and "1234"
                // becomes 123. For example, "01:02:03,5" gives ((1*60+2)*60+3)*1000+500 = 3723500.
                sec[1].padEnd(3, '0').substring(0, 3).toLongOrNull() ?: return null
            else 0L
            return ((h * 60 + m) * 60 + s) * 1000 + ms
        }

        /** Retire les balises HTML (<...>) et ASS ({\...}), puis les espaces de bord. */
        private fun cleanLine(line: String): String {
            val out = StringBuilder(line.length)
            var i = 0
            while (i < line.length) {
                when {
                    line[i] == '<' -> {
                        val end = line.indexOf('>', i)
                        // A '<' with no closing '>' is kept as literal text.
                        if (end > i) { i = end + 1; continue }
                    }
                    // A '{' that is not followed by a backslash is ordinary text.
                    line[i] == '{' && i + 1 < line.length && line[i + 1] == '\\' -> {
                        val end = line.indexOf('}', i)
                        if (end > i) { i = end + 1; continue }
                    }
                }
                out.append(line[i])
                i++
            }
            return out.toString().trim()
        }

        /**
         * This runs after tag stripping, so encoded markup such as "&lt;i&gt;" ends up visible as
         * "<i>".
         */
        private fun decodeEntities(text: String): String = text
            .replace("&amp;", "&").replace("&lt;", "<")
            .replace("&gt;", ">").replace("&quot;", "\"")
    }
}
