/*
 * Checks RegleRefus: which HTTP codes count as a refusal, how a Retry-After header becomes
 * milliseconds, and whether suite grants one retry with its wait or stops.
 */
package com.quavolix.app.surveillance

import com.quavolix.app.surveillance.RegleRefus.Suite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: a provider refusal is retried once, after at least 15 s or its Retry-After, then the app stops asking. */
class RegleRefusTest {
    @Test
    fun codesDeRefus() {
        // 429 is a refusal, while 404 and a missing status are not.
        assertTrue(RegleRefus.estRefus(429))
        assertFalse(RegleRefus.estRefus(404))
        assertFalse(RegleRefus.estRefus(null))
    }

    @Test
    fun enteteRetryAfter() {
        // Seconds are trimmed and multiplied by 1 000. Negative, blank or non-numeric values give
        // null.
        assertEquals(120_000L, RegleRefus.retryAfterMs(" 120 ", 0))
        assertNull(RegleRefus.retryAfterMs("-5", 0))
        assertNull(RegleRefus.retryAfterMs("  ", 0))
        assertNull(RegleRefus.retryAfterMs("demain", 0))
        val date = java.time.ZonedDateTime.parse("Wed, 21 Oct 2026 07:28:00 GMT", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
            .toInstant().toEpochMilli()
        // An HTTP date is measured from the given now: a date 30 000 ms ahead gives 30 000, and a
        // date already passed gives 0.
        assertEquals(30_000L, RegleRefus.retryAfterMs("Wed, 21 Oct 2026 07:28:00 GMT", date - 30_000))
        assertEquals(0L, RegleRefus.retryAfterMs("Wed, 21 Oct 2026 07:28:00 GMT", date + 1))
    }

    @Test
    fun uneSeuleRelance() {
        assertEquals(15_000L, (RegleRefus.suite(true, 1_000, 0, null) as Suite.UnEssai).attenteMs)
        // A wait below 15 000 ms is raised to 15 000, even when Retry-After asks for less.
        assertEquals(15_000L, (RegleRefus.suite(true, 1_000, 0, 5_000) as Suite.UnEssai).attenteMs)
        // A Retry-After above the floor is used as it stands.
        assertEquals(20_000L, (RegleRefus.suite(true, 30_000, 0, 20_000) as Suite.UnEssai).attenteMs)
        // A Retry-After over 120 000 ms stops. So do one earlier attempt, a second argument over
        // 30 000 or null, and a false first flag.
        assertSame(Suite.Arreter.INSTANCE, RegleRefus.suite(true, 1_000, 0, 120_001))
        assertSame(Suite.Arreter.INSTANCE, RegleRefus.suite(true, 1_000, 1, null))
        assertSame(Suite.Arreter.INSTANCE, RegleRefus.suite(true, 30_001, 0, null))
        assertSame(Suite.Arreter.INSTANCE, RegleRefus.suite(true, null, 0, null))
        assertSame(Suite.Arreter.INSTANCE, RegleRefus.suite(false, 1_000, 0, null))
    }
}
