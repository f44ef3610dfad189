/*
 * Checks the background-guide rules and the fast-start rule as plain functions on their
 * singletons. The tests cover how long to wait out the notice, what to stop, how many retries are
 * allowed, and when media loading stays in the background.
 */
package com.quavolix.app.hote

import com.quavolix.app.hote.ReglesGuideArrierePlan.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the background guide waits out its notice, stops everything during a change, update or protected playback, and retries a bounded number of times. */
class ReglesGuideArrierePlanTest {
    private val regles = ReglesGuideArrierePlan.INSTANCE

    @Test
    fun attenteDecisionEtEssais() {
        // attenteAvis returns what is left of the notice: 2 500 minus 1 000 gives 1 500, and a
        // limit already passed gives 0 rather than a negative wait.
        assertEquals(1_500L, regles.attenteAvis(1_000, 2_500))
        assertEquals(0L, regles.attenteAvis(1_000, 5_000))
        assertEquals(Decision.RIEN, regles.decision(false, false, false))
        assertEquals(Decision.TOUT, regles.decision(false, true, false))
        assertEquals(Decision.TOUT, regles.decision(false, false, true))
        // A retry is allowed at a count of 9 and refused at 10, and refused when the first flag is
        // false.
        assertTrue(regles.reessayerDemande(true, 9))
        assertFalse(regles.reessayerDemande(true, 10))
        assertFalse(regles.reessayerDemande(false, 0))
    }

    @Test
    fun demarrageRapideLaisseLesMediasEnArrierePlan() {
        val r = RegleDemarrageRapide.INSTANCE
        // Media stay in the background only with the first flag false, the next two true and the
        // fourth value below the fifth; 1 000 against 1 000 already fails.
        assertTrue(r.mediasEnArrierePlan(false, true, true, 999, 1_000))
        assertFalse(r.mediasEnArrierePlan(false, true, true, 1_000, 1_000))
        assertFalse(r.mediasEnArrierePlan(true, true, true, 0, 1_000))
        assertFalse(r.mediasEnArrierePlan(false, false, true, 0, 1_000))
        assertFalse(r.mediasEnArrierePlan(false, true, false, 0, 1_000))
    }
}
