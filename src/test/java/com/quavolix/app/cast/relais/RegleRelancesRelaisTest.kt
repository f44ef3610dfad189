package com.quavolix.app.cast.relais

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: a failing Cast relay is restarted a few times within a minute, then given up. */
class RegleRelancesRelaisTest {
    private val regle = RegleRelancesRelais.INSTANCE

    @Test
    fun seulsLesIncidentsDeLaDerniereMinuteComptent() {
        assertEquals(listOf(50_000L, 100_000L), regle.recentes(listOf(0L, 50_000L, 100_000L), 100_000))
    }

    @Test
    fun auSixiemeIncidentRecentOnAbandonne() {
        val maintenant = 200_000L
        val quatre = List(4) { maintenant - it * 1_000L }
        assertFalse(regle.tropDeRelances(quatre, maintenant))
        assertTrue(regle.tropDeRelances(quatre + maintenant, maintenant))
        assertFalse(regle.tropDeRelances(quatre + List(5) { 0L }, maintenant))
    }
}
