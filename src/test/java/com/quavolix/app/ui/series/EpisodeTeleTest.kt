package com.quavolix.app.ui.series

import com.quavolix.app.Appareil
import com.quavolix.app.Appareil.attendreQue
import com.quavolix.app.Appareil.textes
import com.quavolix.app.Appareil.touche
import com.quavolix.app.Lecteurs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

// A series' first episode plays full screen from its sheet; "⏭" then plays the following one (S1E2),
// and at its end the countdown starts S1E3, the last one, where "⏭" no longer shows.
@RunWith(RobolectricTestRunner::class)
class EpisodeTeleTest {
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
    fun lEpisodeSeLitDepuisLaFiche() {
        // Frames come as the clock goes, as a screen's do (and the launcher's).
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val adresse = Lecteurs.connecterTele()
        touche("DPAD_RIGHT")
        touche("DPAD_RIGHT")
        touche("DPAD_CENTER")
        assertTrue(textes().toString(), attendreQue({ "Les Voisins" in textes() }, 10.0))
        Appareil.attendreReel(1.0)
        touche("DPAD_CENTER")
        assertTrue(textes().toString(), attendreQue({ "Regarder S1 · É1" in textes() }, 15.0))
        Appareil.attendreReel(1.0)
        touche("DPAD_CENTER")
        val episode = "http://$adresse/series/lea/mdp19/9001.mkv"
        assertTrue(Lecteurs.adresses().toString(), attendreQue({ Lecteurs.lecteur(episode)?.isPlaying == true }, 10.0))
        assertEquals(1_500_000L, Lecteurs.lecteur(episode)!!.duration)
        assertTrue(textes().toString(), "⏭" in textes())
        // OK right after the episode opens acts on the player (no window over the sheet); right of
        // Pause, "⏭" plays the next episode, S1E2.
        touche("DPAD_CENTER")
        assertEquals(1, Appareil.fenetres().size)
        touche("DPAD_RIGHT")
        assertEquals("⏭", (Appareil.fenetreActive()!!.findFocus() as android.widget.TextView).text.toString())
        touche("DPAD_CENTER")
        val second = "http://$adresse/series/lea/mdp19/9002.mkv"
        assertTrue(Lecteurs.adresses().toString(), attendreQue({ Lecteurs.lecteur(second)?.isPlaying == true }, 10.0))
        assertTrue(textes().toString(), "⏭" in textes())
        // S1E2 ends (26 min), and its countdown (10 s) starts S1E3 by itself: OK then shows the player's
        // controls without "⏭" (on Pause, as "⏭" pressed last is gone), and opens no ✎ window from the sheet under it.
        Appareil.attendre(Duration.ofSeconds(1_560))
        assertTrue(textes().toString(), attendreQue({ "Épisode suivant" in textes() }, 10.0))
        Appareil.attendre(Duration.ofSeconds(11))
        val troisieme = "http://$adresse/series/lea/mdp19/9003.mkv"
        assertTrue(Lecteurs.adresses().toString(), attendreQue({ Lecteurs.lecteur(troisieme)?.isPlaying == true }, 10.0))
        touche("DPAD_CENTER")
        assertEquals(textes().toString(), 1, Appareil.fenetres().size)
        assertFalse(textes().toString(), "⏭" in textes())
        assertEquals("❚❚", (Appareil.fenetreActive()!!.findFocus() as android.widget.TextView).text.toString())
    }
}
