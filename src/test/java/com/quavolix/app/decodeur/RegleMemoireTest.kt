/*
 * Unit tests that fix RegleMemoire's pure rules: the text form of an observation of titles per
 * decoder, how a new title updates it, the order in which a decoder choice is preferred, and the
 * reading of server rules and keys to forget. Each test calls the object's functions directly,
 * with no Android state, so the asserted values are the behaviour a change must keep.
 */
package com.quavolix.app.decodeur

import com.quavolix.app.decodeur.RegleMemoire.Observation
import com.quavolix.app.decodeur.RegleMemoire.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the app remembers which decoder failed on which titles and prefers title, series, device, then dashboard rules. */
class RegleMemoireTest {
    @Test
    fun observationsLuesEtCompletees() {
        // texte() and lireObservation form a round trip, so any change to the text form must
        // change both sides together.
        assertEquals(Observation("d", listOf("a", "b")), RegleMemoire.lireObservation(Observation("d", listOf("a", "b")).texte()))
        // Blank entries after the separator are dropped, so " , " reads as an observation with no
        // titles rather than two empty ones.
        assertEquals(Observation("d", emptyList()), RegleMemoire.lireObservation("d| , "))
        // With no separator, or with an empty part before it, reading gives null instead of an
        // observation.
        assertNull(RegleMemoire.lireObservation("d"))
        assertNull(RegleMemoire.lireObservation("|a"))
        val cinq = Observation("d", listOf("1", "2", "3", "4", "5"))
        // At most five titles are kept: adding "6" to titles 1 to 5 drops the oldest and gives 2
        // to 6.
        assertEquals(listOf("2", "3", "4", "5", "6"), RegleMemoire.observer(cinq, "d", "6").titres)
        // A title already present returns the very same instance, so callers can compare by
        // identity to see that nothing changed.
        assertSame(cinq, RegleMemoire.observer(cinq, "d", "3"))
        // A different decoder starts a fresh observation that holds only the new title.
        assertEquals(Observation("e", listOf("6")), RegleMemoire.observer(cinq, "e", "6"))
        // The device rule holds from two titles on; one title alone is not enough.
        assertTrue(RegleMemoire.regleAppareil(Observation("d", listOf("a", "b"))))
        assertFalse(RegleMemoire.regleAppareil(Observation("d", listOf("a"))))
    }

    @Test
    fun ordreDesPreferences() {
        assertEquals(Preference("t", RegleMemoire.ORIGINE_TITRE), RegleMemoire.prefere("t", "s", "a", "v"))
        assertEquals(Preference("s", RegleMemoire.ORIGINE_SERIE), RegleMemoire.prefere(" ", "s", "a", "v"))
        assertEquals(Preference("a", RegleMemoire.ORIGINE_APPAREIL), RegleMemoire.prefere(null, null, "a", "v"))
        assertEquals(Preference("v", RegleMemoire.ORIGINE_SERVEUR), RegleMemoire.prefere(null, null, null, "v"))
        assertNull(RegleMemoire.prefere(null, "", null, null))
    }

    @Test
    fun reglesDuServeurEtClesAOublier() {
        assertEquals(
            mapOf("hevc" to "c2.b"),
            RegleMemoire.reglesServeur("""{"decoder_rules":[{"format":" HEVC ","decoder":"c2.a"},3,{"format":"hevc","decoder":"c2.b"},{"format":"","decoder":"x"}]}"""),
        )
        assertEquals(emptyMap<String, String>(), RegleMemoire.reglesServeur("pas du json"))
        assertEquals(emptyMap<String, String>(), RegleMemoire.reglesServeur(null))
        val valeurs = mapOf("k1" to "d", "k2" to "autre", "chaine" to "d|a")
        assertEquals(listOf("k1", "chaine"), RegleMemoire.clesAOublier({ valeurs[it] }, listOf("k1", "k2"), "chaine", "d"))
        assertEquals(listOf("x"), RegleMemoire.aucunsAOublier(mapOf("x" to "aucun", "y" to "d", "z" to null)))
    }
}
