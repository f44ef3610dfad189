/*
 * Checks RegleFluidite, a stateful counter. noter takes an active flag, a count of other decoders
 * and a time in milliseconds, and returns true when another decoder should be offered.
 */
package com.quavolix.app.decodeur

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: three micro-cuts within a minute offer another decoder, once, when one exists. */
class RegleFluiditeTest {
    @Test
    fun troisCoupuresEnUneMinuteProposentUneFois() {
        val r = RegleFluidite()
        assertFalse(r.noter(true, 1, 0))
        assertFalse(r.noter(true, 1, 30_000))
        // The third cut at 60 000, exactly a minute after the first, still counts.
        assertTrue(r.noter(true, 1, 60_000))
        // After one offer, a fourth cut does not offer again.
        assertFalse(r.noter(true, 1, 61_000))
        // raz starts the count over.
        r.raz()
        assertFalse(r.noter(true, 1, 0))
        assertFalse(r.noter(true, 1, 30_000))
        // 60 001 is past a minute from the first cut, so no offer is made.
        assertFalse(r.noter(true, 1, 60_001))
    }

    @Test
    fun regleInactiveOuSansAutreDecodeurNeComptePas() {
        val r = RegleFluidite()
        assertFalse(r.noter(false, 1, 0))
        // Inactive or with no other decoder, cuts are not counted, so the offer comes only at the
        // third counted cut, at time 4.
        assertFalse(r.noter(true, 0, 1))
        assertFalse(r.noter(true, 1, 2))
        assertFalse(r.noter(true, 1, 3))
        assertTrue(r.noter(true, 1, 4))
    }
}
