/*
 * Builds the French text of the playback journal: error reports, end-of-session reports and HTTP
 * cause lines, plus helpers for durations, bitrates and codec names. error and report share
 * formatLines and network, so the image, sound and network lines look the same in both. Free-text
 * messages pass through sanitize before being copied, which removes addresses and long digit runs.
 * The object holds no state beyond its two precompiled regexes.
 */
package com.quavolix.app.vod.player

import java.util.Locale

object JournalText {
    /**
     * Matches a scheme followed by "://" up to the next whitespace, case-insensitively.
     */
    private val ADDRESS = Regex("""(?i)\b(?:https?|rtmp|rtsp|udp)://\S+""")
    private val LONG_NUMBERS = Regex("""\d{6,}""")

    /** Devine, d'après son nom, si le décodeur est logiciel ou matériel. */
    fun decoderKind(decoderName: String): String {
        // Lowercasing makes the prefix checks case-insensitive. Any name not matched counts as
        // hardware, so the result is only a guess from the name.
        val name = decoderName.lowercase()
        return when {
            name.startsWith("omx.google.")
                || name.startsWith("c2.android.")
                || ".sw." in name
                || "ffmpeg" in name
                || name.startsWith("c2.google.") ->
                "décodeur logiciel"
            else -> "décodeur matériel"
        }
    }

    fun duration(ms: Long): String {
        // Negative values clamp to 0 and remainders truncate. For example, 3725000 ms becomes 3725
        // s, shown as "1 h 2 min 5 s"; under one hour the hours part is omitted.
        val totalSeconds = (ms / 1000).coerceAtLeast(0)
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return when {
            hours > 0 -> "$hours h $minutes min $seconds s"
            else -> "$minutes min $seconds s"
        }
    }

    /** Assemble le rapport, préfixé par le titre et le média lu. */
    fun error(
        detail: String,
        code: Int,
        codeName: String,
        causeType: String?,
        causeMessage: String?,
        positionMs: Long,
        bufferedMs: Long,
        stats: PlaybackStats,
        formats: Formats,
        libelle: String = "film / série",
        resume: String = "",
    ): String = buildString {
        append("Lecture : ").append(libelle).append('\n')
        // resume is inserted verbatim, so a non-empty value must end with its own newline.
        append(resume)
        append("Erreur : ").append(detail).append(" (").append(code).append(")\n")
        append("À la minute : ").append(duration(positionMs)).append('\n')
        append("Tampon restant : ").append(seconds(bufferedMs)).append('\n')
        // The stall line appears only when at least one stall happened before the error.
        if (stats.stalls > 0) {
            append("Coupures avant l’erreur : ").append(stats.stalls)
            append(" (la plus longue ").append(seconds(stats.longestStallMs)).append(")\n")
        }
        append(formatLines(formats))
        append(network(stats))
        append("Détail : ").append(codeName)
        if (causeType != null && causeType.isNotBlank()) append(" / ").append(causeType)
        // sanitize first replaces addresses (so digits inside a URL go with it), then runs of six
        // or more digits. It then collapses whitespace, trims, and cuts the result to 160
        // characters. The report ends without a trailing newline.
        val message = sanitize(causeMessage)
        if (message.isNotEmpty()) append(" : ").append(message)
    }

    /** Formate une cause HTTP sans jamais y copier l’URL du flux. */
    fun causeErreur(type: String, code: Int, httpCode: Int?, status: String?, message: String?): String = buildString {
        // For example, ("Source", 2004, 404, "Not Found", null) gives "Source (2004) · HTTP 404 ·
        // Not Found".
        append(type).append(" (").append(code).append(')')
        if (httpCode != null) append(" · HTTP ").append(httpCode)
        if (!status.isNullOrBlank()) append(" · ").append(status)
        val safeMessage = sanitize(message)
        if (safeMessage.isNotEmpty()) append(" : ").append(safeMessage)
    }

    /**
     * Locale.FRANCE uses a decimal comma, so 4500000 bps gives "4,5 Mbit/s".
     */
    fun mbit(bps: Long): String = "%.1f Mbit/s".format(Locale.FRANCE, bps / 1_000_000.0)

    /**
     * Below 10 s one decimal is shown (2300 gives "2,3 s"). From 10 s up, whole seconds are
     * truncated (12900 gives "12 s").
     */
    fun seconds(ms: Long): String =
        if (ms < 10_000) String.format(Locale.FRANCE, "%.1f s", ms / 1000.0)
        else "${ms / 1000} s"

    /**
     * Matching ignores case, but an unknown MIME type is returned with its original spelling.
     */
    fun audioName(mime: String): String = when (mime.lowercase()) {
        "audio/mp4a-latm" -> "AAC"
        "audio/ac3" -> "AC-3"
        "audio/eac3" -> "E-AC-3"
        "audio/eac3-joc" -> "E-AC-3 JOC (Atmos)"
        "audio/true-hd" -> "TrueHD"
        "audio/vnd.dts" -> "DTS"
        "audio/vnd.dts.hd" -> "DTS-HD"
        "audio/opus" -> "Opus"
        "audio/mpeg" -> "MP3"
        "audio/mpeg-l2" -> "MP2"
        else -> mime
    }

