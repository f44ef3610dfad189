/*
 * Checks that a stored setting maps to a theme choice, that the choice and the system's dark flag
 * give dark or light, and that the palette and colour helpers build ARGB ints from the accent.
 */
package com.quavolix.app.telephone.cadre

import com.quavolix.app.telephone.cadre.RegleTheme.Choix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the phone follows the system, light or dark setting and builds its palette around the accent colour. */
class RegleThemeTest {
    @Test
    fun modeSelonLeReglage() {
        assertEquals(Choix.SOMBRE, RegleTheme.choix("SOMBRE"))
        // Parsing is case-sensitive: anything unknown, null included, falls back to following the
        // system.
        assertEquals(Choix.SYSTEME, RegleTheme.choix("sombre"))
        assertEquals(Choix.SYSTEME, RegleTheme.choix(null))
        // Only SYSTEME reads the system flag; CLAIR and SOMBRE override it.
        assertTrue(RegleTheme.sombre(Choix.SYSTEME, true))
        assertFalse(RegleTheme.sombre(Choix.CLAIR, true))
        assertTrue(RegleTheme.sombre(Choix.SOMBRE, false))
    }

    @Test
    fun paletteEtCouleurs() {
        val accent = 0xFF3B82F6.toInt()
        val claire = RegleTheme.palette(false, accent)
        assertFalse(claire.sombre)
        assertEquals(accent, claire.accent)
        // The halo keeps the accent's RGB bits and swaps only the alpha byte, to 0x47.
        assertEquals(0x473B82F6, claire.halo)
        assertEquals(0x383B82F6, RegleTheme.palette(true, accent).accentPale)
        assertEquals(0xFF123456.toInt(), RegleTheme.rgb(0x123456))
        // An alpha of 300 is clamped to 0xFF.
        assertEquals(0xFF123456.toInt(), RegleTheme.voile(0x00123456, 300))
        assertEquals(0x80123456.toInt(), RegleTheme.argb(0x80, 0x12, 0x34, 0x56))
    }
}
