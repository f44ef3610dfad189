/*
 * Checks RegleEnvoiFilm: the container read from a version's name or else its URL, when the format
 * is refused, and which versions are sent directly or offered.
 */
package com.quavolix.app.cast

import com.quavolix.app.cast.RegleEnvoiFilm.Choix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job: sending a film to the tablet goes directly for MP4/M4V, else offers the other playable versions, same language first. */
class RegleEnvoiFilmTest {
    private data class V(val nom: String, val langue: String?)
    /**
     * Here the container comes from the name alone, with the URL left null.
     */
    private val conteneur = { v: V -> RegleEnvoiFilm.conteneur(v.nom, null) }
    private val langue = { v: V -> v.langue }

    @Test
    fun conteneurDuNomPuisDeLUrl() {
        // A trimmed, lowercased name extension wins over the URL; a name without one falls back to
        // the URL with its query and fragment stripped; mpeg2 is not recognised.
        assertEquals("mp4", RegleEnvoiFilm.conteneur(" Film.MP4 ", "x.mkv"))
        assertEquals("m4v", RegleEnvoiFilm.conteneur("Film.", "http://h/films/a.m4v?t=1#x"))
        assertEquals("mkv", RegleEnvoiFilm.conteneur("mkv", null))
        assertNull(RegleEnvoiFilm.conteneur(null, "http://h/a.mpeg2"))
        assertNull(RegleEnvoiFilm.conteneur(null, null))
        // Refused only in the one case of false, mkv and true.
        assertTrue(RegleEnvoiFilm.refusDeFormat(false, "mkv", true))
        assertFalse(RegleEnvoiFilm.refusDeFormat(false, "mp4", true))
        assertFalse(RegleEnvoiFilm.refusDeFormat(true, "mkv", true))
        assertFalse(RegleEnvoiFilm.refusDeFormat(false, "mkv", false))
    }

    @Test
    fun choixDeLaVersion() {
        val joue = V("a.mkv", "fr")
        val en1 = V("b.mp4", "en")
        val fr1 = V("c.mp4", "fr")
        val en2 = V("d.m4v", "en")
        val avi = V("e.avi", "fr")
        // A played MP4 goes directly; an AVI is no alternative, so nothing is offered; otherwise
        // the MP4/M4V versions other than the played one are offered, same language first, then in
        // list order.
        assertEquals(Choix.Directe(fr1), RegleEnvoiFilm.choisir(fr1, listOf(fr1, en1), conteneur, langue))
        assertEquals(Choix.Aucune, RegleEnvoiFilm.choisir(joue, listOf(joue, avi), conteneur, langue))
        assertEquals(Choix.Proposer(listOf(fr1, en1, en2)),
            RegleEnvoiFilm.choisir(joue, listOf(joue, en1, fr1, avi, en2), conteneur, langue))
        assertEquals(listOf(fr1, en1), RegleEnvoiFilm.autresApresRefus(joue, listOf(en1, joue, fr1), conteneur, langue))
    }
}
