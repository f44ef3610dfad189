package com.quavolix.app.telephone

import com.quavolix.app.telephone.RegleAppareilTelephone.Ecran
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: a touch phone under 600 dp, not in TV mode, opens the phone interface; anything else the TV one. */
class RegleAppareilTelephoneTest {
    private val r = RegleAppareilTelephone.INSTANCE

    @Test
    fun telephoneOuEcranPrincipal() {
        assertTrue(r.estTelephone(false, true, 360))
        assertFalse(r.estTelephone(false, true, 600))
        assertFalse(r.estTelephone(false, true, 0))
        assertFalse(r.estTelephone(true, true, 360))
        assertFalse(r.estTelephone(false, false, 360))
        assertEquals(Ecran.TELEPHONE, r.ecran(true, true))
        assertEquals(Ecran.PRINCIPAL, r.ecran(true, false))
        assertEquals(Ecran.PRINCIPAL, r.ecran(false, true))
    }
}
