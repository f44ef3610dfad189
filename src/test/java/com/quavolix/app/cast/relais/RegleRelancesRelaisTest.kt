/*
 * Checks the relay's restart limit, working on lists of incident times in milliseconds against the
 * current time.
 */
package com.quavolix.app.cast.relais

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: a failing Cast relay is restarted a few times within a minute, then given up. */
class RegleRelancesRelaisTest {

    @Test
    fun seulsLesIncidentsDeLaDerniereMinuteComptent() {
        // With the time at 100 000, 0 is older than a minute and drops out, while 50 000 and 100
        // 000 stay.
        assertEquals(listOf(50_000L, 100_000L), RegleRelancesRelais.recentes(listOf(0L, 50_000L, 100_000L), 100_000))
    }

    @Test
    fun auSixiemeIncidentRecentOnAbandonne() {
        val maintenant = 200_000L
        val quatre = List(4) { maintenant - it * 1_000L }
        assertFalse(RegleRelancesRelais.tropDeRelances(quatre, maintenant))
        // Five recent incidents are too many, while four are not.
        assertTrue(RegleRelancesRelais.tropDeRelances(quatre + maintenant, maintenant))
        // Five incidents at 0 are too old to count.
        assertFalse(RegleRelancesRelais.tropDeRelances(quatre + List(5) { 0L }, maintenant))
    }
}
