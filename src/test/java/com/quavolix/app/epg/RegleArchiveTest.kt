package com.quavolix.app.epg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: Replay offers a programme once it has ended, if it started within the channel's catch-up days. */
class RegleArchiveTest {
    private val regle = RegleArchive.INSTANCE
    private val jour = RegleArchive.JOUR_MS
    private val maintenant = 10 * jour

    @Test
    fun fenetreDeRattrapage() {
        assertEquals(maintenant - jour, regle.debutMinimum(0, maintenant))
        assertEquals(maintenant - 3 * jour, regle.debutMinimum(3, maintenant))
    }

    @Test
    fun revoyableSeulementTermineEtDansLaFenetre() {
        assertTrue(regle.revoyable(maintenant - 2 * jour, maintenant - jour, 3, maintenant))
        assertTrue(regle.revoyable(maintenant - 3 * jour, maintenant, 3, maintenant))
        assertFalse(regle.revoyable(maintenant - 3 * jour - 1, maintenant - jour, 3, maintenant))
        assertFalse(regle.revoyable(maintenant - 1_000, maintenant + 1_000, 3, maintenant))
        assertFalse(regle.revoyable(maintenant - jour, maintenant - jour, 3, maintenant))
        assertFalse(regle.revoyable(maintenant - 2 * jour, maintenant - jour, null, maintenant))
    }
}
