/*
 * Splits, merges and reorders newline-separated lists of image URLs, and normalizes single URLs
 * for HTTP use. Every list helper is built on split. compose flattens several lists through it and
 * joins them with a newline, returning null when nothing remains. The TMDB helpers filter by the
 * image.tmdb.org text. normalizeUrl is applied by ExternalImageHttp to each request and redirect
 * target.
 */
package com.quavolix.app.tv

/** Pure helpers for newline-separated sets of image URLs. */
internal object ImageSet {
    const val SEP = '\n'

    /**
     * Matches paths of the form /live|movie|series|timeshift/<a>/<b>/<digits>[.ext], or a .ts,
     * .m3u8, .mp4, .mkv or .avi extension, each followed by a query or the end;
     * "/movie/u/p/123.mkv" matches.
     */
    private val STREAM_PATH = Regex(
        "(?i)/(live|movie|series|timeshift)/[^/]+/[^/]+/\\d+(\\.[a-z0-9]+)?(\\?|$)|\\.(ts|m3u8|mp4|mkv|avi)(\\?|$)"
    )

    /**
     * Splits on both \n and \r so CRLF text yields no empty entries. Blanks and the word "null" in
     * any case are dropped, and order of first occurrence is kept. Null input gives an empty list.
     * For example, "a\r\nNULL\n a" gives [a].
     */
    fun split(value: String?): List<String> =
        value?.splitToSequence('\n', '\r')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
            ?.distinct()
            ?.toList()
            .orEmpty()

    fun compose(values: List<String?>): String? {
        // Made distinct again after flattening, because split removes duplicates only within one
        // value.
        val out = values.flatMapTo(mutableListOf()) { split(it) }
            .distinct()
            .takeIf { it.isNotEmpty() } ?: return null
        return out.joinToString("\n")
    }

    fun first(value: String?): String? = split(value).firstOrNull()

    fun isTmdb(url: String): Boolean = url.contains("image.tmdb.org", ignoreCase = true)

    /**
     * Gives null when the value held only TMDB URLs.
     */
    fun withoutTmdb(value: String?): String? =
        compose(split(value).filterNot(::isTmdb))

    fun withFallback(primary: String?, fallback: String?): String? =
        compose(listOf(primary, fallback))

    /**
     * Only the first TMDB URL is used and placed first, and any TMDB URLs in current are dropped.
     * Without a TMDB value, current is returned unchanged, not recomposed.
     */
    fun withTmdbFirst(current: String?, tmdb: String?): String? {
        val poster = first(tmdb) ?: return current
        return compose(listOf(poster) + split(current).filterNot(::isTmdb))
    }

    fun looksLikeStream(url: String): Boolean = STREAM_PATH.containsMatchIn(url)

    private fun Char.isHex(): Boolean =
        this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

    private const val HEX = "0123456789ABCDEF"
    private const val ILLEGAL = "\"<>\\^`{|}%"

    /**
     * Trims the URL, resolves protocol-relative and root-relative forms (the latter against the
     * origin of [base]), and percent-encodes every character not allowed as is, keeping valid escapes.
     */
    fun normalizeUrl(url: String, base: String? = null): String {
        var r = url.trim()
        if (r.startsWith("//")) r = "https:$r"
        else if (r.startsWith("/") && base != null && !base.isBlank()) {
            val clean = base.trim().trimEnd('/')
            val origin = """^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]+""".toRegex().find(clean)?.value ?: clean
            r = origin + r
        }
        val encoded = StringBuilder(r.length + 8)
        var index = 0
        while (index < r.length) {
            val current = r[index]
            // A % followed by two hex digits is copied unchanged rather than encoded again.
            if (
                current == '%' &&
                index + 2 < r.length &&
                r[index + 1].isHex() &&
                r[index + 2].isHex()
            ) {
                encoded.append(current).append(r[index + 1]).append(r[index + 2])
                index += 3
                continue
            }
            // Controls, space, non-ASCII and ILLEGAL characters (a bare % included) become the
            // uppercase UTF-8 bytes of the whole code point: a space gives %20 and "é" gives
            // %C3%A9.
            if (current.code !in 0x21..0x7E || current in ILLEGAL) {
                val codePoint = r.codePointAt(index)
                String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8).forEach { byte ->
                    val value = byte.toInt() and 0xFF
                    encoded.append('%')
                        .append(HEX[value ushr 4])
                        .append(HEX[value and 0x0F])
                }
                // Skips both halves of a surrogate pair.
                index += Character.charCount(codePoint)
                continue
            }
            encoded.append(current)
            index++
        }
        return encoded.toString()
    }
}
