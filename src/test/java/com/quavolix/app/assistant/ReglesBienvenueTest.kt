/*
 * Checks ReglesBienvenue's pure rules: when the wizard opens, its starting language and
 * preselected options, what the Xtream or M3U form still lacks, and which licence banner shows, if
 * any.
 */
package com.quavolix.app.assistant

import com.quavolix.app.assistant.ReglesBienvenue.Bandeau
import com.quavolix.app.assistant.ReglesBienvenue.Defauts
import com.quavolix.app.assistant.ReglesBienvenue.Manque
import com.quavolix.app.assistant.ReglesBienvenue.Onglet
import com.quavolix.app.licence.EtatLicence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the welcome wizard opens on a new install, checks the provider form and pre-selects the first-run options. */
class ReglesBienvenueTest {
    @Test
    fun ouvertureEtDefauts() {
        // Opens only when the first flag is set and the second is not; that second flag set also
        // makes defauts return null.
        assertTrue(ReglesBienvenue.aOuvrir(true, false))
        assertFalse(ReglesBienvenue.aOuvrir(true, true))
        assertFalse(ReglesBienvenue.aOuvrir(false, false))
        // The device language matches whatever its case; an unknown one falls back to en even when
        // en is absent from the list.
        assertEquals("fr", ReglesBienvenue.langueDeDepart("FR", listOf("fr", "en")))
        assertEquals("en", ReglesBienvenue.langueDeDepart("de", listOf("fr")))
        // With the four last flags false, the language and all three options are preselected; with
        // all four true, none is.
        assertEquals(Defauts("fr", true, true, true), ReglesBienvenue.defauts(true, false, "fr", listOf("fr"), false, false, false, false))
        assertEquals(Defauts(null, false, false, false), ReglesBienvenue.defauts(true, false, "fr", listOf("fr"), true, true, true, true))
        assertNull(ReglesBienvenue.defauts(true, true, "fr", listOf("fr"), false, false, false, false))
    }

    @Test
    fun formulaireDuFournisseur() {
        // A server that is only a scheme, once trimmed, is still missing, while a bare host
        // without scheme passes; a blank identifier counts as missing.
        assertEquals(Manque.SERVEUR, ReglesBienvenue.manque(Onglet.XTREAM, " https:// ", "u", "p", ""))
        assertEquals(Manque.IDENTIFIANT, ReglesBienvenue.manque(Onglet.XTREAM, "http://h", " ", "p", ""))
        assertEquals(Manque.MOT_DE_PASSE, ReglesBienvenue.manque(Onglet.XTREAM, "http://h", "u", "", ""))
        assertNull(ReglesBienvenue.manque(Onglet.XTREAM, "h.example", "u", "p", ""))
        // The link is trimmed and its scheme matched whatever its case; ftp is refused as invalid.
        assertEquals(Manque.LIEN, ReglesBienvenue.manque(Onglet.M3U, "", "", "", "  "))
        assertEquals(Manque.LIEN_INVALIDE, ReglesBienvenue.manque(Onglet.M3U, "", "", "", "ftp://l"))
        assertNull(ReglesBienvenue.manque(Onglet.M3U, "", "", "", " HTTPS://l/get.m3u "))
    }

    @Test
    fun bandeauDeLicence() {
        fun etat(status: String, licensed: Boolean, jours: Int) = EtatLicence(status, licensed, jours, "", 1, true, false, "")
        // A licensed trial shows the active banner; an unlicensed one shows its days and price,
        // but nothing shows at zero days, once expired or without a state.
        assertEquals(Bandeau.LicenceActive, ReglesBienvenue.bandeau(etat("trial", true, 5), "5 €"))
        assertEquals(Bandeau.Essai(5, "5 €", false), ReglesBienvenue.bandeau(etat("trial", false, 5), "5 €"))
        assertNull(ReglesBienvenue.bandeau(etat("trial", false, 0), null))
        assertNull(ReglesBienvenue.bandeau(etat("expired", false, 5), null))
        assertNull(ReglesBienvenue.bandeau(null, null))
    }
}
