/*
 * Checks the relay server's rules. autorise matches the path's token and the client address
 * against the TV address, fichier maps a request path to a Fichier, and liste writes an HLS
 * playlist from pairs of piece number and duration in milliseconds.
 */
package com.quavolix.app.cast.relais

import com.quavolix.app.cast.relais.RegleServeurRelais.Fichier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: the relay's HTTP server serves only the TV holding the token, and writes the HLS list it plays. */
class RegleServeurRelaisTest {
    @Test
    fun seulLaTeleAvecLeJetonEstServie() {
        // An IPv4-mapped IPv6 form with a leading slash matches the plain IPv4 address.
        assertTrue(RegleServeurRelais.autorise("/abc/liste.m3u8", "abc", "/::ffff:192.168.1.5", "192.168.1.5"))
        assertFalse(RegleServeurRelais.autorise("/abd/liste.m3u8", "abc", "192.168.1.5", "192.168.1.5"))
        assertFalse(RegleServeurRelais.autorise("/abc/liste.m3u8", "abc", "192.168.1.6", "192.168.1.5"))
        // A blank TV address lets no one through.
        assertFalse(RegleServeurRelais.autorise("/abc/liste.m3u8", "abc", "192.168.1.5", " "))
    }

    @Test
    fun cheminVersFichier() {
        // The query string is ignored.
        assertEquals(Fichier.Liste, RegleServeurRelais.fichier("/j/liste.m3u8?x=1"))
        assertEquals(Fichier.Debut, RegleServeurRelais.fichier("/j/debut.mp4"))
        assertEquals(Fichier.Film, RegleServeurRelais.fichier("/j/film.mp4"))
        // cheminMorceau and fichier round-trip a piece number.
        assertEquals(Fichier.Morceau(12), RegleServeurRelais.fichier("/j/" + RegleServeurRelais.cheminMorceau(12)))
        // A negative number is not a piece.
        assertNull(RegleServeurRelais.fichier("/j/m-1.m4s"))
        assertNull(RegleServeurRelais.fichier("/j/autre.txt"))
    }

    @Test
    fun listeHls() {
        val ouverte = RegleServeurRelais.liste(listOf(3 to 2_500L, 4 to 4_001L), fini = false)
        // The target duration is the longest piece rounded up: 4 001 ms gives 5.
        assertTrue(ouverte.contains("#EXT-X-TARGETDURATION:5\n"))
        // The media sequence is the first piece's number, 3.
        assertTrue(ouverte.contains("#EXT-X-MEDIA-SEQUENCE:3\n"))
        assertTrue(ouverte.contains("#EXT-X-MAP:URI=\"debut.mp4\"\n"))
        // Durations are written in seconds with three decimals: 2 500 ms becomes 2.500.
        assertTrue(ouverte.contains("#EXTINF:2.500,\nm3.m4s\n"))
        // An unfinished list has no end tag.
        assertFalse(ouverte.contains("#EXT-X-ENDLIST"))
        assertTrue(RegleServeurRelais.liste(emptyList(), fini = true).endsWith("#EXT-X-ENDLIST\n"))
    }
}
