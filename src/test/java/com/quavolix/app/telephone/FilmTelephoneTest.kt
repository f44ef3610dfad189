package com.quavolix.app.telephone

import com.quavolix.app.Appareil
import com.quavolix.app.Appareil.attendreQue
import com.quavolix.app.Appareil.textes
import com.quavolix.app.Lecteurs
import com.quavolix.app.Lecteurs.toucher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Duration

// On the phone, a film plays full screen from its sheet, with its length; once its controls
// have hidden, a tap on the picture brings them back (❚❚ pauses), and another tap hides them.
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
        Appareil.attendre(Duration.ofSeconds(10))
        assertFalse(textes().toString(), "Le Quai des Brumes · SD" in textes())
        toucherImage()
        assertTrue(textes().toString(), "❚❚" in textes())
        assertTrue(Appareil.toucher("❚❚"))
        assertFalse(Lecteurs.lecteur(film)!!.isPlaying)
        toucherImage()
        Appareil.attendre(Duration.ofSeconds(1))
        assertFalse(textes().toString(), "▶" in textes())
    }

    /** A finger's tap at the middle of the top window: the picture, away from the controls. */
    private fun toucherImage() {
        val fenetre = Appareil.fenetreActive()
        val t = android.os.SystemClock.uptimeMillis()
        for (action in intArrayOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
            val e = android.view.MotionEvent.obtain(t, t, action, fenetre.width / 2f, fenetre.height / 2f, 0)
            e.source = android.view.InputDevice.SOURCE_TOUCHSCREEN
            fenetre.viewRootImpl.dispatchInputEvent(e)
            Appareil.attendre(Duration.ofMillis(100))
        }
    }
}
