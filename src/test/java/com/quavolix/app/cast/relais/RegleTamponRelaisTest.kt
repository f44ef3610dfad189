package com.quavolix.app.cast.relais

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the Cast relay's disk buffer drops pieces 2 min behind playback and never takes over half the space or 1 GB. */
class RegleTamponRelaisTest {
    private val go = RegleTamponRelais.MAX_OCTETS

    @Test
    fun effacerCeQuiEstLoinDerriere() {
        assertTrue(RegleTamponRelais.aEffacer(100_000, 220_001))
        assertFalse(RegleTamponRelais.aEffacer(100_000, 220_000))
    }

    @Test
    fun limiteEtTamponPlein() {
        assertEquals(500L, RegleTamponRelais.limite(1_000))
        assertEquals(go, RegleTamponRelais.limite(4 * go))
        assertEquals(0L, RegleTamponRelais.limite(-10))
        assertTrue(RegleTamponRelais.plein(1_000, 1_000))
        assertFalse(RegleTamponRelais.plein(999, 1_001))
        assertTrue(RegleTamponRelais.plein(go, 10 * go))
    }
}
