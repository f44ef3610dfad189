package com.quavolix.app.ui.series

import com.quavolix.app.Appareil
import com.quavolix.app.Appareil.attendreQue
import com.quavolix.app.Appareil.textes
import com.quavolix.app.Appareil.touche
import com.quavolix.app.Lecteurs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Job 25: a series' first episode plays full screen from its sheet; "⏭" then plays the following one (S1E2).
@RunWith(RobolectricTestRunner::class)
class EpisodeTeleTest {
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
    fun lEpisodeSeLitDepuisLaFiche() {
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
    }
}
