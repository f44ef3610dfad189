/*
 * Checks how RegleTunnel chooses between tunnel and normal playback and gives the reason, how it
 * sorts playback errors and sound signatures, the mode line it shows, and how SurveillanceTunnel
 * watches a seek across a pause.
 */
package com.quavolix.app.vod.player

import com.quavolix.app.vod.player.RegleTunnel.Faits
import com.quavolix.app.vod.player.RegleTunnel.Mode
import com.quavolix.app.vod.player.RegleTunnel.Raison
import com.quavolix.app.vod.player.SurveillanceTunnel.Cause
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: films play in tunnel mode unless a known fact blocks it, and the reason is shown; sound refusals are told apart. */
class RegleTunnelTest {
    /**
     * Sets only reglageAuto; the other facts keep their defaults, and those defaults alone let
     * choisir pick tunnel mode.
     */
    private val auto = Faits(reglageAuto = true)

    @Test
    fun premierFaitBloquantDonneLaRaison() {
        assertEquals(Mode(true), RegleTunnel.choisir(auto))
        // An off setting wins even when software decoding is also true, and a normal return for
        // this title wins over a failure marked below.
        assertEquals(Mode(false, Raison.REGLAGE), RegleTunnel.choisir(Faits(reglageAuto = false, decodageLogiciel = true)))
        assertEquals(Mode(false, Raison.RETOUR_NORMAL), RegleTunnel.choisir(auto.copy(retourNormalCeTitre = true, marqueEnEchec = true)))
        assertEquals(Mode(false, Raison.ECHEC_PRECEDENT), RegleTunnel.choisir(auto.copy(marqueEnEchec = true)))
        assertEquals(Mode(false, Raison.LOGICIEL), RegleTunnel.choisir(auto.copy(decodageLogiciel = true)))
        assertEquals(Mode(false, Raison.DECODEUR), RegleTunnel.choisir(auto.copy(decodeurAnnonceTunnel = false)))
        assertEquals(Mode(false, Raison.SON), RegleTunnel.choisir(auto.copy(sonLisibleTunnel = false)))
        assertEquals(Mode(false, Raison.SON_REFUSE), RegleTunnel.choisir(auto.copy(sonRefuseParLaTv = true)))
        // A decoder that has not said whether it tunnels (null) does not block tunnel mode.
        assertEquals(Mode(true), RegleTunnel.choisir(auto.copy(decodeurAnnonceTunnel = null, sonLisibleTunnel = true)))
    }

    @Test
    fun erreursEtSignatureDuSon() {
        // The signature joins the name, the channel count and ampli or tv with bars; a null name
        // becomes "?".
        val ampli = RegleTunnel.signatureSon("Sony", 2, true)
        assertEquals("Sony|2|ampli", ampli)
        assertEquals("?|6|tv", RegleTunnel.signatureSon(null, 6, false))
        // No picture while the sound goes to an amplifier is turned into a sound refusal; a frozen
        // position on a tv keeps its cause.
        assertEquals(Cause.REFUS_DU_SON, RegleTunnel.causeReelle(Cause.PAS_D_IMAGE, ampli))
        assertEquals(Cause.POSITION_FIGEE, RegleTunnel.causeReelle(Cause.POSITION_FIGEE, "x|2|tv"))
        // 4001, decoder init failure, counts as a decoder error; 4005, unsupported format, does
        // not.
        assertTrue(RegleTunnel.estErreurDeDecodeur(4001))
        assertFalse(RegleTunnel.estErreurDeDecodeur(4005))
        // 5002 counts as a sound error with no mime type, and 4001 counts when the given type is
        // audio but not video.
        assertTrue(RegleTunnel.estErreurDuSon(5002, null))
        assertTrue(RegleTunnel.estErreurDuSon(4001, "audio/ac3"))
        assertFalse(RegleTunnel.estErreurDuSon(4001, "video/avc"))
    }

    @Test
    fun ligneAffichee() {
        val t = object : RegleTunnel.Textes {
            override fun ligne(mode: String) = "Mode : $mode"
            override fun tunnel() = "tunnel"
            override fun normal() = "normal"
            override fun normalAvecRaison(raison: String) = "normal ($raison)"
            override fun raison(raison: Raison) = raison.name
        }
        // In tunnel mode the reason is left out of the line.
        assertEquals("Mode : tunnel", RegleTunnel.ligne(Mode(true, Raison.SON), t))
        assertEquals("Mode : normal", RegleTunnel.ligne(RegleTunnel.NORMAL_SANS_RAISON, t))
        assertEquals("Mode : normal (SON)", RegleTunnel.ligne(Mode(false, Raison.SON), t))
    }

    @Test
    fun unSautPendantLaPauseNeCompteQuApresLaReprise() {
        val s = SurveillanceTunnel()
        s.ouvrir(); s.imageAffichee()
        s.lectureAttendue(0, true)
        assertEquals(null, s.verifier(1_000, 1_000))
        // Pause, a seek to 60 s while paused, play again 7 s later: the first check finds the position not moved yet.
        s.lectureAttendue(2_000, false)
        s.saut(3_000, 60_000)
        s.lectureAttendue(10_000, true)
        assertEquals(null, s.verifier(10_000, 60_000))
        // The 7 s spent paused do not count: at 16 s, 6 s after play resumed, the 60 s position
        // has not moved and the seek is reported as blocked.
        assertEquals(Cause.SAUT_BLOQUE, s.verifier(16_000, 60_000))
    }
}
