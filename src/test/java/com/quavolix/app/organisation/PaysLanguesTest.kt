package com.quavolix.app.organisation

import org.junit.Assert.assertEquals
import org.junit.Test

/** The country detection that the guide import rests on reads provider headers and sigles (its table stays empty). */
class PaysLanguesTest {

    @Test
    fun enTeteEtSiglesSansTableNeDonnentRien() {
        val rien = PaysLangues.Code(null, null)
        assertEquals(rien, PaysLangues.detecter("|FR| Quai Première", "Info HD"))
        assertEquals(rien, PaysLangues.detecter("", "Chaînes TNT"))
    }
}
