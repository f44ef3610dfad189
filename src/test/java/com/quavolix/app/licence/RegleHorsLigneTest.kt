/*
 * Checks RegleHorsLigne.bloquer, which takes a licence state, a last contact time, an install time
 * and the current time, all in milliseconds.
 */
package com.quavolix.app.licence

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A device that no longer reaches the licence server is blocked only when the rule says so. */
class RegleHorsLigneTest {
    private val jour = 24L * 60 * 60 * 1000
    private fun etat(licensed: Boolean, enforce: Boolean) =
        EtatLicence("trial", licensed, 0, "", 1, enforce, false, "")

    @Test
    fun jamaisReponduBloqueApresSeptJours() {
        // With no state, the limit is exactly 7 days after install: at 7 days the app still runs,
        // and one millisecond later it blocks. An install time of 0 does not block even after 30
        // days.
        assertFalse(RegleHorsLigne.bloquer(null, 0, installMs = 1, maintenantMs = 1 + 7 * jour))
        assertTrue(RegleHorsLigne.bloquer(null, 0, installMs = 1, maintenantMs = 2 + 7 * jour))
        assertFalse(RegleHorsLigne.bloquer(null, 0, installMs = 0, maintenantMs = 30 * jour))
    }

    @Test
    fun licenceNonPayeeSoumiseAuControleBloqueApresTroisJoursSansContact() {
        val maintenant = 10 * jour
        // An unpaid, enforced licence blocks once last contact is more than 3 days old; exactly 3
        // days passes, and a last contact of 0 does not block.
        assertTrue(RegleHorsLigne.bloquer(etat(false, true), maintenant - 3 * jour - 1, 1, maintenant))
        assertFalse(RegleHorsLigne.bloquer(etat(false, true), maintenant - 3 * jour, 1, maintenant))
        assertFalse(RegleHorsLigne.bloquer(etat(true, true), 1, 1, maintenant))
        assertFalse(RegleHorsLigne.bloquer(etat(false, false), 1, 1, maintenant))
        assertFalse(RegleHorsLigne.bloquer(etat(false, true), 0, 1, maintenant))
    }
}
