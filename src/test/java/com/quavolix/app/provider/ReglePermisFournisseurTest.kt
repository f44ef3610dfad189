/*
 * Calls ReglePermisFournisseur's pure decisions with an Etat state and plain values. demandeApi
 * and demandeImage return a Decision, demandeTransfert returns a Transfert, and garde and
 * gardeTransfert return a Garde. The remaining helpers answer maintenance, pause and waiting
 * questions with a Boolean or a delay.
 */
package com.quavolix.app.provider

import com.quavolix.app.provider.ReglePermisFournisseur.Decision
import com.quavolix.app.provider.ReglePermisFournisseur.Etat
import com.quavolix.app.provider.ReglePermisFournisseur.Garde
import com.quavolix.app.provider.ReglePermisFournisseur.Transfert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: provider requests never compete with playback: API calls, screen images and poster transfers wait or are refused. */
class ReglePermisFournisseurTest {
    /**
     * Baseline state for which demandeApi grants; each case below changes one or two fields with
     * copy.
     */
    private val libre = Etat(true, true, true, false, 0, 0, false)

    @Test
    fun appelApi() {
        assertEquals(Decision.ACCORDEE, ReglePermisFournisseur.demandeApi(libre))
        // A background app with a reserved stream still gets REFUSEE_HORS_LIGNE, so the offline
        // check comes before the playback check.
        assertEquals(Decision.REFUSEE_HORS_LIGNE, ReglePermisFournisseur.demandeApi(libre.copy(auPremierPlan = false, fluxReserve = true)))
        assertEquals(Decision.REFUSEE_HORS_LIGNE, ReglePermisFournisseur.demandeApi(libre.copy(cycleValide = false)))
        // A reserved stream outranks a pause, giving REFUSEE_LECTURE rather than REFUSEE_PAUSE.
        assertEquals(Decision.REFUSEE_LECTURE, ReglePermisFournisseur.demandeApi(libre.copy(fluxReserve = true, pauseMs = 5)))
        assertEquals(Decision.REFUSEE_PAUSE, ReglePermisFournisseur.demandeApi(libre.copy(pauseMs = 5)))
        // Open transfers, a held permit or a pending pause after a cut make an API call wait
        // rather than be refused.
        assertEquals(Decision.ATTENDRE, ReglePermisFournisseur.demandeApi(libre.copy(transfertsOuverts = 1)))
        assertEquals(Decision.ATTENDRE, ReglePermisFournisseur.demandeApi(libre.copy(permisTenu = true)))
        assertEquals(Decision.ATTENDRE, ReglePermisFournisseur.demandeApi(libre.copy(pauseApresCoupureMs = 500)))
    }

    @Test
    fun imageDeLEcran() {
        // Screen images ignore a pause and a held permit, both of which would hold back an API
        // call.
        assertEquals(Decision.ACCORDEE, ReglePermisFournisseur.demandeImage(libre.copy(pauseMs = 5, permisTenu = true)))
        // An open transfer refuses an image outright, where an API call only waits.
        assertEquals(Decision.REFUSEE_LECTURE, ReglePermisFournisseur.demandeImage(libre.copy(transfertsOuverts = 1)))
        assertEquals(Decision.REFUSEE_LECTURE, ReglePermisFournisseur.demandeImage(libre.copy(fluxReserve = true)))
        assertEquals(Decision.REFUSEE_HORS_LIGNE, ReglePermisFournisseur.demandeImage(libre.copy(autorise = false)))
    }

    @Test
    fun transfertAffiche() {
        assertEquals(Transfert.Accorde, ReglePermisFournisseur.demandeTransfert(0, false, null))
        // The third argument 1 500 is under 2 000, so the transfer waits the 500 ms left. At 2 000
        // it is granted.
        assertEquals(Transfert.AttendrePause(500), ReglePermisFournisseur.demandeTransfert(0, false, 1_500))
        assertEquals(Transfert.Accorde, ReglePermisFournisseur.demandeTransfert(0, false, 2_000))
        assertEquals(Transfert.AttendreFermeture, ReglePermisFournisseur.demandeTransfert(1, false, null))
        // A true second argument holds the transfer back whatever the third argument is.
        assertEquals(Transfert.AttendreFermeture, ReglePermisFournisseur.demandeTransfert(0, true, 10_000))
        assertEquals(Garde.COUPEE_PAR_LECTURE, ReglePermisFournisseur.garde(true, true))
        // garde's first flag alone gives BUG; the second flag must also be true to read as
        // COUPEE_PAR_LECTURE.
        assertEquals(Garde.BUG, ReglePermisFournisseur.garde(true, false))
        assertEquals(Garde.AUTORISE, ReglePermisFournisseur.garde(false, false))
        // Any open transfer at this check is BUG.
        assertEquals(Garde.BUG, ReglePermisFournisseur.gardeTransfert(1))
        assertEquals(Garde.AUTORISE, ReglePermisFournisseur.gardeTransfert(0))
    }

    @Test
    fun maintenanceCoupuresEtAttentes() {
        assertTrue(ReglePermisFournisseur.ficheCoupeLaMaintenance("films_fiche", true, false))
        // A true third argument keeps the sheet from cutting maintenance, and of the two names
        // only films_fiche cuts it.
        assertFalse(ReglePermisFournisseur.ficheCoupeLaMaintenance("films_fiche", true, true))
        assertFalse(ReglePermisFournisseur.ficheCoupeLaMaintenance("films", true, false))
        assertTrue(ReglePermisFournisseur.maintenanceAccordee(null))
        // Maintenance is granted from 60 000 ms inclusive, or when there is no value at all.
        assertFalse(ReglePermisFournisseur.maintenanceAccordee(59_999))
        assertTrue(ReglePermisFournisseur.maintenanceAccordee(60_000))
        assertEquals(1_200L, ReglePermisFournisseur.pauseApresCoupure(800))
        // No value means no pause.
        assertEquals(0L, ReglePermisFournisseur.pauseApresCoupure(null))
        assertTrue(ReglePermisFournisseur.refaireApresLecture(true, 1))
        // Only a count of 1 calls for a redo after playback.
        assertFalse(ReglePermisFournisseur.refaireApresLecture(true, 2))
        assertFalse(ReglePermisFournisseur.refaireApresLecture(false, 0))
        assertTrue(ReglePermisFournisseur.attenteAMontrer(20_000))
        // Waits are shown from 20 000 ms inclusive, and never for null.
        assertFalse(ReglePermisFournisseur.attenteAMontrer(19_999))
        assertFalse(ReglePermisFournisseur.attenteAMontrer(null))
        assertTrue(ReglePermisFournisseur.attenteANoter(10_000))
        assertTrue(ReglePermisFournisseur.fournisseurLibre(false, 0))
        // With a false flag, a single open transfer already makes the provider busy.
        assertFalse(ReglePermisFournisseur.fournisseurLibre(false, 1))
    }
}
