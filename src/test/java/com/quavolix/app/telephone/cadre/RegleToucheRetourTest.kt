package com.quavolix.app.telephone.cadre

import org.junit.Assert.assertEquals
import org.junit.Test

/** Job: Back on the phone is handled exactly once, by the key below API 33 and by the callback from 33. */
class RegleToucheRetourTest {
    @Test
    fun unSeulCheminParAppui() {
        for (api in listOf(32, 33)) {
            val parTouche = RegleToucheRetour.agirSurTouche(api, true)
            val parRappel = RegleToucheRetour.agirSurRappel(api)
            assertEquals(api < 33, parTouche)
            assertEquals(1, listOf(parTouche, parRappel).count { it })
        }
        assertEquals(false, RegleToucheRetour.agirSurTouche(32, false))
    }
}
