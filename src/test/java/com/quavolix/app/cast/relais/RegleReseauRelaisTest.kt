package com.quavolix.app.cast.relais

import com.quavolix.app.cast.relais.RegleReseauRelais.Suite
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job: the Cast relay stops on refusals and at the film's end, and retries a piece only up to its cap. */
class RegleReseauRelaisTest {
    private val regle = RegleReseauRelais.INSTANCE

    @Test
    fun suiteSelonLeCodeEtLesEssais() {
        assertEquals(Suite.FIN, regle.suite(416, 0))
        assertEquals(Suite.REFUS, regle.suite(404, 0))
        assertEquals(Suite.REESSAYER, regle.suite(500, 0))
        assertEquals(Suite.REESSAYER, regle.suite(null, 1))
        assertEquals(Suite.ABANDON, regle.suite(null, RegleReseauRelais.ESSAIS_MAX + 1))
    }
}
