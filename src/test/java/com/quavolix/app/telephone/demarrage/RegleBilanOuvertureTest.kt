/*
 * Checks the once-per-opening log line: a day-change test on two day strings, and a sentence built
 * from that flag, the cleanup flag and the update outcome.
 */
package com.quavolix.app.telephone.demarrage

import com.quavolix.app.telephone.demarrage.RegleBilanOuverture.MiseAJour
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: each phone opening logs one line telling whether the day changed, the cleanup ran and the update of the day. */
class RegleBilanOuvertureTest {
    @Test
    fun nouveauJourEtBilan() {
        assertTrue(RegleBilanOuverture.nouveauJour("2026-12-17", "2026-12-18"))
        assertFalse(RegleBilanOuverture.nouveauJour("2026-12-18", "2026-12-18"))
        // With no previous day, as on a first opening, no day change is reported.
        assertFalse(RegleBilanOuverture.nouveauJour(null, "2026-12-18"))
        // First flag set starts the line "Retour dans l'appli un nouveau jour"; cleanup flag clear
        // reads as cleanup already done today.
        assertEquals(
            "Retour dans l'appli un nouveau jour : ménage déjà fait aujourd'hui (fichiers et journal seulement) ; " +
                "mise à jour du jour déjà faite aujourd'hui.",
            RegleBilanOuverture.texte(true, false, MiseAJour.DEJA_FAITE),
        )
        // First flag clear gives "Ouverture de l'appli"; a failed update promises a retry at the
        // next opening.
        assertEquals(
            "Ouverture de l'appli : ménage du jour fait ; mise à jour du jour non aboutie (nouvel essai à la prochaine ouverture).",
            RegleBilanOuverture.texte(false, true, MiseAJour.NON_ABOUTIE),
        )
    }
}
