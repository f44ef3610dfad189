package com.quavolix.app.licence

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: list mode asks to start the trial only when it has not begun, and sends only real channels. */
class RegleEssaiListeTest {
    private val regle = RegleEssaiListe.INSTANCE

    @Test
    fun demarrageDemandeSansEtatOuEssaiPasCommence() {
        assertTrue(regle.demanderDemarrage(null))
        assertTrue(regle.demanderDemarrage(EtatLicence("trial", false, 7, "", 1, true, false, "", trialStarted = false)))
        assertFalse(regle.demanderDemarrage(EtatLicence("trial", false, 7, "", 1, true, false, "")))
    }

    @Test
    fun envoiAUneListeSeulementAvecDesCanaux() {
        assertTrue(regle.envoyerAUneListe(1))
        assertFalse(regle.envoyerAUneListe(0))
    }
}
