/*
 * Checks Normalisation's text folding, and the prefix match that the search uses.
 */
package com.quavolix.app.recherche

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The search normalisation that the search and the actor page rest on. */
class NormalisationTest {
    private val n = Normalisation.INSTANCE

    @Test
    fun texteMotsEtSecondeForme() {
        // The text is lower-cased, its accents are removed and the apostrophe becomes a space.
        assertEquals("l ile oubliee", Normalisation.texte("L'Île Oubliée"))
        assertEquals("quai", Normalisation.texte("Quai"))
        assertEquals(listOf("anne", "martin"), Normalisation.mots(" Anne  Martin "))
        // texteRecherche appends a second form with the apostrophe's words joined, so «lile» also
        // matches.
        assertEquals("l ile oubliee lile", n.texteRecherche("L'Île Oubliée"))
        assertTrue(n.estAnnee("2019"))
        assertFalse(n.estAnnee("20a9"))
    }

    @Test
    fun chaqueMotDeLaRequeteCommenceUnMotDuTitre() {
        // Each query word must start some title word: «mai» starts «maison», «ort» only lies
        // inside «port», and one unmatched word fails the whole query.
        assertTrue(n.contient("la maison du port", listOf("port", "mai")))
        assertFalse(n.contient("la maison du port", listOf("ort")))
        assertFalse(n.contient("la maison du port", listOf("port", "quai")))
    }
}
