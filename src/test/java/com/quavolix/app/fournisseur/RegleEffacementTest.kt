/*
 * Unit tests for RegleEffacement: the order in which a provider's tables are cleared, the journal
 * line that sums up the work, and how ids are split by the time since they were last seen.
 */
package com.quavolix.app.fournisseur

import org.junit.Assert.assertEquals
import org.junit.Test

/** Job: deleting a provider clears its tables biggest first, logs the work, and sets aside ids unseen for 30 days. */
class RegleEffacementTest {
    private val jour = 24L * 60 * 60 * 1000

    @Test
    fun ordreEtLigneDeJournal() {
        // Tables are sorted by row count, largest first, with ties broken by name; an empty table
        // ("d") is left out.
        assertEquals(listOf("a", "b", "c"), RegleEffacement.ordre(mapOf("c" to 5L, "b" to 10L, "a" to 10L, "d" to 0L)))
        // Milliseconds are written as seconds with a decimal comma: 3400 becomes "3,4 s".
        assertEquals(
            "Effacement du fournisseur : film 1200 lignes en 3,4 s · serie 5 lignes en 0,1 s · total 3,5 s",
            RegleEffacement.ligne(listOf(RegleEffacement.Table("film", 1200, 3400), RegleEffacement.Table("serie", 5, 100)), 3_500),
        )
        // With no tables, the line says "aucune ligne" and keeps the total.
        assertEquals("Effacement du fournisseur : aucune ligne · total 0,0 s", RegleEffacement.ligne(emptyList(), 0))
    }

    @Test
    fun sansAbonnementDepuisTrenteJours() {
        val maintenant = 40 * jour
        // "vieux", last seen 35 days ago, is set aside; "jeune", seen 29 days ago, keeps its time;
        // "jamais", with no time, is stamped with now.
        val (anciens, recents) = RegleEffacement.sansAbonnement(
            setOf("vieux", "jeune"), setOf("jamais"),
            mapOf("vieux" to 5 * jour, "jeune" to maintenant - 29 * jour), maintenant,
        )
        assertEquals(listOf("vieux"), anciens)
        assertEquals(mapOf("jeune" to maintenant - 29 * jour, "jamais" to maintenant), recents)
    }
}
