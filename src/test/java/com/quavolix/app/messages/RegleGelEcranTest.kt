package com.quavolix.app.messages

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: a screen frozen 3 s is reported once with its page and duration; a network outage counts from 30 s. */
class RegleGelEcranTest {
    @Test
    fun blocageReleveUneFois() {
        assertTrue(RegleGelEcran.bloque(1_000, 4_000))
        assertFalse(RegleGelEcran.bloque(1_000, 3_999))
        assertTrue(RegleGelEcran.releverMaintenant(true, false))
        assertFalse(RegleGelEcran.releverMaintenant(true, true))
        assertEquals("Page : Guide · ", RegleGelEcran.page("Guide"))
        assertEquals("", RegleGelEcran.page(" "))
        assertEquals(" · écran bloqué depuis 3 s", RegleGelEcran.suffixe(3_999))
    }

    @Test
    fun panneReseauATrenteSecondes() {
        assertTrue(ReglePanneReseau.estUnePanne(30_000))
        assertFalse(ReglePanneReseau.estUnePanne(29_999))
    }
}
