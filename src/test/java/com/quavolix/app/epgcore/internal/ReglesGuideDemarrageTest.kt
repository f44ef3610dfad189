/*
 * Unit tests for ReglesGuideDemarrage: why the start-up guide step is cut, when it is reported,
 * how its progress is computed and how its report text is laid out.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.epgcore.internal.ReglesGuideDemarrage.Raison
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the start-up guide step is cut at its limits, and a cut or long step is reported with its cause. */
class ReglesGuideDemarrageTest {
    private val r = ReglesGuideDemarrage

    @Test
    fun coupureEtSignalement() {
        // The second argument forces LIMITE_GLOBALE even at 0 ms. From 60 000 ms on, a phase text
        // containing PHASE_BASE gives BASE; at 61 000 ms any other phase gives ECHEANCE; below 60
        // 000 ms there is no reason.
        assertEquals(Raison.LIMITE_GLOBALE, r.raisonHote(0, true, ""))
        assertEquals(Raison.BASE, r.raisonHote(60_000, false, "étape : " + r.PHASE_BASE))
        assertEquals(Raison.ECHEANCE, r.raisonHote(61_000, false, "copie"))
        assertNull(r.raisonHote(59_999, false, "copie"))
        assertTrue(r.doitSignaler(0, Raison.SILENCE))
        // Without a reason, the step is reported only past 60 000 ms, not at exactly 60 000.
        assertTrue(r.doitSignaler(60_001, null))
        assertFalse(r.doitSignaler(60_000, null))
        // The global limit is reached at equal values unless either flag is set.
        assertTrue(r.limiteGlobaleAtteinte(100, 100, false, false))
        assertFalse(r.limiteGlobaleAtteinte(100, 100, true, false))
        assertFalse(r.limiteGlobaleAtteinte(100, 100, false, true))
        assertFalse(r.limiteGlobaleAtteinte(99, 100, false, false))
        // Silence counts as exceeded from 30 000 ms, inclusive.
        assertTrue(r.silenceDepasse(30_000))
        assertFalse(r.silenceDepasse(29_999))
    }

    @Test
    fun avancementEtRapport() {
        assertEquals(0.5f, r.avancement(50, 100)!!, 1e-6f)
        // Progress is capped at 0.95 (99 of 100), a negative count gives 0, and a total of 0 gives
        // null.
        assertEquals(0.95f, r.avancement(99, 100)!!, 1e-6f)
        assertEquals(0f, r.avancement(-1, 100)!!, 0f)
        assertNull(r.avancement(1, 0))
        // A blank phase shows as "aucune", ECHEANCE reads "copie arrêtée à 60 s", and phases are
        // joined with " · ".
        assertEquals(
            "Étape Guide du démarrage coupée : copie arrêtée à 60 s\nDernière phase : aucune\nDurée : 61 s\n" +
                "Octets reçus : 10\nPhases : a · b",
            r.rapport(" ", 61, 10, Raison.ECHEANCE, listOf("a", "b")),
        )
        // With no reason, the heading calls the step long instead of cut.
        assertTrue(r.rapport("x", 70, 0, null, etapes = "e").startsWith("Étape Guide du démarrage longue (plus de 60 s)"))
    }
}
