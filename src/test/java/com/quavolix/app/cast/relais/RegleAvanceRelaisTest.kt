/*
 * Checks the relay's thresholds on its lead, in milliseconds. lenteur turns a lead and two flags
 * into PAUSE, REPRISE or RIEN, peutDemarrer gates the start, pourcent scales the lead, and
 * ralentir compares it with MAX_MS.
 */
package com.quavolix.app.cast.relais

import com.quavolix.app.cast.relais.RegleAvanceRelais.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the Cast relay pauses the TV under 15 s of lead, resumes from 30 s, and slows its source past 10 min. */
class RegleAvanceRelaisTest {

    @Test
    fun pauseSousQuinzeSecondesRepriseATrente() {
        // Under 15 000 the TV pauses, unless the third flag is set.
        assertEquals(Action.PAUSE, RegleAvanceRelais.lenteur(14_999, false, false))
        assertEquals(Action.RIEN, RegleAvanceRelais.lenteur(14_999, false, true))
        assertEquals(Action.RIEN, RegleAvanceRelais.lenteur(20_000, false, false))
        assertEquals(Action.RIEN, RegleAvanceRelais.lenteur(20_000, true, false))
        // With the second flag set, 30 000 resumes but 20 000 does nothing. With both flags set,
        // even a lead of 0 resumes.
        assertEquals(Action.REPRISE, RegleAvanceRelais.lenteur(30_000, true, false))
        assertEquals(Action.REPRISE, RegleAvanceRelais.lenteur(0, true, true))
    }

    @Test
    fun demarrageEtPourcentageDeLAvanceVoulue() {
        // Starting needs 30 000 of lead unless the flag is set.
        assertFalse(RegleAvanceRelais.peutDemarrer(29_999, false))
        assertTrue(RegleAvanceRelais.peutDemarrer(30_000, false))
        assertTrue(RegleAvanceRelais.peutDemarrer(0, true))
        // pourcent measures against 30 000: 12 000 gives 40, 45 000 is capped at 100, and a
        // negative lead floors at 0.
        assertEquals(40, RegleAvanceRelais.pourcent(12_000))
        assertEquals(100, RegleAvanceRelais.pourcent(45_000))
        assertEquals(0, RegleAvanceRelais.pourcent(-5))
    }

    @Test
    fun ralentirAuDelaDeDixMinutes() {
        // MAX_MS itself already slows the source.
        assertFalse(RegleAvanceRelais.ralentir(RegleAvanceRelais.MAX_MS - 1))
        assertTrue(RegleAvanceRelais.ralentir(RegleAvanceRelais.MAX_MS))
    }
}
