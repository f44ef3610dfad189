/*
 * Checks how the day's guide update classifies a launch from its label and two flags, whether it
 * forces the download, and the journal lines it writes at the start and end. A label the rule does
 * not list, such as Nouvel abonnement or X, is treated as the subscription's first load.
 */
package com.quavolix.app.hote

import com.quavolix.app.hote.RegleMiseAJourDuJour.Origine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the guide update of the day downloads normally at start-up and forces the download when asked by hand. */
class RegleMiseAJourDuJourTest {
    @Test
    fun origineDuLancement() {
        // The start-up label stays daily only while both flags are false; Mise à jour du guide TV
        // counts as by hand even with both flags false.
        assertEquals(Origine.QUOTIDIENNE, RegleMiseAJourDuJour.origine("Demarrage quavoLix", false, false))
        assertEquals(Origine.A_LA_MAIN, RegleMiseAJourDuJour.origine("Demarrage quavoLix", true, false))
        assertEquals(Origine.A_LA_MAIN, RegleMiseAJourDuJour.origine("Mise à jour au démarrage", false, true))
        assertEquals(Origine.A_LA_MAIN, RegleMiseAJourDuJour.origine("Mise à jour du guide TV", false, false))
        assertEquals(Origine.PREMIER_CHARGEMENT, RegleMiseAJourDuJour.origine("Nouvel abonnement", false, false))
        assertTrue(RegleMiseAJourDuJour.aRevoirAuRetour("Mise à jour au démarrage", false, false))
        assertFalse(RegleMiseAJourDuJour.quotidienne("Mise à jour du catalogue", false, false))
    }

    @Test
    fun telechargementForceHorsDemarrage() {
        // At start-up the download is forced only when the flag is true, while a new subscription
        // forces it with the flag false.
        assertFalse(RegleMiseAJourDuJour.telechargementForce("Mise à jour au démarrage", false))
        assertTrue(RegleMiseAJourDuJour.telechargementForce("Mise à jour au démarrage", true))
        assertTrue(RegleMiseAJourDuJour.telechargementForce("Nouvel abonnement", false))
    }

    @Test
    fun lignesDuJournal() {
        assertEquals("Origine : démarrage (une par jour et par abonnement)",
            RegleMiseAJourDuJour.ligneDebut("Demarrage quavoLix", false, false))
        assertEquals("Premier chargement de l'abonnement : début (« X »)", RegleMiseAJourDuJour.ligneDebut("X", false, false))
        assertEquals("Premier chargement de l'abonnement : terminé", RegleMiseAJourDuJour.ligneFin("X", false, false))
    }
}
