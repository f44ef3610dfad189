package com.quavolix.app.cast.relais

import com.quavolix.app.cast.relais.RegleSautRelais.Saut
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job: seeking while the TV plays the relay stream moves inside what the TV holds, else restarts the relay. */
class RegleSautRelaisTest {
    @Test
    fun sautDansLaFenetreOuRelance() {
        assertEquals(Saut.Direct(20_000), RegleSautRelais.saut(25_000, 10_000, 40_000, 5_000))
        assertEquals(Saut.Direct(0), RegleSautRelais.saut(12_000, 10_000, 40_000, 20_000))
        assertEquals(Saut.Relance(45_000), RegleSautRelais.saut(45_000, 10_000, 40_000, 5_000))
        assertEquals(Saut.Relance(5_000), RegleSautRelais.saut(5_000, 10_000, 40_000, 5_000))
        assertEquals(Saut.Relance(0), RegleSautRelais.saut(-3, 0, 0, 5_000))
    }

    @Test
    fun positionDansLeFilm() {
        assertEquals(61_000L, RegleSautRelais.positionFilm(1_000, 60_000))
        assertEquals(60_000L, RegleSautRelais.positionFilm(-1_000, 60_000))
    }
}
