/*
 * Checks RegleActivation: which action the activation screen takes, when a shown code expires, and
 * when the screen may close.
 */
package com.quavolix.app.licence

import com.quavolix.app.licence.RegleActivation.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the online activation screen checks, asks for a code or waits, and closes only once allowed. */
class RegleActivationTest {
    /**
     * A trial state with 3 days left in which only licensed and blocked vary.
     */
    private fun etat(licensed: Boolean, blocked: Boolean) =
        EtatLicence("trial", licensed, 3, "", 1, true, blocked, "")

    @Test
    fun actionSelonDemarragePremierTourEtReessai() {
        // With the second value below the first, a default call checks and a retry outside
        // start-up waits. Once it is past, a default call asks for a code and a retry checks. With
        // no first value, a code is asked for.
        assertEquals(Action.ATTENDRE, RegleActivation.action(10_000, 7_000, demarrage = false, reessai = true))
        assertEquals(Action.VERIFIER, RegleActivation.action(10_000, 7_000))
        assertEquals(Action.DEMANDER_CODE, RegleActivation.action(10_000, 12_000))
        assertEquals(Action.VERIFIER, RegleActivation.action(10_000, 12_000, reessai = true))
        assertEquals(Action.DEMANDER_CODE, RegleActivation.action(null, 0))
    }

    @Test
    fun expirationAjouteLaValiditeDuCode() {
        val code = CodeActivation(false, "AB12", "AB-12", "https://q", "", 900)
        // The expiry is the start time plus the validity in seconds times 1 000: 1 000 + 900 × 1
        // 000.
        assertEquals(1_000L + 900_000L, RegleActivation.expiration(1_000, code))
    }

    @Test
    fun fermetureDemandeUnEtatConnuNonBloqueEtPayeSurListe() {
        // No state, or a blocked one, keeps the screen open; in list trial mode only a paid
        // licence lets it close.
        assertFalse(RegleActivation.peutFermer(null))
        assertFalse(RegleActivation.peutFermer(etat(licensed = true, blocked = true)))
        assertTrue(RegleActivation.peutFermer(etat(licensed = false, blocked = false)))
        assertFalse(RegleActivation.peutFermer(etat(licensed = false, blocked = false), essaiSurListe = true))
        assertTrue(RegleActivation.peutFermer(etat(licensed = true, blocked = false), essaiSurListe = true))
    }
}
