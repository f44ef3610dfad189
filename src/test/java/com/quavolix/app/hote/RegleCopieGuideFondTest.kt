package com.quavolix.app.hote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the provider guide is copied in the background once its copy is old, never during reserved playback, at most every 2 h. */
class RegleCopieGuideFondTest {
    private val heure = 3_600_000L

    @Test
    fun ageMaximalDUneCopie() {
        assertEquals(21 * heure, RegleCopieGuideFond.ageMax(24 * heure))
        assertEquals(6 * heure, RegleCopieGuideFond.ageMax(8 * heure))
    }

    @Test
    fun copieAutorisee() {
        val t = 100 * heure
        assertTrue(RegleCopieGuideFond.autorisee(true, false, null, t))
        assertFalse(RegleCopieGuideFond.autorisee(false, false, null, t))
        assertFalse(RegleCopieGuideFond.autorisee(true, true, null, t))
        assertFalse(RegleCopieGuideFond.autorisee(true, false, null, t, empechee = true))
        assertFalse(RegleCopieGuideFond.autorisee(true, false, t - heure, t))
        assertTrue(RegleCopieGuideFond.autorisee(true, false, t - 2 * heure, t))
        assertTrue(RegleCopieGuideFond.autorisee(true, false, t + heure, t))
    }
}
