/*
 * Drives RegleImageFigee with a clock in milliseconds, a frame counter, a flag and the reserve,
 * and checks that a counter left unchanged for 5 000 ms gives a single Constat of the elapsed time
 * and the current reserve. A new counter value, a reserve under 2 000 ms or a false flag restart
 * the count.
 */
package com.quavolix.app.moteur2

import com.quavolix.app.moteur2.RegleImageFigee.Constat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job: live playback reports a picture that has not moved for 5 s while the reserve holds, once. */
class RegleImageFigeeTest {
    @Test
    fun constatUneSeuleFoisApresCinqSecondes() {
        val r = RegleImageFigee()
        assertNull(r.controler(10_000, 120, true, 3_000))
        assertNull(r.controler(14_999, 120, true, 3_000))
        // 15 000 − 10 000 = 5 000 ms reaches the limit exactly, where 14 999 was 1 ms short.
        assertEquals(Constat(5_000, 3_000), r.controler(15_000, 120, true, 3_000))
        assertNull(r.controler(20_000, 120, true, 3_000))
        assertNull(r.controler(21_000, 121, true, 3_000))
        // The counter moved at 21 000, so timing starts again there: 26 000 − 21 000 = 5 000, and
        // the Constat carries this call's reserve of 2 000.
        assertEquals(Constat(5_000, 2_000), r.controler(26_000, 121, true, 2_000))
    }

    @Test
    fun reserveFaibleOuSansCompteurRepartDeZero() {
        val r = RegleImageFigee()
        r.controler(0, 50, true, 3_000)
        assertNull(r.controler(4_000, 50, true, 1_999))
        assertNull(r.controler(8_000, 50, true, 3_000))
        // The 1 999 ms reserve at 4 000 restarted timing at that call, so 9 000 − 4 000 = 5 000
        // reports.
        assertEquals(Constat(5_000, 3_000), r.controler(9_000, 50, true, 3_000))
        r.nouvelleOuverture()
        r.controler(0, 50, true, 3_000)
        assertNull(r.controler(1_000, null, true, 3_000))
        assertNull(r.controler(7_000, 50, false, 3_000))
        assertNull(r.controler(8_000, 50, true, 3_000))
        // Timing picks up at 8 000 after the false flag at 7 000, so 12 999 is 1 ms short.
        assertNull(r.controler(12_999, 50, true, 3_000))
    }

    @Test
    fun texteDuConstat() {
        // 5 500 ms prints as 6 s and 5 499 ms as 5 s, and the null image slot prints as «image ?».
        assertEquals(
            "Direct : aucune image depuis 6 s alors que la réserve est de 5 s · image ? · HLS · chaîne rouverte au direct",
            RegleImageFigee.texte(Constat(5_500, 5_499), true, null, "HLS"),
        )
    }
}
