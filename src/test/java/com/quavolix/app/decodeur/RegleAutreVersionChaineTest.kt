/*
 * Checks which other versions of a failing channel are offered and in what order, and which
 * failures lead to an offer. versions filters candidate names against the current one,
 * proposerApresAbandon decides from a Panne and an optional code, and pleineHd spots full-HD
 * names.
 */
package com.quavolix.app.decodeur

import com.quavolix.app.decodeur.RegleAutreVersionChaine.Panne
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: when a channel fails, the other versions of it are offered, closest quality first, never full HD or offline ones. */
class RegleAutreVersionChaineTest {
    /**
     * Both lambdas are identity, so plain strings stand for channels.
     */
    private fun versions(courante: String, candidates: List<String>, horsLigne: Set<String> = emptySet(), sens: Boolean = false) =
        RegleAutreVersionChaine.versions(courante, candidates, { it }, { it }, horsLigne, sens)

    @Test
    fun autresVersionsDeLaMemeChaine() {
        val toutes = listOf("FR | TF1 SD", "FR | TF1", "FR | TF1 HD", "FR | TF1 FHD", "FR | TF1 UHD", "FR | M6 HD", "FR | TF1 4K")
        // From FR | TF1, only SD and HD are offered. FHD, UHD and 4K are left out, and M6 is
        // another channel.
        assertEquals(listOf("FR | TF1 SD", "FR | TF1 HD"), versions("FR | TF1", toutes))
        // A version marked offline is dropped.
        assertEquals(listOf("FR | TF1 SD"), versions("FR | TF1", toutes, horsLigne = setOf("FR | TF1 HD")))
        // With sens true from HD, the plain version comes before SD.
        assertEquals(listOf("FR | TF1", "FR | TF1 SD"), versions("FR | TF1 HD", toutes, sens = true))
        // From 4K nothing is offered.
        assertEquals(emptyList<String>(), versions("FR | TF1 4K", toutes))
    }

    @Test
    fun proposerSelonLaPanne() {
        // A refusal offers other versions on 403 but not on 401.
        assertTrue(RegleAutreVersionChaine.proposerApresAbandon(Panne.REFUS, 403))
        assertFalse(RegleAutreVersionChaine.proposerApresAbandon(Panne.REFUS, 401))
        // A lost connection never offers, while not found and exhausted reopens always do.
        assertFalse(RegleAutreVersionChaine.proposerApresAbandon(Panne.CONNEXION_PERDUE, 404))
        assertTrue(RegleAutreVersionChaine.proposerApresAbandon(Panne.INTROUVABLE, null))
        assertTrue(RegleAutreVersionChaine.proposerApresAbandon(Panne.REOUVERTURES_EPUISEES, null))
        assertTrue(RegleAutreVersionChaine.proposerApresAbandon(Panne.AUTRE, 410))
        // AUTRE offers only when a code is given.
        assertFalse(RegleAutreVersionChaine.proposerApresAbandon(Panne.AUTRE, null))
        assertTrue(RegleAutreVersionChaine.pleineHd("TF1 Full HD"))
        assertTrue(RegleAutreVersionChaine.pleineHd("TF1 1080p"))
        // 1080 must stand apart: 10800 is not full HD.
        assertFalse(RegleAutreVersionChaine.pleineHd("TF1 10800"))
    }
}
