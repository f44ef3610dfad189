package com.quavolix.app.vod.player

import androidx.media3.common.Player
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
import java.time.Duration

// A film plays full screen from its sheet, pauses and resumes; its sheet then offers to resume.
@RunWith(RobolectricTestRunner::class)
class FilmLectureTest {
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
    fun leFilmSeLitDepuisSaFicheSeMetEnPauseEtSeReprend() {
        val adresse = Lecteurs.connecterTele()
        touche("DPAD_RIGHT")
        touche("DPAD_CENTER")
        assertTrue(textes().toString(), attendreQue({ "Le Quai des Brumes" in textes() }, 10.0))
        Appareil.attendreReel(1.0)
        touche("DPAD_CENTER")
        assertTrue(textes().toString(), attendreQue({ "Regarder le film" in textes() }, 10.0))
        Appareil.attendreReel(1.0)
        touche("DPAD_CENTER")
        val film = "http://$adresse/movie/lea/mdp19/7001.mkv"
        assertTrue(Lecteurs.adresses().toString(), attendreQue({ Lecteurs.lecteur(film)?.isPlaying == true }, 10.0))
        val lecteur = Lecteurs.lecteur(film)!!
        assertEquals(5_460_000L, lecteur.duration)
        Appareil.attendre(Duration.ofMinutes(3))
        // The controls hid 7 s after the film opened (the focus on Pause started their countdown):
        // OK brings them back, then the key pauses.
        touche("DPAD_CENTER")
        touche("MEDIA_PLAY_PAUSE")
        assertTrue(textes().toString(), "❚❚  Pause" in textes())
        val enPause = lecteur.currentPosition
        assertTrue(enPause.toString(), enPause >= 180_000L)
        Appareil.attendre(Duration.ofMinutes(1))
        assertEquals(enPause, lecteur.currentPosition)
        touche("MEDIA_PLAY_PAUSE")
        Appareil.attendre(Duration.ofSeconds(30))
        assertTrue(lecteur.currentPosition >= enPause + 30_000L)
        assertEquals(Player.STATE_READY, lecteur.playbackState)
        // OK brings the controls again, Back hides them, then closes the player: the sheet offers to resume.
        touche("DPAD_CENTER")
        touche("BACK")
        touche("BACK")
        assertTrue(textes().toString(), attendreQue({ "Reprendre à 3 min" in textes() }, 5.0))
    }
}
