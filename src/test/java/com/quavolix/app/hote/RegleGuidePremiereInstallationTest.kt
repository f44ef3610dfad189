package com.quavolix.app.hote

import com.quavolix.app.hote.RegleGuidePremiereInstallation.Message
import com.quavolix.app.hote.RegleGuidePremiereInstallation.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the first install copies and reads the provider's guide, shows the right message and a bar that never goes back. */
class RegleGuidePremiereInstallationTest {
    private val r = RegleGuidePremiereInstallation

    @Test
    fun messageEtGuideVide() {
        // Both flags true gives no provider guide, false then true gives the provider does not
        // answer, and the one-argument form gives completion in the background.
        assertEquals(Message.PAS_DE_GUIDE_FOURNISSEUR, r.message(true, true))
        assertEquals(Message.FOURNISSEUR_NE_REPOND_PAS, r.message(false, true))
        assertEquals(Message.COMPLETE_EN_ARRIERE_PLAN, r.message(false))
        // With the first flag true, the empty-guide boundary lies between 2 047 and 2 048; with it
        // false, even a size of 0 is not empty.
        assertTrue(r.guideVide(true, 2_047))
        assertFalse(r.guideVide(true, 2_048))
        assertFalse(r.guideVide(false, 0))
        assertTrue(r.premiere(false, false, false))
        assertFalse(r.premiere(false, true, false))
    }

    @Test
    fun quandCopierEtLire() {
        // h12 is the rule's own interval, so the two checks around 100 + h12 pin the boundary: one
        // millisecond short still refuses, and exactly h12 later copies.
        val h12 = r.ESSAI_OUVERTURE_MS
        assertTrue(r.copierAuChargement(true, 0, 5))
        assertTrue(r.copierAuChargement(true, 100, 50))
        assertFalse(r.copierAuChargement(true, 100, 100 + h12 - 1))
        assertTrue(r.copierAuChargement(true, 100, 100 + h12))
        assertFalse(r.copierAuChargement(false, 0, 5))
        assertTrue(r.lireMaintenant(true, false))
        assertFalse(r.lireMaintenant(true, false, 100))
        assertFalse(r.lireMaintenant(true, true))
        assertTrue(r.guidesDesPaysEnsuite(true, 2, true, true))
        assertFalse(r.guidesDesPaysEnsuite(true, 2, true, false))
        assertTrue(r.guidesDesPaysEnsuite(true, 2, false, false))
        assertFalse(r.guidesDesPaysEnsuite(true, 0, false, false))
    }

    @Test
    fun avancementDeLaBarre() {
        // The copy fraction is capped: 100 out of 100 gives 0.95, not 1, and with a total of 0 it
        // stays at or under 0.9 even for a huge count.
        assertEquals(0.5f, r.fractionCopie(50, 100), 1e-6f)
        assertEquals(0.95f, r.fractionCopie(100, 100), 1e-6f)
        assertEquals(0f, r.fractionCopie(0, 100), 0f)
        assertTrue(r.fractionCopie(Long.MAX_VALUE / 2, 0) <= 0.9f)
        assertEquals(0.92f, r.fractionLecture(0, 0.5f), 1e-6f)
        assertEquals(0.4f, r.fractionLecture(150_000, -1f), 1e-6f)
        // Half the copy maps to 0.2 of the whole bar, the read phase stops at 0.99 even when given
        // 2, and with large = 0.5 a copy at 0.3 maps to 0.5.
        assertEquals(0.2f, r.global(Phase.COPIE, 0.5f), 1e-6f)
        assertEquals(0.99f, r.global(Phase.LECTURE, 2f), 1e-6f)
        assertEquals(0.5f, r.global(Phase.COPIE, 0.3f, large = 0.5f), 1e-6f)
    }

    @Test
    fun bilanLisible() {
        val b = r.bilan(12, null, 30)
        assertTrue(b.contains("copie 12 s"))
        assertTrue(b.contains("lecture reprise en arrière-plan"))
        assertTrue(b.contains("prêt après 30 s de chargement"))
        assertTrue(r.bilan(1, -1, null).contains("lecture aucune (pas de guide copié) · TV ouverte avant la fin"))
    }
}
