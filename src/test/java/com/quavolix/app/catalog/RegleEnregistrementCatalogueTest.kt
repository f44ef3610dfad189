package com.quavolix.app.catalog

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: saving the catalogue knows its first fill, checks only keyed rows, and writes a cancellation once. */
class RegleEnregistrementCatalogueTest {
    @Test
    fun premierRemplissageEtCleDistante() {
        val r = RegleEnregistrementCatalogue.INSTANCE
        assertTrue(r.premierRemplissage(0))
        assertFalse(r.premierRemplissage(-1))
        assertTrue(r.verifiableSansReecrire("k1"))
        assertFalse(r.verifiableSansReecrire("  "))
        assertFalse(r.verifiableSansReecrire(null))
    }

    @Test
    fun annulationEcriteUneFois() {
        val r = RegleAnnulationCatalogue.INSTANCE
        assertTrue(r.ecrireIci(true, false))
        assertFalse(r.ecrireIci(true, true))
        assertFalse(r.ecrireIci(false, false))
    }
}
