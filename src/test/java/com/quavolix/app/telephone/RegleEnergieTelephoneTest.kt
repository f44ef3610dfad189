/*
 * Checks the idle and away timers of the phone app and the split of the guide's work through pure
 * functions on the rule object. Each timer is fed a duration in milliseconds and a flag that, when
 * set, vetoes the action. The duration constant serves as the threshold under test.
 */
package com.quavolix.app.telephone

import com.quavolix.app.telephone.RegleEnergieTelephone.TravauxGuide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the phone app closes after an idle hour and restarts after an hour away, never over protected playback. */
class RegleEnergieTelephoneTest {
    private val heure = RegleEnergieTelephone.DELAI_MS

    @Test
    fun fermetureEtRedemarrage() {
        // Exactly one delay closes the app: the threshold is inclusive.
        assertTrue(RegleEnergieTelephone.fermerAuto(heure, false))
        assertFalse(RegleEnergieTelephone.fermerAuto(heure - 1, false))
        // With the flag set, even twice the delay does not close the app.
        assertFalse(RegleEnergieTelephone.fermerAuto(2 * heure, true))
        assertTrue(RegleEnergieTelephone.redemarrerAuRetour(heure, false))
        assertFalse(RegleEnergieTelephone.redemarrerAuRetour(heure - 1, false))
        assertFalse(RegleEnergieTelephone.redemarrerAuRetour(2 * heure, true))
    }

    @Test
    fun travauxDuGuide() {
        // With the first flag set, both jobs are off.
        assertEquals(TravauxGuide(false, false), RegleEnergieTelephone.travauxGuide(true, false))
        assertEquals(TravauxGuide(true, true), RegleEnergieTelephone.travauxGuide(false, false))
        // With only the second flag set, only the second job is dropped.
        assertEquals(TravauxGuide(true, false), RegleEnergieTelephone.travauxGuide(false, true))
    }
}
