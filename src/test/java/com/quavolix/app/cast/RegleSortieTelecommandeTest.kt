package com.quavolix.app.cast

import com.quavolix.app.cast.RegleSortieTelecommande.Action
import com.quavolix.app.cast.RegleSortieTelecommande.Effet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the Cast remote screen closes, stays or reopens according to the TV's signal. */
class RegleSortieTelecommandeTest {
    private val regle = RegleSortieTelecommande.INSTANCE

    @Test
    fun effetDuSignal() {
        assertEquals(Effet.FENETRE, regle.effet(Action.RETOUR, true))
        assertEquals(Effet.FERMER, regle.effet(Action.RETOUR, false))
        for (a in listOf(Action.TELE_ARRETEE, Action.ARRETER, Action.REPRENDRE_TELEPHONE, Action.FIN_DE_SESSION))
            assertEquals(Effet.FERMER, regle.effet(a, true))
        assertEquals(Effet.RESTER, regle.effet(Action.FIN_DU_FILM, true))
        assertEquals(Effet.FERMER, regle.effet(Action.FIN_DU_FILM, false))
        assertEquals(Effet.ROUVRIR, regle.effet(Action.NOUVEL_ENVOI, true))
        assertEquals(Effet.ENVOYER, regle.effet(Action.NOUVEL_ENVOI, false))
        assertEquals(Effet.RESTER, regle.effet(Action.CONTINUER, false))
    }

    @Test
    fun fermetureSeuleSiOuverteEtPasArretee() {
        assertTrue(regle.fermerSeule(true, false))
        assertFalse(regle.fermerSeule(true, true))
        assertFalse(regle.fermerSeule(false, false))
        assertFalse(regle.enCours(false, false, false, false, false))
        assertTrue(regle.enCours(false, false, false, false, true))
    }
}
