package com.quavolix.app.arriereplan

import com.quavolix.app.arriereplan.RegleRythme.Etape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: background work slows down or stops while something plays, by the player's remaining reserve. */
class RegleRythmeTest {
    private val r = RegleRythme.INSTANCE

    @Test
    fun niveauSelonLaLectureEtLaReserve() {
        assertEquals(Niveau.PLEIN, r.cible(Lecture.AUCUNE, 0))
        assertEquals(Niveau.NORMAL, r.cible(Lecture.DIRECT, 12_000))
        assertEquals(Niveau.DOUX, r.cible(Lecture.FILM, 8_000))
        assertEquals(Niveau.DOUX, r.cible(Lecture.REPLAY, null))
        assertEquals(Niveau.ARRET, r.cible(Lecture.SERIE, 5_999))
        assertTrue(r.prioriteBasse(Niveau.NORMAL))
        assertFalse(r.prioriteBasse(Niveau.PLEIN))
    }

    @Test
    fun etapeAvantLeProchainLot() {
        assertEquals(Etape.ATTENDRE, r.etape(Niveau.ARRET, Travail.FILMS_SERIES, false))
        assertEquals(Etape.ATTENDRE, r.etape(Niveau.NORMAL, Travail.COPIE_GUIDE, false))
        assertEquals(Etape.PARTIR, r.etape(Niveau.PLEIN, Travail.COPIE_GUIDE, true))
        assertEquals(Etape.PAUSE, r.etape(Niveau.DOUX, Travail.GUIDES, true))
        assertEquals(Etape.PARTIR, r.etape(Niveau.DOUX, Travail.GUIDES, false))
    }

    @Test
    fun lotsEtDebit() {
        assertTrue(r.lotFini(r.tour(Niveau.ARRET), 0))
        assertFalse(r.lotFini(r.tour(Niveau.PLEIN), Long.MAX_VALUE - 1))
        assertTrue(r.lotFini(r.tour(Niveau.NORMAL), ReglagesArrierePlan.LOT_NORMAL_MS))
        assertEquals(ReglagesArrierePlan.DEBIT_DOUX, r.tour(Niveau.DOUX).debitMax)
        assertEquals(ReglagesArrierePlan.PAUSE_DOUX_MS, r.pauseMs(Niveau.DOUX))
        val mio = 1024L * 1024
        assertEquals(200L, r.attenteDebitMs(2 * mio, 300, 4 * mio))
        assertEquals(0L, r.attenteDebitMs(2 * mio, 600, 4 * mio))
        assertEquals(0L, r.attenteDebitMs(2 * mio, 0, 0))
    }
}
