/*
 * Checks how phone choice lists normalise labels into search keys, then filter and sort by those
 * keys, and which choice stands after the sheet closes.
 */
package com.quavolix.app.telephone.cadre

import com.quavolix.app.telephone.cadre.RegleChoix.Element
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job: long choice sheets on the phone are sorted and searched ignoring accents, case and spaces. */
class RegleChoixTest {
    @Test
    fun rechercheEtTri() {
        // The key trims, collapses inner spaces, lowercases and drops accents.
        assertEquals("elan vital", RegleChoix.cle(" Élan  Vital "))
        val elan = Element("1", "Élan Vital", 3)
        val abc = Element("2", "abc", null)
        val zoo = Element("3", "Zoo vital", null)
        // Every query word must match, in any order and case: "Zoo vital" has "vit" but no "el".
        assertEquals(listOf(elan), RegleChoix.liste(listOf(zoo, elan, abc), "vit EL"))
        // A blank query keeps all items, sorted by key.
        assertEquals(listOf(abc, elan, zoo), RegleChoix.liste(listOf(zoo, elan, abc), "  "))
    }

    @Test
    fun choixApresFermeture() {
        // Closing with no pick keeps the earlier choice; a pick gives its id.
        assertEquals("depart", RegleChoix.apresFermeture("depart", null))
        assertEquals("2", RegleChoix.apresFermeture("depart", Element("2", "x", null)))
    }
}
