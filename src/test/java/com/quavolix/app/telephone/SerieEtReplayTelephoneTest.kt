package com.quavolix.app.telephone

import com.quavolix.app.Appareil.attendreQue
import com.quavolix.app.Appareil.textes
import com.quavolix.app.Lecteurs
import com.quavolix.app.Lecteurs.toucher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// On the phone, a series' sheet shows its open season's episodes, and the first one plays.
@RunWith(RobolectricTestRunner::class)
class EpisodeTelephoneTest {
    @Test
    @Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
    fun lEpisodeSeLitDepuisLaFiche() {
        val adresse = Lecteurs.connecterTelephone()
        assertTrue(textes().toString(), attendreQue({ "Les Voisins" in textes() }, 20.0))
        assertTrue(toucher("Les Voisins"))
        assertTrue(textes().toString(), attendreQue({ "Regarder S1 · É1" in textes() }, 15.0))
        // The season picker names the open season (a number, not a place in the list) and lists its episodes.
        assertTrue(textes().toString(), textes().containsAll(listOf("Saison 1", "1. Le déménagement")))
        assertTrue(toucher("Regarder S1 · É1"))
        val episode = "http://$adresse/series/lea/mdp19/9001.mkv"
        assertTrue(Lecteurs.adresses().toString(), attendreQue({ Lecteurs.lecteur(episode)?.isPlaying == true }, 10.0))
        assertEquals(1_500_000L, Lecteurs.lecteur(episode)!!.duration)
        // The history keeps the episode's label, as its pages read it.
        val vu = com.quavolix.app.history.HistoryStore(org.robolectric.RuntimeEnvironment.getApplication()).series().first()
        assertEquals("S01 · E01 — Le déménagement", vu.episodeLabel)
    }
}

// On the phone, yesterday's first programme of a catch-up channel plays from the replay page.
@RunWith(RobolectricTestRunner::class)
class ReplayTelephoneTest {
    @Test
    @Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
    fun uneEmissionDHierSeRevoit() {
        val adresse = Lecteurs.connecterTelephone()
        assertTrue(textes().toString(), attendreQue({ "Replay" in textes() }, 20.0))
        assertTrue(toucher("Replay"))
        assertTrue(textes().toString(), attendreQue({ "Ciné Étoile" in textes() }, 20.0))
        assertTrue(toucher("Hier"))
        assertTrue(toucher("Ciné Étoile"))
        assertTrue(textes().toString(), attendreQue({ "Nuit du cinéma" in textes() }, 10.0))
        assertTrue(toucher("Nuit du cinéma"))
        val replay = Regex("http://$adresse/streaming/timeshift\\.php\\?username=lea&password=mdp19&stream=503&start=[0-9:-]+&duration=180")
        assertTrue(Lecteurs.adresses().toString(), attendreQue({
            Lecteurs.lecteurs().any { it.isPlaying && replay.matches(it.currentMediaItem!!.uri.toString()) }
        }, 10.0))
    }
}
