/*
 * Unit tests for RegleArchive, the rule that decides when a programme can be replayed. Times are
 * in milliseconds, with "now" set at ten days.
 */
package com.quavolix.app.epg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: Replay offers a programme once it has ended, if it started within the channel's catch-up days. */
class RegleArchiveTest {
    private val jour = RegleArchive.JOUR_MS
    private val maintenant = 10 * jour

    @Test
    fun fenetreDeRattrapage() {
        // Zero catch-up days still gives a one-day window.
        assertEquals(maintenant - jour, RegleArchive.debutMinimum(0, maintenant))
        assertEquals(maintenant - 3 * jour, RegleArchive.debutMinimum(3, maintenant))
    }

    @Test
    fun revoyableSeulementTermineEtDansLaFenetre() {
        assertTrue(RegleArchive.revoyable(maintenant - 2 * jour, maintenant - jour, 3, maintenant))
        // Both bounds are inclusive: a start exactly three days back and an end equal to now are
        // accepted.
        assertTrue(RegleArchive.revoyable(maintenant - 3 * jour, maintenant, 3, maintenant))
        assertFalse(RegleArchive.revoyable(maintenant - 3 * jour - 1, maintenant - jour, 3, maintenant))
        assertFalse(RegleArchive.revoyable(maintenant - 1_000, maintenant + 1_000, 3, maintenant))
        // A programme whose end equals its start is refused, even inside the window.
        assertFalse(RegleArchive.revoyable(maintenant - jour, maintenant - jour, 3, maintenant))
        // With no catch-up days for the channel (null), nothing is replayable.
        assertFalse(RegleArchive.revoyable(maintenant - 2 * jour, maintenant - jour, null, maintenant))
    }
}
