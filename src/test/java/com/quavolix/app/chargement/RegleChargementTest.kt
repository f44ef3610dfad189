/*
 * Checks the rules for reloading a catalogue list. aTelecharger decides from two flags and an age
 * in milliseconds, inchangee compares two tags with a size, and resteAEnregistrer combines three
 * values. It also checks that LesPlusRecentes reads a malformed JSON list.
 */
package com.quavolix.app.chargement

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: a catalogue list is downloaded again when asked or when its copy is over 24 h old, and skipped when unchanged. */
class RegleChargementTest {
    /**
     * One hour in milliseconds.
     */
    private val heure = 3_600_000L

    @Test
    fun retelechargerUneListe() {
        // A download happens when the first flag is set, and also when both flags are false.
        assertTrue(RegleChargement.aTelecharger(true, true, 0))
        assertTrue(RegleChargement.aTelecharger(false, false, 0))
        // With the second flag alone, an age of 24 h downloads and 23 h does not. A negative age
        // downloads.
        assertTrue(RegleChargement.aTelecharger(false, true, 24 * heure))
        assertFalse(RegleChargement.aTelecharger(false, true, 23 * heure))
        assertTrue(RegleChargement.aTelecharger(false, true, -1))
    }

    @Test
    fun listeInchangeeEtEnregistrement() {
        assertTrue(RegleChargement.inchangee("e1", "e1", 200))
        assertFalse(RegleChargement.inchangee("e1", "e2", 200))
        // Equal tags with a size of 0 do not count as unchanged, and blank tags never match.
        assertFalse(RegleChargement.inchangee("e1", "e1", 0))
        assertFalse(RegleChargement.inchangee(" ", " ", 200))
        assertTrue(RegleChargement.premierRemplissage(0))
        // resteAEnregistrer is true only when both flags are true.
        assertTrue(RegleChargement.resteAEnregistrer(true, heure, true))
        assertFalse(RegleChargement.resteAEnregistrer(false, heure, true))
        assertFalse(RegleChargement.resteAEnregistrer(true, heure, false))
    }

    @Test(timeout = 20_000)
    fun listeAvecUneAccoladeEnTrop() {
        // An extra closing brace follows the first object, and the timeout fails the test rather
        // than letting it hang.
        val liste = """[{"stream_id":"1","name":"A"}},{"stream_id":"2","name":"B"}]"""
        // Both objects are still read despite the extra brace.
        assertEquals(2, LesPlusRecentes("stream_id", 10, emptySet()).lire(liste.byteInputStream()).titres)
    }
}
