/*
 * Checks the relay's sound handling. traitement picks copy, decode or impossible from a mime type
 * and a decoder check, versStereo mixes PCM down to two channels, configAac and frequenceAac build
 * the AAC setup, and langue and choisir normalise language codes and pick a track.
 */
package com.quavolix.app.cast.relais

import com.quavolix.app.cast.relais.RegleSonRelais.Piste
import com.quavolix.app.cast.relais.RegleSonRelais.Traitement
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** Job: the relay copies AAC, re-encodes other sound to stereo AAC, and picks the wanted language's track. */
class RegleSonRelaisTest {
    @Test
    fun traitementSelonLeMime() {
        // The AAC mime is matched whatever its case, and it is copied even when the lambda answers
        // false.
        assertEquals(Traitement.COPIER, RegleSonRelais.traitement("AUDIO/MP4A-LATM") { false })
        // Other sound is decoded only when the lambda answers true, and a null mime is IMPOSSIBLE.
        assertEquals(Traitement.DECODER, RegleSonRelais.traitement("audio/ac3") { true })
        assertEquals(Traitement.IMPOSSIBLE, RegleSonRelais.traitement("audio/ac3") { false })
        assertEquals(Traitement.IMPOSSIBLE, RegleSonRelais.traitement(null) { true })
    }

    @Test
    fun mixageEnStereo() {
        // Mono samples are duplicated onto both channels.
        assertArrayEquals(shortArrayOf(5, 5, -7, -7), RegleSonRelais.versStereo(shortArrayOf(5, -7), 1))
        val s = shortArrayOf(1, 2)
        // Stereo input comes back as the same array.
        assertSame(s, RegleSonRelais.versStereo(s, 2))
        // Six channels fold to two. The first sample at 32767 comes out at 32767 / 2.414 within 2,
        // and the second channel stays 0.
        val cinqUn = RegleSonRelais.versStereo(shortArrayOf(32767, 0, 0, 0, 0, 0), 6)
        assertEquals(2, cinqUn.size)
        assertEquals(32767 / 2.414, cinqUn[0].toDouble(), 2.0)
        assertEquals(0, cinqUn[1].toInt())
    }

    @Test
    fun configurationAac() {
        // The two-byte AAC configuration for 44 100 Hz.
        assertArrayEquals(byteArrayOf(0x12, 0x10), RegleSonRelais.configAac(44_100))
        // 46 050 lies exactly between 44 100 and 48 000, and the tie goes to 48 000.
        assertEquals(48_000, RegleSonRelais.frequenceAac(46_050))
    }

    @Test
    fun langueEtChoixDePiste() {
        // Three-letter and regional codes reduce to two letters: fre-CA and fra give fr, and en_US
        // gives en.
        assertEquals("fr", RegleSonRelais.langue("fre-CA"))
        assertEquals("fr", RegleSonRelais.langue("fra"))
        assertEquals("en", RegleSonRelais.langue("en_US"))
        // und and one-letter codes give null.
        assertNull(RegleSonRelais.langue("und"))
        assertNull(RegleSonRelais.langue("f"))
        val en = Piste(0, "audio/ac3", "eng", true)
        val frAc3 = Piste(1, "audio/ac3", "fre", false)
        val frAac = Piste(2, "audio/mp4a-latm", "fra", false)
        val pistes = listOf(en, frAc3, frAac)
        // The first French track wins, but with preferAac the French AAC one does.
        assertSame(frAc3, RegleSonRelais.choisir(pistes, "fr"))
        assertSame(frAac, RegleSonRelais.choisir(pistes, "fr", preferAac = true))
        // With no German track, choisir falls back to en, which is both first and default.
        assertSame(en, RegleSonRelais.choisir(pistes, "de"))
        // An empty list yields null.
        assertNull(RegleSonRelais.choisir(emptyList(), "fr"))
        // voulue skips und and takes the next code, normalised to fr.
        assertEquals("fr", RegleLangueVoulue.INSTANCE.voulue("und", "fre"))
    }
}
