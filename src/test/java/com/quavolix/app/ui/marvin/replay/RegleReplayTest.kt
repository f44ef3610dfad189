/*
 * These tests pin down the pure rules of the replay page through direct calls on RegleReplay, with
 * no screen or clock involved. Time is passed in as milliseconds, and time zones as UTC. So each
 * expected day boundary is an exact multiple of a day.
 */
package com.quavolix.app.ui.marvin.replay

import com.quavolix.app.ui.marvin.replay.RegleReplay.Jour
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone

/** Job: the Replay page marks a replay watched, counts its days left, and lists programmes day by day. */
class RegleReplayTest {
    /**
     * One minute in milliseconds, used to build playback positions and durations.
     */
    private val minute = 60_000L
    /**
     * One day in milliseconds; with UTC, day n starts exactly at n * jour.
     */
    private val jour = 86_400_000L
    /**
     * UTC keeps midnight free of daylight-saving shifts, so day arithmetic stays exact.
     */
    private val utc = TimeZone.getTimeZone("UTC")

    @Test
    fun vuEtDurees() {
        // Two minutes of a four-minute replay counts as watched, and one millisecond less does
        // not; five minutes of sixty also counts, so a long replay needs less than half.
        assertTrue(RegleReplay.compteCommeVue(2 * minute, 4 * minute))
        assertFalse(RegleReplay.compteCommeVue(2 * minute - 1, 4 * minute))
        assertTrue(RegleReplay.compteCommeVue(5 * minute, 60 * minute))
        assertFalse(RegleReplay.compteCommeVue(minute - 1, minute))
        assertFalse(RegleReplay.compteCommeVue(0, 0))
        // A 30-second span still gives 1 minute rather than 0.
        assertEquals(1, RegleReplay.dureeMinutes(0, 30_000))
        // With 3 as the span and one day elapsed from 0, 2 days remain; a span of 0 stays at 0
        // even five days on.
        assertEquals(2, RegleReplay.joursRestants(0, 3, jour))
        assertEquals(0, RegleReplay.joursRestants(0, 0, 5 * jour))
        // A list holding 12 against 7 gives 8, one more than 7; an empty list still gives 1.
        assertEquals(8, RegleReplay.nombreJours(listOf(12), 7))
        assertEquals(1, RegleReplay.nombreJours(emptyList(), 7))
    }

    @Test
    fun joursEtPaquets() {
        // Offset 0 is today, 1 is yesterday, and a negative offset falls to AUTRE.
        assertEquals(Jour.AUJOURDHUI, RegleReplay.jour(0))
        assertEquals(Jour.HIER, RegleReplay.jour(1))
        assertEquals(Jour.AUTRE, RegleReplay.jour(-1))
        // At 8 of 10 with more flagged the next batch is read, at 7 it is not; with nothing more
        // flagged, even 9 reads nothing.
        assertTrue(RegleReplay.lirePaquetSuivant(8, 10, true))
        assertFalse(RegleReplay.lirePaquetSuivant(7, 10, true))
        assertFalse(RegleReplay.lirePaquetSuivant(9, 10, false))
        // Day 10 at 10:00 UTC.
        val maintenant = 10 * jour + 10 * 3_600_000L
        // Offset 1 goes back one day to midnight: 10:00 on day 10 gives the start of day 9.
        assertEquals(9 * jour, RegleReplay.debutJour(maintenant, 1, utc))
        // 23:00 on day 9 is one day back from 10:00 on day 10.
        assertEquals(1, RegleReplay.decalageJour(10 * jour - 3_600_000L, maintenant, utc))
        // A time a day ahead gives 0, not a negative offset.
        assertEquals(0, RegleReplay.decalageJour(maintenant + jour, maintenant, utc))
        // The range is half-open: day 9's midnight up to, but not including, day 10's.
        assertEquals(9 * jour until 10 * jour, RegleReplay.plageJour(maintenant, 1, utc))
    }
}
