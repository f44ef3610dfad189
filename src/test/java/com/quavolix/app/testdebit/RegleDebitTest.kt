/*
 * Checks the speed-test rules. decider takes the current quality rank, ranks on offer and one or
 * two measured rates, and returns a verdict, a chosen rank, a usable rate, sufficiency,
 * irregularity and a bottleneck. Helpers cover the usable rate, bottleneck, rank from picture
 * height, top quality for a rate, retries and the graph position. Separate verdicts grade live TV
 * and replay forms.
 */
package com.quavolix.app.testdebit

import com.quavolix.app.testdebit.RegleDebit.Forme
import com.quavolix.app.testdebit.RegleDebit.Goulot
import com.quavolix.app.testdebit.RegleDebit.Verdict
import com.quavolix.app.testdebit.RegleDebit.VerdictReplay
import com.quavolix.app.testdebit.RegleDebit.VerdictTv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the speed test says whether the current quality holds, which lower quality to pick, and how live TV and replay will play. */
class RegleDebitTest {
    @Test
    fun qualiteTenueOuABaisser() {
        // One 20 Mbit/s measure yields 14 Mbit/s usable, 70 %, enough to keep rank 3.
        val tient = RegleDebit.decider(3, 0, listOf(1, 2), 20_000_000, null)
        assertEquals(Verdict.TIENT, tient.verdict)
        assertEquals(14_000_000L, tient.utilisableBps)
        // The two measures differ, 20 and 15 Mbit/s, so the result is flagged irregular; rank 2 is
        // picked from the lower ranks on offer.
        val baisse = RegleDebit.decider(4, 0, listOf(3, 2, 2, 1), 20_000_000, 15_000_000, tvDebit = 5_000_000)
        assertEquals(Verdict.BAISSER, baisse.verdict)
        assertEquals(2, baisse.rangChoisi)
        assertTrue(baisse.suffisant)
        assertTrue(baisse.irregulier)
        assertEquals(Goulot.INTERNET, baisse.goulot)
        // When even the lowest rank is too heavy, it is still chosen, with suffisant false.
        val trop = RegleDebit.decider(3, 0, listOf(2, 1), 1_000_000, null)
        assertEquals(1, trop.rangChoisi)
        assertFalse(trop.suffisant)
        // At rank 1 with nothing lower on offer, the verdict is RIEN_DE_PLUS_LEGER.
        assertEquals(Verdict.RIEN_DE_PLUS_LEGER, RegleDebit.decider(1, 0, listOf(1, 2), 1_000_000, null).verdict)
        // With no measure at all, the verdict is IMPOSSIBLE.
        assertEquals(Verdict.IMPOSSIBLE, RegleDebit.decider(1, 0, listOf(1), null, null).verdict)
    }

    @Test
    fun debitUtilisableEtGoulot() {
        assertEquals(9_000_000L, RegleDebit.utilisable(20_000_000, 15_000_000, 9_000_000, 1))
        assertEquals(1_000L, RegleDebit.utilisable(20_000_000, null, 0, 1_000))
        // A zero measure gives null, not a zero rate.
        assertNull(RegleDebit.utilisable(0, 1))
        // The same 10 Mbit/s reference gives FOURNISSEUR at 6 Mbit/s but INTERNET at 9; with no
        // reference it is INCONNU.
        assertEquals(Goulot.FOURNISSEUR, RegleDebit.goulot(6_000_000, 10_000_000))
        assertEquals(Goulot.INTERNET, RegleDebit.goulot(9_000_000, 10_000_000))
        assertEquals(Goulot.INCONNU, RegleDebit.goulot(9_000_000, null))
        assertEquals(3, RegleDebit.rangDeHauteur(1080))
        assertEquals(0, RegleDebit.rangDeHauteur(0))
        assertEquals(2, RegleDebit.qualiteMax(5_000_000))
        assertEquals(0, RegleDebit.qualiteMax(1_000_000))
        // A busy provider is retried at count 3; HTTP 504 at count 2 and HTTP 500 at count 0 are
        // not.
        assertTrue(RegleDebit.reessayer("fournisseur occupé", 3))
        assertFalse(RegleDebit.reessayer("HTTP 504", 2))
        assertFalse(RegleDebit.reessayer("HTTP 500", 0))
        // 10 Mbit/s sits halfway along the graph.
        assertEquals(0.5f, RegleDebit.positionGraphique(10_000_000), 1e-6f)
    }

    @Test
    fun verdictsTvEtReplay() {
        assertEquals(VerdictTv.IMPOSSIBLE, RegleDebit.verdictTv(0, 5_000))
        // The TV bound is inclusive: 2 000 is regular, 2 001 gives dropouts.
        assertEquals(VerdictTv.COUPURES, RegleDebit.verdictTv(1, 2_001))
        assertEquals(VerdictTv.REGULIER, RegleDebit.verdictTv(1, 2_000))
        assertEquals(VerdictReplay.IMPOSSIBLE, RegleDebit.verdictReplay(listOf(Forme(0, null, null, null))))
        // A single form is graded by its speed: 1.5 is tight, 0.9 too slow.
        assertEquals(VerdictReplay.JUSTE, RegleDebit.verdictReplay(listOf(Forme(0, 50_000_000, null, null, vitesse = 1.5))))
        assertEquals(VerdictReplay.TROP_LENT, RegleDebit.verdictReplay(listOf(Forme(0, 50_000_000, null, null, vitesse = 0.9))))
        // Two forms, at 1 and 17.2 Mbit/s, give FLUIDE.
        assertEquals(VerdictReplay.FLUIDE, RegleDebit.verdictReplay(listOf(Forme(0, 1_000_000, null, null), Forme(1, 17_200_000, null, null))))
        // One 17.2 Mbit/s form with a 6 Mbit/s second figure is only tight.
        assertEquals(VerdictReplay.JUSTE, RegleDebit.verdictReplay(listOf(Forme(0, 17_200_000, 6_000_000, null))))
    }
}
