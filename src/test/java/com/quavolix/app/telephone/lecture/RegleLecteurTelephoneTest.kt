package com.quavolix.app.telephone.lecture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the phone player zaps to the neighbouring channel with wrap-around and reopens only a new source. */
class RegleLecteurTelephoneTest {
    @Test
    fun voisineAvecRetourAuDebut() {
        assertEquals(4, RegleLecteurTelephone.voisine(0, 5, -1))
        assertEquals(0, RegleLecteurTelephone.voisine(4, 5, 1))
        assertEquals(3, RegleLecteurTelephone.voisine(2, 5, 1))
        assertEquals(-1, RegleLecteurTelephone.voisine(0, 0, 1))
    }

    @Test
    fun ouvrirSeulementUneAutreSource() {
        assertTrue(RegleLecteurTelephone.INSTANCE.aOuvrir("b", "a"))
        assertFalse(RegleLecteurTelephone.INSTANCE.aOuvrir("a", "a"))
        assertTrue(RegleLecteurTelephone.INSTANCE.aOuvrir("a", null))
    }
}
