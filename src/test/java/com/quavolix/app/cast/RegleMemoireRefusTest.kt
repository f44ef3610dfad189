/*
 * Checks the refusal memory kept for one file signature. refus returns a pair of the next state
 * and whether a side was just withdrawn, permis says whether a side may still be offered, reussite
 * resets a side's count, and pour keeps or replaces a state by signature. Each call takes the
 * state from the call before it, so the test chains the results.
 */
package com.quavolix.app.cast

import com.quavolix.app.cast.RegleMemoireRefus.Etat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: after two refusals in a row for the same file, the TV no longer offers the direct stream (or films). */
class RegleMemoireRefusTest {
    @Test
    fun deuxRefusDeSuiteRetirentLeCote() {
        val (un, retire1) = RegleMemoireRefus.refus(Etat("sig"), direct = true)
        assertEquals(false, retire1)
        // The first element of the pair is cast back to Etat before it is chained. The second
        // refusal in a row on the direct side sets the flag.
        val (deux, retire2) = RegleMemoireRefus.refus(un as Etat, direct = true)
        assertEquals(true, retire2)
        assertFalse(RegleMemoireRefus.permis(deux as Etat, direct = true))
        assertTrue(RegleMemoireRefus.permis(deux, direct = false))
        // A further refusal on a side already withdrawn reports false, so the withdrawal is
        // announced only once.
        assertEquals(false, RegleMemoireRefus.refus(deux, direct = true).second)
        // Success on a withdrawn side returns the very same object, so the withdrawal stays.
        assertSame(deux, RegleMemoireRefus.reussite(deux, direct = true))
    }

    @Test
    fun reussiteRemetAZeroEtAutreSignatureRepartDeZero() {
        val (un, _) = RegleMemoireRefus.refus(Etat("sig"), direct = false)
        val remis = RegleMemoireRefus.reussite(un as Etat, direct = false)
        assertEquals(0, remis.refusFilms)
        assertEquals(false, RegleMemoireRefus.refus(remis, direct = false).second)
        val retire = Etat("sig", directRetire = true)
        assertSame(retire, RegleMemoireRefus.pour(retire, "sig"))
        // A different signature starts from a fresh Etat, and so does a null previous state.
        assertEquals(Etat("autre"), RegleMemoireRefus.pour(retire, "autre"))
        assertEquals(Etat("autre"), RegleMemoireRefus.pour(null, "autre"))
    }
}
