/*
 * Turns guide start times into the provider's start format and builds timeshift URLs in a query
 * form and a path form. start copies the raw guide text when it parses, and decale does the same
 * with a shift added; otherwise both fall back to epoch milliseconds. totalMinutes supplies the
 * duration. offsetFromServer measures how far the raw text, read as UTC, sits from a server
 * timestamp. All members are stateless, and a new SimpleDateFormat is made on each call.
 */
package com.quavolix.app.lofareplay

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ReplayCatchup {

    /**
     * The pattern is unanchored, so it matches anywhere in the text. Only year to minute are
     * captured, so seconds and any trailing zone text are ignored by start and decale.
     */
    private val RAW_START = "(\\d{4})-(\\d{2})-(\\d{2})[ T](\\d{2}):(\\d{2})".toRegex()

    /**
     * URLEncoder writes spaces as '+', which a path would keep as a literal plus, so they become
     * %20. A real '+' has already become %2B and is not touched.
     */
    private fun encodePathSegment(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun encodeQuery(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    fun streamingUrl(
        serverUrl: String, username: String, password: String, streamId: String,
        durationMinutes: Int, start: String,
    ): String {
        val base = serverUrl.trimEnd('/')
        return "$base/streaming/timeshift.php?username=${encodeQuery(username)}" +
            "&password=${encodeQuery(password)}&stream=${encodeQuery(streamId)}" +
            "&start=$start&duration=$durationMinutes"
    }

    fun pathUrl(
        serverUrl: String, username: String, password: String, streamId: String,
        durationMinutes: Int, start: String, extension: String,
    ): String {
        val base = serverUrl.trimEnd('/')
        val user = encodePathSegment(username)
        val pass = encodePathSegment(password)
        val stream = encodePathSegment(streamId)
        return "$base/timeshift/$user/$pass/$durationMinutes/$start/$stream.$extension"
    }

    fun start(rawStart: String?, startMillis: Long, offsetMillis: Long? = null): String {
        // The raw wall-clock digits win and are copied without any time-zone conversion, so 20:30
        // becomes 20-30.
        RAW_START.find(rawStart?.trim().orEmpty())?.let { match ->
            val (y, mo, d, h, mi) = match.destructured
            return "$y-$mo-$d:$h-$mi"
        }
        // Without a matching raw text, a known offset is added and the result is printed in UTC.
        // With neither, the device's default time zone is used.
        if (offsetMillis != null) {
            val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            return fmt.format(Date(startMillis + offsetMillis))
        }
        return SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(startMillis))
    }

    fun decale(rawStart: String?, startMillis: Long, offsetMillis: Long?, decalageMillis: Long): String {
        RAW_START.find(rawStart?.trim().orEmpty())?.let { match ->
            val (y, mo, d, h, mi) = match.destructured
            val utc = TimeZone.getTimeZone("UTC")
            // The fields are read as UTC and shifted on the Calendar, so date rollover is handled:
            // 23:50 plus 20 minutes gives 00-10 of the next day.
            val cal = Calendar.getInstance(utc, Locale.US).apply {
                clear()
                set(y.toInt(), mo.toInt() - 1, d.toInt(), h.toInt(), mi.toInt(), 0)
                timeInMillis += decalageMillis
            }
            val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = utc }
            return fmt.format(cal.time)
        }
        return start(null, startMillis + decalageMillis, offsetMillis)
    }

    fun totalMinutes(startMillis: Long, stopMillis: Long): Int {
        val minMillis = 60_000L
        // Spans under a minute, including zero or negative ones, count as one minute. Partial
        // minutes round up, so 90 seconds gives 2.
        val dureeMillis = maxOf(stopMillis - startMillis, minMillis)
        val minutes = kotlin.math.ceil(dureeMillis / minMillis.toDouble()).toInt()
        return maxOf(minutes, 1)
    }

    // Difference between the raw start read as UTC and the server timestamp; kept only within 15 hours.
    fun offsetFromServer(rawStart: String?, serverTimestampSeconds: Long?): Long? {
        val match = RAW_START.find(rawStart?.trim().orEmpty()) ?: return null
        val secondes = serverTimestampSeconds?.takeIf { it > 1_000_000_000L } ?: return null
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US).apply {
            clear()
            set(match.groupValues[1].toInt(), match.groupValues[2].toInt() - 1,
                match.groupValues[3].toInt(), match.groupValues[4].toInt(), match.groupValues[5].toInt(), 0)
        }
        // Seconds come from a ":SS" after the matched minutes when present, otherwise 0.
        val sec = rawStart.orEmpty().trim().substring(match.range.last + 1).let { Regex(":(\\d{2})").find(it) }
            ?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val sansDecalage = cal.timeInMillis + sec * 1000L
        // The result is positive when the raw time is later than the server instant: raw 20:30:00
        // against a server time of 19:30:00 UTC gives 3 600 000 ms.
        val ecart = sansDecalage - secondes * 1000L
        return if (kotlin.math.abs(ecart) <= 15L * 60 * 60 * 1000) ecart else null
    }
}