    fun videoName(mime: String): String = when (mime.lowercase()) {
        "video/avc" -> "H.264"
        "video/hevc" -> "H.265 (HEVC)"
        "video/av01" -> "AV1"
        "video/x-vnd.on2.vp9" -> "VP9"
        "video/mp4v-es" -> "MPEG-4"
        "video/mpeg2" -> "MPEG-2"
        else -> mime
    }

    /**
     * This returns an empty string when no bandwidth was measured, so no network line is added.
     */
    private fun network(stats: PlaybackStats): String =
        if (!stats.hasBandwidth) ""
        else "Réseau : débit estimé moyen ${mbit(stats.bandwidthAverageBps)}, " +
            "minimum ${mbit(stats.bandwidthMinBps)}\n"

    /**
     * The read position is used only while playback is active and the position is non-negative;
     * otherwise repli is used.
     */
    fun positionDuBilan(active: Boolean, positionLue: Long, repli: Long): Long =
        if (active && positionLue >= 0) positionLue else repli

    /**
     * null and any unlisted value both map to "inconnu".
     */
    fun reseauAppareil(networkType: String?): String = when (networkType) {
        "cable" -> "câble"
        "wifi" -> "Wi-Fi"
        "mobile" -> "mobile"
        "autre" -> "autre"
        else -> "inconnu"
    }

    fun report(
        stats: PlaybackStats,
        positionMs: Long,
        bufferedMs: Long,
        formats: Formats,
        bufferedGoalSeconds: Int,
        libelle: String = "film / série",
        resume: String = "",
        imagesMesurees: Boolean = true,
    ): String = buildString {
        append("Lecture : ").append(libelle)
        append(" (arrêtée à ").append(duration(positionMs)).append(")\n")
        append(resume)
        // A negative startupMs means no frame was shown before playback stopped.
        if (stats.startupMs >= 0) {
            append("Démarrage : ").append(seconds(stats.startupMs)).append('\n')
        } else {
            append("Démarrage : aucune image avant l’arrêt\n")
        }
        append("Coupures : ").append(stats.stalls)
        if (stats.stalls > 0) {
            append(" (total ").append(seconds(stats.totalStallMs))
            append(", la plus longue ").append(seconds(stats.longestStallMs)).append(')')
        }
        append('\n')
        // When imagesMesurees is false, the dropped-frame count is replaced by a note instead of
        // printing a possibly meaningless number.
        if (imagesMesurees) append("Images perdues : ").append(stats.dropped).append('\n')
        else append("Images perdues : non mesurées en mode tunnel\n")
        append(formatLines(formats))
        append(network(stats))
        // The last line has no trailing newline, just like in error.
        append("Tampon visé : ").append(bufferedGoalSeconds).append(" s")
    }

    /**
     * Retire adresses et longs nombres d’un message, resserre les espaces
     * et le limite à 160 caractères avant de le copier dans le rapport.
     */
    fun sanitize(raw: String?): String =
        (raw ?: "")
            .replace(ADDRESS, "[adresse]")
            .replace(LONG_NUMBERS, "…")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .take(160)

    /**
     * Zero or null fields mean unknown and are left out of the formatted lines.
     */
    data class Formats(
        val containerMime: String?,
        val videoMime: String?,
        val width: Int,
        val height: Int,
        val frameRate: Float,
        val videoBitrate: Int,
        val videoDecoder: String?,
        val audioMime: String?,
        val audioChannels: Int,
        val audioDecoder: String?,
    )

    private fun formatLines(f: Formats): String = buildString {
        val image = buildList {
            f.videoMime?.let { add(videoName(it)) }
            if (f.width > 0 && f.height > 0) add("${f.width}x${f.height}")
            if (f.frameRate > 0f) add("%.0f i/s".format(Locale.FRANCE, f.frameRate))
            if (f.videoBitrate > 0) add(mbit(f.videoBitrate.toLong()))
            // "video/mp4" gives "mp4"; a value without a slash is kept whole.
            f.containerMime?.let { add(it.substringAfter('/', it)) }
        }
        // The image line is written if any property or the decoder is known; the same rule applies
        // to the sound line below.
        if (image.isNotEmpty() || f.videoDecoder != null) {
            append("Image : ").append(image.joinToString(" · "))
            f.videoDecoder?.let {
                append(" · ").append(decoderKind(it)).append(" (").append(it).append(')')
            }
            append('\n')
        }
        val son = buildList {
            f.audioMime?.let { add(audioName(it)) }
            // The channel count is added only when it is positive.
            f.audioChannels.takeIf { it > 0 }?.let { add("$it canaux") }
        }
        if (son.isNotEmpty() || f.audioDecoder != null) {
            append("Son : ").append(son.joinToString(" · "))
            f.audioDecoder?.let {
                append(" · ").append(decoderKind(it)).append(" (").append(it).append(')')
            }
            append('\n')
        }
    }
}
