/*
 * These tests pin down the pure rules for store updates through direct calls on
 * RegleMiseAJourPlay. They cover when to check again, when to offer a dismissed version again and
 * what decision to take. They also cover how version strings compare. The two timing constants
 * come from the rule itself, so the tests follow any change to them.
 */
package com.quavolix.app.update

import com.quavolix.app.update.RegleMiseAJourPlay.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: store updates are checked hourly, a dismissed version stays quiet for a day, and an urgent one is forced. */
class RegleMiseAJourPlayTest {
    /**
     * The delay between store checks; the test labels it an hour.
     */
    private val heure = RegleMiseAJourPlay.RETOUR_LONG_MS
    /**
     * The quiet time after a dismissal; the test labels it a day.
     */
    private val jour = RegleMiseAJourPlay.PLUS_TARD_MS

    @Test
    fun rythmeDesVerificationsEtDesPropositions() {
        // Half the delay is too soon; the full delay triggers a check.
        assertFalse(RegleMiseAJourPlay.reverifier(0, heure / 2))
        assertTrue(RegleMiseAJourPlay.reverifier(0, heure))
        // A last time later than now, as when the clock goes back, also triggers a check.
        assertTrue(RegleMiseAJourPlay.reverifier(heure, 0))
        // The same version dismissed is not offered again within the delay, but it is after the
        // quiet time.
        assertFalse(RegleMiseAJourPlay.reproposer(7, 7, 0, heure))
        assertTrue(RegleMiseAJourPlay.reproposer(7, 7, 0, jour))
        // A different version is offered at once.
        assertTrue(RegleMiseAJourPlay.reproposer(8, 7, 0, heure))
        // A clock gone back before the dismissal also offers again.
        assertTrue(RegleMiseAJourPlay.reproposer(7, 7, jour, 0))
    }

    @Test
    fun decisionEtVersions() {
        // With the last flag false the result is RIEN, even for a newer version.
        assertEquals(Decision.RIEN, RegleMiseAJourPlay.decider("1.2", true, true, "1.3", false))
        assertEquals(Decision.PROPOSEE, RegleMiseAJourPlay.decider("1.2", false, true, "1.3", true))
        // With the same versions, the second and third flags switch the result between IMPOSEE and
        // PROPOSEE.
        assertEquals(Decision.IMPOSEE, RegleMiseAJourPlay.decider("1.2", true, false, "1.3", true))
        assertEquals(Decision.IMPOSEE, RegleMiseAJourPlay.decider("1.3", true, true, "1.3", true))
        assertEquals(Decision.PROPOSEE, RegleMiseAJourPlay.decider("1.3", true, false, "1.3", true))
        // A missing part counts as 0: 1.2 is below 1.2.1 but not below 1.2.0.
        assertTrue(RegleMiseAJourPlay.versionInferieure("1.2", "1.2.1"))
        assertFalse(RegleMiseAJourPlay.versionInferieure("1.2", "1.2.0"))
        // A non-numeric part weighs no more than 0, so 1.x.3 is below 1.0.4.
        assertTrue(RegleMiseAJourPlay.versionInferieure("1.x.3", "1.0.4"))
        // A suffix such as rc does not make 12rc lower than 12, and text with no number is not
        // lower than 1.0.
        assertFalse(RegleMiseAJourPlay.versionInferieure("12rc", "12"))
        assertFalse(RegleMiseAJourPlay.versionInferieure("abc", "1.0"))
        // The minimum applies only when the flag is false.
        assertTrue(RegleMiseAJourPlay.minimaleSansMiseAJour("1.0", "1.1", false))
        assertFalse(RegleMiseAJourPlay.minimaleSansMiseAJour("1.0", "1.1", true))
    }
}
