/*
 * Fixes RegleRythme's decisions as plain values: the level from what plays and the player's
 * reserve, the step before each batch, when a batch ends, the pause at DOUX and the wait that
 * holds a bandwidth limit.
 */
package com.quavolix.app.arriereplan

import com.quavolix.app.arriereplan.RegleRythme.Etape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: background work slows down or stops while something plays, by the player's remaining reserve. */
class RegleRythmeTest {

    @Test
    fun niveauSelonLaLectureEtLaReserve() {
        // With nothing playing the level is PLEIN even at a zero reserve; a replay with a null
        // reserve still gets DOUX, and a series at 5 999 stops the work.
        assertEquals(Niveau.PLEIN, RegleRythme.cible(Lecture.AUCUNE, 0))
        assertEquals(Niveau.NORMAL, RegleRythme.cible(Lecture.DIRECT, 12_000))
        assertEquals(Niveau.DOUX, RegleRythme.cible(Lecture.FILM, 8_000))
        assertEquals(Niveau.DOUX, RegleRythme.cible(Lecture.REPLAY, null))
        assertEquals(Niveau.ARRET, RegleRythme.cible(Lecture.SERIE, 5_999))
        assertTrue(RegleRythme.prioriteBasse(Niveau.NORMAL))
        assertFalse(RegleRythme.prioriteBasse(Niveau.PLEIN))
    }

    @Test
    fun etapeAvantLeProchainLot() {
        // ARRET waits whatever the work; for DOUX the last flag alone decides between PAUSE and
        // PARTIR.
        assertEquals(Etape.ATTENDRE, RegleRythme.etape(Niveau.ARRET, Travail.FILMS_SERIES, false))
        assertEquals(Etape.ATTENDRE, RegleRythme.etape(Niveau.NORMAL, Travail.COPIE_GUIDE, false))
        assertEquals(Etape.PARTIR, RegleRythme.etape(Niveau.PLEIN, Travail.COPIE_GUIDE, true))
        assertEquals(Etape.PAUSE, RegleRythme.etape(Niveau.DOUX, Travail.GUIDES, true))
        assertEquals(Etape.PARTIR, RegleRythme.etape(Niveau.DOUX, Travail.GUIDES, false))
    }

    @Test
    fun lotsEtDebit() {
        // ARRET's batch is over at once, PLEIN's never, and NORMAL's ends exactly at
        // LOT_NORMAL_MS, so reaching the bound counts as done.
        assertTrue(RegleRythme.lotFini(RegleRythme.tour(Niveau.ARRET), 0))
        assertFalse(RegleRythme.lotFini(RegleRythme.tour(Niveau.PLEIN), Long.MAX_VALUE - 1))
        assertTrue(RegleRythme.lotFini(RegleRythme.tour(Niveau.NORMAL), ReglagesArrierePlan.LOT_NORMAL_MS))
        assertEquals(ReglagesArrierePlan.DEBIT_DOUX, RegleRythme.tour(Niveau.DOUX).debitMax)
        assertEquals(ReglagesArrierePlan.PAUSE_DOUX_MS, RegleRythme.pauseMs(Niveau.DOUX))
        val mio = 1024L * 1024
        // The numbers fit 2 MiB at 4 MiB a second taking 500 ms: after 300 ms the wait is the 200
        // left, after 600 it is none, and a zero limit never waits.
        assertEquals(200L, RegleRythme.attenteDebitMs(2 * mio, 300, 4 * mio))
        assertEquals(0L, RegleRythme.attenteDebitMs(2 * mio, 600, 4 * mio))
        assertEquals(0L, RegleRythme.attenteDebitMs(2 * mio, 0, 0))
    }
}
