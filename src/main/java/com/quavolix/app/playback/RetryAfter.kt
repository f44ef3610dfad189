/*
 * Converts a Retry-After value, given either as whole seconds or as a GMT date, into a wait in
 * milliseconds clamped between zero and one day.
 */
package com.quavolix.app.playback

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Transformation sûre du délai renvoyé par le serveur lorsqu’il refuse un accès.
 *
 * Les valeurs reçues restent bornées et toute date invalide retombe sur une minute.
 */
object RetryAfter {

    fun millis(valeur: String?, maintenantMs: Long = System.currentTimeMillis()): Long {
        val v = valeur?.trim().orEmpty()
        // "120" gives 120000 ms, "-5" gives 0, and anything above 86400 s is capped at one day.
        v.toLongOrNull()?.let { return it.coerceIn(0, 86_400) * 1000L }

        return runCatching {
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            format.timeZone = TimeZone.getTimeZone("GMT")
            format.isLenient = false
            format.parse(v)?.let {
                (it.time - maintenantMs).coerceIn(0, 86_400_000L)
            }
        }.getOrNull() ?: 60_000L
    }
}
