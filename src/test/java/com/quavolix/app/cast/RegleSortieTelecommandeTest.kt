/*
 * Checks the rules that decide what the Cast remote screen does. effet maps an Action and a
 * boolean to an Effet, and fermerSeule and enCours combine plain booleans.
 */
package com.quavolix.app.cast

import com.quavolix.app.cast.RegleSortieTelecommande.Action
import com.quavolix.app.cast.RegleSortieTelecommande.Effet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the Cast remote screen closes, stays or reopens according to the TV's signal. */
class RegleSortieTelecommandeTest {

    @Test
    fun effetDuSignal() {
        // RETOUR gives FENETRE when the boolean is true and closes otherwise.
        assertEquals(Effet.FENETRE, RegleSortieTelecommande.effet(Action.RETOUR, true))
        assertEquals(Effet.FERMER, RegleSortieTelecommande.effet(Action.RETOUR, false))
        // These four actions close whatever the boolean is.
        for (a in listOf(Action.TELE_ARRETEE, Action.ARRETER, Action.REPRENDRE_TELEPHONE, Action.FIN_DE_SESSION))
            assertEquals(Effet.FERMER, RegleSortieTelecommande.effet(a, true))
        // FIN_DU_FILM keeps the screen only when the boolean is true.
        assertEquals(Effet.RESTER, RegleSortieTelecommande.effet(Action.FIN_DU_FILM, true))
        assertEquals(Effet.FERMER, RegleSortieTelecommande.effet(Action.FIN_DU_FILM, false))
        // NOUVEL_ENVOI reopens when the boolean is true and sends otherwise.
        assertEquals(Effet.ROUVRIR, RegleSortieTelecommande.effet(Action.NOUVEL_ENVOI, true))
        assertEquals(Effet.ENVOYER, RegleSortieTelecommande.effet(Action.NOUVEL_ENVOI, false))
        assertEquals(Effet.RESTER, RegleSortieTelecommande.effet(Action.CONTINUER, false))
    }

    @Test
    fun fermetureSeuleSiOuverteEtPasArretee() {
        // fermerSeule is true only for the pair true, false.
        assertTrue(RegleSortieTelecommande.fermerSeule(true, false))
        assertFalse(RegleSortieTelecommande.fermerSeule(true, true))
        assertFalse(RegleSortieTelecommande.fermerSeule(false, false))
        // enCours is false when all five are false, and the last argument alone is enough to make
        // it true.
        assertFalse(RegleSortieTelecommande.enCours(false, false, false, false, false))
        assertTrue(RegleSortieTelecommande.enCours(false, false, false, false, true))
    }
}
