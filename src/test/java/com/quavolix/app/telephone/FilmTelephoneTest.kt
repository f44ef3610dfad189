package com.quavolix.app.telephone

import com.quavolix.app.Appareil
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

// Job 72: on the phone, a film plays full screen from its sheet, with its length.
@RunWith(RobolectricTestRunner::class)
class FilmTelephoneTest {
    @Test
    @Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
    fun leFilmSeLitDepuisSaFiche() {
        val adresse = Lecteurs.connecterTelephone()
        assertTrue(textes().toString(), attendreQue({ "Le Quai des Brumes" in textes() }, 20.0))
        assertTrue(toucher("Le Quai des Brumes"))
        assertTrue(textes().toString(), attendreQue({ "Watch" in textes() }, 10.0))
        assertTrue(toucher("Watch"))
        val film = "http://$adresse/movie/lea/mdp19/7001.mkv"
        assertTrue(Lecteurs.adresses().toString(), attendreQue({ Lecteurs.lecteur(film)?.isPlaying == true }, 10.0))
        assertEquals(5_460_000L, Lecteurs.lecteur(film)!!.duration)
        assertTrue(textes().toString(), "Le Quai des Brumes · SD" in textes())
    }
}
