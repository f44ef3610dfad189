/*
 * Exercises RegleReouverture's three inputs. Errors, end of stream and frozen picture share one
 * budget of reopenings in a sliding 120 000 ms window. Address-level errors walk the address list
 * set by nouvelleChaine. controler turns a value left unchanged for 5 000 ms into a single
 * ROUVRIR.
 */
package com.quavolix.app.moteur2

import com.quavolix.app.moteur2.RegleReouverture.Suite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job: a failing live channel is reopened at most 3 times in 2 minutes, and tries its other addresses when not found. */
class RegleReouvertureTest {
    @Test
    fun budgetDeReouverturesSurDeuxMinutes() {
        val r = RegleReouverture()
        assertEquals(Suite.ROUVRIR, r.apresErreur(null, true, 0))
        assertEquals(Suite.ROUVRIR, r.apresFinDeFlux(10_000))
        assertEquals(Suite.ROUVRIR, r.apresImageFigee(20_000))
        // Reopenings at 0, 10 000 and 20 000 fill the budget, so the fourth at 30 000 is refused.
        assertEquals(Suite.ABANDON, r.apresErreur(null, true, 30_000))
        // At 125 000 the reopening at 0 is older than 120 000 ms and leaves the window.
        // reouvertures counts every reopening granted, not only those still in the window.
        assertEquals(Suite.ROUVRIR, r.apresFinDeFlux(125_000))
        assertEquals(4, r.reouvertures)
        assertEquals(Suite.ABANDON, r.apresErreur(null, false, 125_000))
        // A 403 answers REFUS even with the budget spent.
        assertEquals(Suite.REFUS, r.apresErreur(403, true, 125_000))
    }

    @Test
    fun adressesSuivantesSansBoucler() {
        val r = RegleReouverture()
        r.nouvelleChaine(3)
        assertEquals(Suite.ADRESSE_SUIVANTE, r.apresErreur(404, true, 0))
        assertEquals(Suite.ADRESSE_SUIVANTE, r.apresSansLecture())
        // adresse is zero-based: two moves from 0 land on 2, the last of three, so the next
        // not-found answer has nowhere left to go.
        assertEquals(2, r.adresse)
        assertEquals(Suite.INTROUVABLE, r.apresErreur(410, true, 0))
        assertEquals(Suite.ABANDON, r.apresSansLecture())
        r.nouvelleChaine(0)
        assertEquals(0, r.adresse)
        // With no addresses, a 404 goes straight to INTROUVABLE.
        assertEquals(Suite.INTROUVABLE, r.apresErreur(404, true, 0))
    }

    @Test
    fun imageFigeeCinqSecondesRouvre() {
        val r = RegleReouverture()
        assertNull(r.controler(0, true, true, false, 100))
        assertNull(r.controler(1_000, true, true, false, 100))
        // This is 5 000 ms after the value 100 was first seen.
        assertEquals(Suite.ROUVRIR, r.controler(5_000, true, true, false, 100))
        assertNull(r.controler(6_000, true, true, false, 100))
        assertNull(r.controler(10_000, true, true, true, 100))
        assertNull(r.controler(11_000, true, true, false, 100))
        // No second ROUVRIR follows for the same stall, and the new value 200 at 15 000 has only
        // just started its own count.
        assertNull(r.controler(15_000, true, true, false, 200))
    }
}
