/*
 * Timing rules for TMDb checks: a minimum gap before re-querying a title with a known id, a
 * field-by-field diff between two cards, and a local calendar-day comparison that decides whether
 * a season pass is due. Days are compared through a Calendar in the given time zone.
 */
package com.quavolix.app.maintenance

import java.util.Calendar
import java.util.TimeZone

/**
 * Règles de vérification périodique des fiches TMDb.
 */
object RegleVerificationTmdb {

    /** Écart minimum entre deux passages TMDb sur un même titre (anti-martelage). */
    const val ECART_MIN_MS: Long = 60_000L

    /** Champs qui ont réellement changé entre deux fiches. */
    fun champsChanges(
        ancien: Map<String, String?>,
        nouveau: Map<String, String?>,
    ): List<String> =
        (nouveau.keys + ancien.keys).distinct().filter { (ancien[it] ?: "") != (nouveau[it] ?: "") }

    fun due(
        flags: DetailCheckStore.Flags,
        cleTmdb: Boolean,
        maintenant: Long,
        zone: TimeZone = TimeZone.getDefault(),
    ): Boolean {
        // Without a key or a known TMDb id the check is never due. A known id that was never
        // checked is due at once.
        if (!cleTmdb || flags.tmdbId == null) return false
        val checkedAt = flags.tmdbCheckedAt ?: return true
        val age = maintenant - checkedAt
        // Example: an age of 30 000 ms is blocked and 60 000 ms is due. A negative age, when
        // checkedAt is later than maintenant, also counts as due.
        return age !in 0 until ECART_MIN_MS
    }

    /** Vrai si les deux instants tombent le même jour calendaire local. */
    fun memeJour(a: Long, b: Long, zone: TimeZone = TimeZone.getDefault()): Boolean {
        val ca = Calendar.getInstance(zone).apply { timeInMillis = a }
        val cb = Calendar.getInstance(zone).apply { timeInMillis = b }
        // Year and day-of-year are both compared, so 31 December and the next 1 January are
        // different days.
        return ca[Calendar.YEAR] == cb[Calendar.YEAR] &&
            ca[Calendar.DAY_OF_YEAR] == cb[Calendar.DAY_OF_YEAR]
    }

    /** Vrai si [debut] et [maintenant] ne tombent pas le même jour calendaire local. */
    fun saisonDue(
        debut: Long,
        maintenant: Long,
        zone: TimeZone = TimeZone.getDefault(),
    ): Boolean = !memeJour(debut, maintenant, zone)
}
