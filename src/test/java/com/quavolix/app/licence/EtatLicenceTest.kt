/*
 * Checks the properties EtatLicence derives from its fields: situation, bandeau and
 * peutActiverMaintenant. Each state is built through the etat helper. The file also checks the
 * static helpers for the identifier, received text fields and the privacy address.
 */
package com.quavolix.app.licence

import com.quavolix.app.licence.EtatLicence.Bandeau
import com.quavolix.app.licence.EtatLicence.Situation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The licence state decides the licence page's situation and the trial banner. */
class EtatLicenceTest {
    /**
     * Only status, licensed, blocked, days left and trial start vary; every other positional
     * argument stays the same across all cases.
     */
    private fun etat(status: String, licensed: Boolean = false, blocked: Boolean = false, jours: Int = 5, commence: Boolean = true) =
        EtatLicence(status, licensed, jours, "", 1, true, blocked, "", trialStarted = commence)

    @Test
    fun situationSuitLOrdreDesPriorites() {
        // blocked outranks licensed, licensed outranks an expired status, and the status is
        // matched with its case, so Trial falls to AUTRE.
        assertEquals(Situation.A_ACTIVER, etat("trial", licensed = true, blocked = true).situation)
        assertEquals(Situation.ACTIVE, etat("expired", licensed = true).situation)
        assertEquals(Situation.ESSAI, etat("trial").situation)
        assertEquals(Situation.ESSAI_TERMINE, etat("expired").situation)
        assertEquals(Situation.REVOQUEE, etat("revoked").situation)
        assertEquals(Situation.AUTRE, etat("Trial").situation)
    }

    @Test
    fun bandeauDecompteLesJoursDEssai() {
        // The banner counts days only for an unlicensed, unblocked trial: 1 day becomes the
        // last-day banner, 0 shows none, and a trial not yet begun shows PasCommence with its
        // days.
        assertEquals(Bandeau.Jours(5), etat("trial").bandeau)
        assertEquals(Bandeau.DernierJour, etat("trial", jours = 1).bandeau)
        assertEquals(Bandeau.Aucun, etat("trial", jours = 0).bandeau)
        assertEquals(Bandeau.PasCommence(1), etat("trial", jours = 1, commence = false).bandeau)
        assertEquals(Bandeau.Aucun, etat("trial", licensed = true).bandeau)
        assertEquals(Bandeau.Aucun, etat("trial", blocked = true).bandeau)
        assertEquals(Bandeau.Aucun, etat("expired").bandeau)
    }

    @Test
    fun activationPossibleEnEssaiOuEssaiTermine() {
        assertTrue(etat("trial").peutActiverMaintenant)
        assertTrue(etat("expired").peutActiverMaintenant)
        assertFalse(etat("revoked").peutActiverMaintenant)
        assertFalse(etat("expired", licensed = true).peutActiverMaintenant)
        assertFalse(etat("expired", blocked = true).peutActiverMaintenant)
    }

    @Test
    fun identifiantEtChampsRecus() {
        // ab_-9 is accepted, while abc and null are refused.
        assertTrue(EtatLicence.identifiantValide("ab_-9"))
        assertFalse(EtatLicence.identifiantValide("abc"))
        assertFalse(EtatLicence.identifiantValide(null))
        // The outer space and tab go, \r and \n each become one space, null becomes empty, and a
        // long value is cut to 64 characters.
        assertEquals("a  b", EtatLicence.champ(" a\r\nb\t"))
        assertEquals("", EtatLicence.champ(null))
        assertEquals(64, EtatLicence.champ("   " + "x".repeat(80)).length)
        // French gets its own privacy page, and German falls back to the English one.
        assertEquals("https://site.example/fr/confidentialite/", EtatLicence.adresseConfidentialite("fr"))
        assertEquals("https://site.example/en/privacy-policy/", EtatLicence.adresseConfidentialite("de"))
    }
}
