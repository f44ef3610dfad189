/*
 * Checks the step order of casting, taking playback back to the phone and zapping. RegleOrdreEnvoi
 * is given fake step objects that append a word to a list on each call. Booleans passed to the
 * fakes decide which step fails. Each test compares the returned Issue with the recorded sequence,
 * in particular that libererTele comes last after a failure once the TV was occupied.
 */
package com.quavolix.app.cast

import com.quavolix.app.cast.RegleOrdreEnvoi.Issue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Job: casting, taking playback back to the phone and zapping run their steps in order and free the TV on failure. */
class RegleOrdreEnvoiTest {

    /**
     * connexion, version and charge set what attendreConnexionRendue, versionPasse and
     * chargerSurTele return.
     */
    private class Envoi(val connexion: Boolean, val version: Boolean, val charge: Boolean) : RegleOrdreEnvoi.Etapes {
        val pas = mutableListOf<String>()
        override fun noterReprise() { pas += "noter" }
        override fun arreterTelephone() { pas += "arreter" }
        override fun attendreConnexionRendue() = connexion.also { pas += "connexion" }
        /**
         * versionPasse records nothing, so it never shows in pas.
         */
        override fun versionPasse() = version
        override fun occuperParTele() { pas += "occuper" }
        override fun chargerSurTele() = charge.also { pas += "charger" }
        override fun libererTele() { pas += "liberer" }
    }

    /**
     * pause and charge set what attendrePause and chargerSurTele return, while attendreTeleArretee
     * always succeeds.
     */
    private class Zap(val pause: Boolean, val charge: Boolean) : RegleOrdreEnvoi.EtapesZapping {
        val pas = mutableListOf<String>()
        override fun fermerFluxTele() { pas += "fermer" }
        override fun attendreTeleArretee() = true.also { pas += "arretee" }
        override fun noterFermeture() { pas += "noter" }
        override fun attendrePause() = pause.also { pas += "pause" }
        override fun occuperParTele() { pas += "occuper" }
        override fun chargerSurTele() = charge.also { pas += "charger" }
        override fun libererTele() { pas += "liberer" }
    }

    @Test
    fun envoiDansLOrdreEtTeleLibereeSiElleRefuse() {
        val ok = Envoi(true, true, true)
        assertEquals(Issue.ENVOYE, RegleOrdreEnvoi.envoyer(ok))
        // On success the order is: note the resume point, stop the phone, wait for the connection,
        // occupy the TV, then load. The TV is not freed.
        assertEquals(listOf("noter", "arreter", "connexion", "occuper", "charger"), ok.pas)
        val refus = Envoi(true, true, false)
        assertEquals(Issue.REFUSE_PAR_LA_TELE, RegleOrdreEnvoi.envoyer(refus))
        // A load refused by the TV ends with freeing it.
        assertEquals("liberer", refus.pas.last())
        assertEquals(Issue.CONNEXION_NON_RENDUE, RegleOrdreEnvoi.envoyer(Envoi(false, true, true)))
        val version = Envoi(true, false, true)
        assertEquals(Issue.VERSION_REFUSEE, RegleOrdreEnvoi.envoyer(version))
        // A refused version stops before the TV is occupied, so there is nothing to free.
        assertFalse("occuper" in version.pas)
    }

    @Test
    fun repriseSurLeTelephoneALaPositionLueAvantLArret() {
        val pas = mutableListOf<String>()
        var reprise = -1L
        // The position drops to 0 once arreterTele runs. This lets the resumed position show
        // whether it was read before the stop.
        val etapes = object : RegleOrdreEnvoi.EtapesReprise {
            var position = 42_000L
            override fun arreterTele() { pas += "arreter"; position = 0 }
            override fun attendreConnexionRendue() = true
            override fun attendreTeleArretee() = true
            override fun libererTele() { pas += "liberer" }
            override fun positionTele() = position
            override fun reprendreTelephone(position: Long) { reprise = position }
        }
        assertEquals(true, RegleOrdreEnvoi.reprendre(etapes))
        // Getting 42 000 rather than 0 proves positionTele was read before arreterTele.
        assertEquals(42_000L, reprise)
        assertEquals(listOf("arreter", "liberer"), pas)
    }

    @Test
    fun zappingLibereLaTeleAChaqueEchec() {
        val ok = Zap(true, true)
        assertEquals(Issue.ENVOYE, RegleOrdreEnvoi.zapper(ok))
        // Zapping closes the TV stream, waits until it stops and notes the closure. It then waits
        // for the pause, occupies the TV and loads.
        assertEquals(listOf("fermer", "arretee", "noter", "pause", "occuper", "charger"), ok.pas)
        val sansPause = Zap(false, true)
        // A pause that never comes is reported as CONNEXION_NON_RENDUE and still frees the TV.
        assertEquals(Issue.CONNEXION_NON_RENDUE, RegleOrdreEnvoi.zapper(sansPause))
        assertEquals("liberer", sansPause.pas.last())
        val refus = Zap(true, false)
        assertEquals(Issue.REFUSE_PAR_LA_TELE, RegleOrdreEnvoi.zapper(refus))
        assertEquals("liberer", refus.pas.last())
    }
}
