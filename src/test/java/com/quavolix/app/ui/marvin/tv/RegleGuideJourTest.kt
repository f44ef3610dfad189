/*
 * These tests pin down the pure rules behind the day guide through direct calls on RegleGuideJour.
 * They cover which day offsets are allowed and which block is focused first. They also fix which
 * rows are shown around that block, each block's state against the current time, and when a past
 * block can be replayed.
 */
package com.quavolix.app.ui.marvin.tv

import com.quavolix.app.ui.marvin.tv.RegleGuideJour.Etat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone

/** Job: the day guide opens on the running programme, shows the blocks around it and offers archived ones to replay. */
class RegleGuideJourTest {
    /**
     * One day in milliseconds; UTC makes day n start at n * jour.
     */
    private val jour = 86_400_000L

    @Test
    fun joursPermisEtMinuit() {
        // Past days are allowed back as far as the second argument: -3 passes with 3, -4 does not.
        assertTrue(RegleGuideJour.jourPermis(-3, 3))
        assertFalse(RegleGuideJour.jourPermis(-4, 3))
        // Forward days reach 4 even with 0 as the second argument, but not 5.
        assertTrue(RegleGuideJour.jourPermis(4, 0))
        assertFalse(RegleGuideJour.jourPermis(5, 0))
        // Here offset 1 goes forward: 10 days plus 5 ms gives the start of day 11.
        assertEquals(11 * jour, RegleGuideJour.debutJour(10 * jour + 5, 1, TimeZone.getTimeZone("UTC")))
    }

    @Test
    fun blocChoisiEtFenetre() {
        // Three back-to-back blocks: [0,100), [100,200), [200,300).
        val debuts = listOf(0L, 100L, 200L)
        val fins = listOf(100L, 200L, 300L)
        // At 150 with the flag, the block holding 150 (index 1) is chosen; without the flag, the
        // first one is chosen.
        assertEquals(1, RegleGuideJour.choisieAuDepart(debuts, fins, 150, true))
        assertEquals(0, RegleGuideJour.choisieAuDepart(debuts, fins, 150, false))
        // At 60, in the gap between [0,50) and [100,150), the next block (index 1) is chosen.
        assertEquals(1, RegleGuideJour.choisieAuDepart(listOf(0L, 100L), listOf(50L, 150L), 60, true))
        // Past every block, the last one (index 2) is chosen.
        assertEquals(2, RegleGuideJour.choisieAuDepart(debuts, fins, 400, true))
        // Eight rows are shown, starting two before the chosen one: 10 of 20 gives 8..15.
        assertEquals(8..15, RegleGuideJour.fenetre(10, 20))
        // Near the end the window slides back to keep eight rows: 19 of 20 gives 12..19.
        assertEquals(12..19, RegleGuideJour.fenetre(19, 20))
        // With only 3 rows all are shown, and with none the range is empty.
        assertEquals(0..2, RegleGuideJour.fenetre(1, 3))
        assertTrue(RegleGuideJour.fenetre(0, 0).isEmpty())
    }

    @Test
    fun etatEtRejouable() {
        // Now at 5, before the start at 10, the block is still to come.
        assertEquals(Etat.A_VENIR, RegleGuideJour.etat(10, 20, 5))
        // The end is exclusive: now equal to the end (20) is already past.
        assertEquals(Etat.PASSE, RegleGuideJour.etat(0, 20, 20))
        // A block with no end stays running however late now is.
        assertEquals(Etat.EN_COURS, RegleGuideJour.etat(0, null, 99))
        val maintenant = 10 * jour
        // A block that ended 1 ms ago and started a day back is replayable with archive on and 2
        // days kept.
        assertTrue(RegleGuideJour.rejouable(maintenant - jour, maintenant - 1, maintenant, true, 2, 0))
        // Starting 3 days back is beyond the 2 days kept.
        assertFalse(RegleGuideJour.rejouable(maintenant - 3 * jour, maintenant - 1, maintenant, true, 2, 0))
        // A value of 2 days in the last argument refuses the same block.
        assertFalse(RegleGuideJour.rejouable(maintenant - jour, maintenant - 1, maintenant, true, 2, 2 * jour))
        // With the archive flag off, the same block is refused.
        assertFalse(RegleGuideJour.rejouable(maintenant - jour, maintenant - 1, maintenant, false, 2, 0))
        // A block with no end is never replayable.
        assertFalse(RegleGuideJour.rejouable(maintenant - jour, null, maintenant, true, 2, 0))
    }
}
