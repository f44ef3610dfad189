/*
 * Checks the realignment rule and the clock rule on their singletons. recaler must see every
 * condition at once, ligne builds the journal text, and the clock rule says when to reread the
 * clock and which failures are expected.
 */
package com.quavolix.app.lofareplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

/** Job: a replay stuck loading is realigned on the data already on disk after a clock jump. */
class RegleRecalageLofaTest {
    private val r = RegleRecalageLofa.INSTANCE
    private val mio = 1_048_576L

    @Test
    fun recalerSeulementAvecToutesLesConditions() {
        // Cases shown: loading 3 000 ms or more, at least one mebibyte on disk, and either a clock
        // jump or a reserve as low as -2 500, where -1 999 is not enough; the last flag true
        // refuses.
        assertTrue(r.recaler(true, 4_000, 2 * mio, 0, -2_500, false))
        assertTrue(r.recaler(true, 3_000, mio, 1, 0, false))
        assertFalse(r.recaler(true, 4_000, 2 * mio, 0, -1_999, false))
        assertFalse(r.recaler(true, 4_000, 2 * mio, 1, 0, true))
        assertFalse(r.recaler(false, 4_000, 2 * mio, 1, 0, false))
        assertFalse(r.recaler(true, 2_999, 2 * mio, 1, 0, false))
        assertFalse(r.recaler(true, 4_000, mio - 1, 1, 0, false))
        // The line rounds toward zero: 4 500 ms reads 4 s, 2 Mio plus 5 bytes reads 2 Mo, and -2
        // 500 reads -2 s.
        assertEquals(
            "RECALAGE : lecteur en chargement depuis 4 s avec 2 Mo non lus sur le disque · sauts d'horloge 1 · " +
                "réserve brute -2 s : lecteur recalé sur les données du disque, sans nouvelle connexion",
            r.ligne(4_500, 2 * mio + 5, 1, -2_500),
        )
    }

    @Test
    fun horlogeARelireEtEchecsAttendus() {
        val h = RegleHorloge.INSTANCE
        // A missing or negative age, or one reaching AGE_MAX_MS, means rereading; IO and number
        // format errors are expected, and a plain runtime error is not.
        assertTrue(h.aRelire(null))
        assertTrue(h.aRelire(-1))
        assertTrue(h.aRelire(RegleHorloge.AGE_MAX_MS))
        assertFalse(h.aRelire(RegleHorloge.AGE_MAX_MS - 1))
        assertTrue(h.echecAttendu(IOException()))
        assertTrue(h.echecAttendu(NumberFormatException()))
        assertFalse(h.echecAttendu(RuntimeException()))
    }
}
