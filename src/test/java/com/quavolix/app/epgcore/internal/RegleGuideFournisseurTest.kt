/*
 * Unit tests for RegleGuideFournisseur: choosing which ids to probe, reading a probe reply,
 * drawing a conclusion from the probes, then resuming or dropping a copy of the guide. Every check
 * is a direct call on the object.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.epgcore.internal.RegleGuideFournisseur.Issue
import com.quavolix.app.epgcore.internal.RegleGuideFournisseur.Sonde
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the app probes the provider's guide to know whether to copy it, and resumes or drops a copy. */
class RegleGuideFournisseurTest {
    private val r = RegleGuideFournisseur

    @Test
    fun sondesEtConclusion() {
        // Repeated ids are removed and the first-seen order is kept.
        assertEquals(listOf("a", "b"), r.aSonder(listOf("a", "b", "a")))
        // With five distinct ids only every second one is probed (a, c, e), while two distinct ids
        // are both kept.
        assertEquals(listOf("a", "c", "e"), r.aSonder(listOf("a", "b", "a", "c", "d", "e")))
        // A non-empty epg_listings array counts as programmes, an empty one as VIDE, and a reply
        // that is not JSON as ECHEC.
        assertEquals(Sonde.AVEC_EMISSIONS, r.lire("""{"epg_listings": [ {"id":1}]}"""))
        assertEquals(Sonde.VIDE, r.lire("""{"epg_listings":[]}"""))
        assertEquals(Sonde.ECHEC, r.lire("<html>"))
        // A first argument of zero gives SANS_GUIDE whatever the probes say; one probe with
        // programmes outweighs a failure.
        assertEquals(Issue.SANS_GUIDE, r.issue(0, listOf(Sonde.AVEC_EMISSIONS)))
        assertEquals(Issue.AVEC_GUIDE, r.issue(5, listOf(Sonde.ECHEC, Sonde.AVEC_EMISSIONS)))
        assertEquals(Issue.SANS_GUIDE, r.issue(2, listOf(Sonde.VIDE, Sonde.VIDE)))
        // A failure among empty probes, or 5 with a single empty probe, gives NE_REPOND_PAS rather
        // than SANS_GUIDE.
        assertEquals(Issue.NE_REPOND_PAS, r.issue(2, listOf(Sonde.VIDE, Sonde.ECHEC)))
        assertEquals(Issue.NE_REPOND_PAS, r.issue(5, listOf(Sonde.VIDE)))
        assertTrue(r.sonderEncore(Sonde.VIDE, false))
        assertFalse(r.sonderEncore(Sonde.AVEC_EMISSIONS, false))
        assertFalse(r.sonderEncore(Sonde.ECHEC, true))
    }

    @Test
    fun repriseEtAbandonDeLaCopie() {
        // The Content-Range start must equal the offset asked (1000); 999 or a missing header
        // means no resume.
        assertTrue(r.continueA("bytes 1000-1999/5000", 1_000))
        assertFalse(r.continueA("bytes 1000-1999/5000", 999))
        assertFalse(r.continueA(null, 0))
        // The copy becomes unusable when the first argument is 0 and either the time or the byte
        // threshold is reached.
        assertTrue(r.inutilisable(0, r.INUTILISABLE_APRES_MS, 0))
        assertTrue(r.inutilisable(0, 0, r.INUTILISABLE_APRES_OCTETS))
        assertFalse(r.inutilisable(1, r.INUTILISABLE_APRES_MS, 0))
        assertFalse(r.inutilisable(0, r.INUTILISABLE_APRES_MS - 1, 0))
        assertTrue(r.repriseAutorisee(false, true))
        assertFalse(r.repriseAutorisee(true, true))
        assertFalse(r.repriseAutorisee(false, true, bloquee = true))
        assertTrue(r.refus(403))
        assertTrue(r.refus(502))
        assertFalse(r.refus(404))
        assertTrue(r.parRange("IDENTITY", 10))
        assertFalse(r.parRange(null, 0))
        // Counted time is 0 when the second flag is set, and a negative time is clamped to 0.
        assertEquals(0L, r.tempsCompte(500, true))
        assertEquals(0L, r.tempsCompte(-5, false))
    }
}
