package com.quavolix.app.cast.relais

import com.quavolix.app.cast.relais.RegleAvanceRelais.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the Cast relay pauses the TV under 15 s of lead, resumes from 30 s, and slows its source past 10 min. */
class RegleAvanceRelaisTest {
    private val regle = RegleAvanceRelais.INSTANCE

    @Test
    fun pauseSousQuinzeSecondesRepriseATrente() {
        assertEquals(Action.PAUSE, regle.lenteur(14_999, false, false))
        assertEquals(Action.RIEN, regle.lenteur(14_999, false, true))
        assertEquals(Action.RIEN, regle.lenteur(20_000, false, false))
        assertEquals(Action.RIEN, regle.lenteur(20_000, true, false))
        assertEquals(Action.REPRISE, regle.lenteur(30_000, true, false))
        assertEquals(Action.REPRISE, regle.lenteur(0, true, true))
    }

    @Test
    fun demarrageEtPourcentageDeLAvanceVoulue() {
        assertFalse(regle.peutDemarrer(29_999, false))
        assertTrue(regle.peutDemarrer(30_000, false))
        assertTrue(regle.peutDemarrer(0, true))
        assertEquals(40, regle.pourcent(12_000))
        assertEquals(100, regle.pourcent(45_000))
        assertEquals(0, regle.pourcent(-5))
    }

    @Test
    fun ralentirAuDelaDeDixMinutes() {
        assertFalse(regle.ralentir(RegleAvanceRelais.MAX_MS - 1))
        assertTrue(regle.ralentir(RegleAvanceRelais.MAX_MS))
    }
}
