/*
 * Checks how RegleEmission places a programme from its start, end, the current time and its
 * archive days. Also checks the archive days left and the recent-search list.
 */
package com.quavolix.app.recherche

import com.quavolix.app.recherche.RegleEmission.Moment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job: search places a programme as live, upcoming or replay, counts its archive days left, and keeps the last searches. */
class RegleEmissionTest {
    /**
     * One day in milliseconds.
     */
    private val jour = 86_400_000L

    @Test
    fun momentDeLEmission() {
        val t = 10 * jour
        assertEquals(Moment.EN_DIRECT, RegleEmission.moment(t - 100, t + 100, t, null))
        assertEquals(Moment.A_VENIR, RegleEmission.moment(t + 1, t + 100, t, null))
        // An end equal to now counts as over, so with one archive day the programme is a replay,
        // and without archive days the result is null.
        assertEquals(Moment.REPLAY, RegleEmission.moment(t - 200, t, t, 1))
        assertNull(RegleEmission.moment(t - 200, t, t, null))
        // A programme whose start, end and now are all equal gets null even with archive days.
        assertNull(RegleEmission.moment(t, t, t, 3))
    }

    @Test
    fun joursRestantsEtDernieresRecherches() {
        assertEquals(3, RegleEmission.joursRestants(10 * jour, 10 * jour, 3))
        assertEquals(1, RegleEmission.joursRestants(10 * jour, 12 * jour, 3))
        // Ten days on with three days kept, the count stops at 0.
        assertEquals(0, RegleEmission.joursRestants(10 * jour, 20 * jour, 3))
        // Entries are trimmed, their inner spaces collapsed and lower-cased, and a repeated search
        // moves to the front instead of being listed twice.
        assertEquals(listOf("les infos", "sport"), RegleEmission.dernieres(listOf("Les  Infos", "sport"), " les infos "))
        assertEquals(listOf("a b", "x"), RegleEmission.dernieres(listOf("x"), " a   b "))
        // A blank query adds nothing, but the list is still cut to max.
        assertEquals(listOf("x"), RegleEmission.dernieres(listOf("x", "y"), "  ", max = 1))
        // By default six are kept: the new search goes first and the oldest drops.
        assertEquals(listOf("7", "1", "2", "3", "4", "5"), RegleEmission.dernieres(listOf("1", "2", "3", "4", "5", "6"), "7"))
    }
}
