package com.quavolix.app.telephone.reglages

import com.quavolix.app.telephone.reglages.RegleActivationTelephone.Bouton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the phone licence page offers buying only when it may close, and Back closes it only then. */
class RegleActivationTelephoneTest {
    @Test
    fun boutonsEtRetour() {
        assertEquals(listOf(Bouton.ACHETER, Bouton.DEJA_PAYE, Bouton.QUITTER), RegleActivationTelephone.boutons(true, false))
        assertEquals(listOf(Bouton.J_AI_PAYE, Bouton.FERMER), RegleActivationTelephone.boutons(false, true))
        assertTrue(RegleActivationTelephone.retourFerme(true))
        assertFalse(RegleActivationTelephone.retourFerme(false))
    }
}
