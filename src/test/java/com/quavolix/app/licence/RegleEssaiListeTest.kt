package com.quavolix.app.licence

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: list mode asks to start the trial only when it has not begun, and sends only real channels. */
class RegleEssaiListeTest {

    @Test
    fun demarrageDemandeSansEtatOuEssaiPasCommence() {
        assertTrue(RegleEssaiListe.demanderDemarrage(null))
        assertTrue(RegleEssaiListe.demanderDemarrage(EtatLicence("trial", false, 7, "", 1, true, false, "", trialStarted = false)))
        assertFalse(RegleEssaiListe.demanderDemarrage(EtatLicence("trial", false, 7, "", 1, true, false, "")))
    }

    @Test
    fun envoiAUneListeSeulementAvecDesCanaux() {
        assertTrue(RegleEssaiListe.envoyerAUneListe(1))
        assertFalse(RegleEssaiListe.envoyerAUneListe(0))
    }
}
