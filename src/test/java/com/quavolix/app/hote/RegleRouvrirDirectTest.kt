/*
 * Checks the two-step rule for reopening live TV: origine turns two flags into where playback came
 * from, and plan turns a flag and that origin into a Plan of a boolean and a display mode.
 */
package com.quavolix.app.hote

import com.quavolix.app.hote.RegleRouvrirDirect.Origine
import com.quavolix.app.hote.RegleRouvrirDirect.Plan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: live TV reopens full screen after Marvin, and as a preview from a list or the guide. */
class RegleRouvrirDirectTest {
    @Test
    fun origineEtPlan() {
        assertEquals(Origine.MARVIN, RegleRouvrirDirect.origine(true, true))
        assertEquals(Origine.LISTE_OU_GUIDE, RegleRouvrirDirect.origine(false, true))
        assertEquals(Origine.AUCUNE, RegleRouvrirDirect.origine(false, false))
        // Only the list-or-guide origin yields true with the preview; Marvin and no origin both
        // give false with full screen here, whatever the first flag.
        assertEquals(Plan(true, RegleRouvrirDirect.APERCU), RegleRouvrirDirect.plan(false, Origine.LISTE_OU_GUIDE))
        assertEquals(Plan(false, RegleRouvrirDirect.PLEIN_ECRAN), RegleRouvrirDirect.plan(false, Origine.MARVIN))
        assertEquals(Plan(false, RegleRouvrirDirect.PLEIN_ECRAN), RegleRouvrirDirect.plan(true, Origine.AUCUNE))
    }

    @Test
    fun pleinEcranSelonLaDemande() {
        assertFalse(RegleRouvrirDirect.pleinEcran(RegleRouvrirDirect.APERCU, true))
        assertTrue(RegleRouvrirDirect.pleinEcran(RegleRouvrirDirect.PLEIN_ECRAN, false))
        // Mode 0 with the flag true is full screen, while the preview mode with the same flag is
        // not.
        assertTrue(RegleRouvrirDirect.pleinEcran(0, true))
    }
}
