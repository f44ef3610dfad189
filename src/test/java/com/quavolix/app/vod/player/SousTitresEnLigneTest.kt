package com.quavolix.app.vod.player

import com.quavolix.app.Appareil
import com.quavolix.app.Appareil.attendreQue
import com.quavolix.app.Appareil.touche
import com.quavolix.app.Lecteurs
import com.quavolix.app.ServicesEnLigne
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// An OpenSubtitles subtitle found from the film player is downloaded and its lines show over the film.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class SousTitresEnLigneTest {
    @Test
    fun leSousTitreEnLigneSAffiche() {
        val repliques = (1..150).joinToString("|") { "Réplique $it." }
        ServicesEnLigne("os-key\tos-cle-zoe\nos-account\tzoe\tetoile\t5\n" +
            "os-subtitle\t901\tfr\t9101\t\t\tLes Ombres du Phare\t2022\tLes.Ombres.du.Phare.2022\t10\t$repliques\n").use { app ->
            app.lancer().connecter()
            app.choisir("Réglages")
            app.choisir("Comptes et clés")
            app.choisir("OpenSubtitles key")
            Appareil.taper("os-cle-zoe"); touche("DPAD_DOWN"); touche("DPAD_CENTER")
            app.choisir("OpenSubtitles account")
            Appareil.taper("zoe"); touche("DPAD_DOWN"); Appareil.taper("etoile"); touche("ENTER")
            touche("BACK"); touche("BACK")
            app.fermerAvis(3.0)
            app.choisir("MOVIES")
            app.attendreTexte("Les Ombres du Phare")
            Appareil.attendreReel(2.0)
            touche("DPAD_CENTER")
            app.attendreTexte("Regarder le film")
            Appareil.attendreReel(1.0)
            touche("DPAD_CENTER")
            assertTrue(app.textes().toString(), attendreQue({ Lecteurs.lecteurs().any { it.isPlaying } }, 10.0))
            // OK acts on the player's controls (the focus on Pause); right of it, the subtitles.
            touche("DPAD_CENTER")
            touche("DPAD_RIGHT")
            touche("DPAD_CENTER")
            app.choisir("🌐  Search on OpenSubtitles…")
            app.attendreTexte("Les.Ombres.du.Phare.2022")
            touche("DPAD_CENTER")
            // Downloaded, the subtitle closes the window.
            assertTrue(app.textes().toString(), attendreQue({ !app.voit("Retour à la lecture") }, 20.0))
            // The film plays on (OK may have paused it), its lines come as it goes.
            if (Lecteurs.lecteurs().none { it.isPlaying }) touche("MEDIA_PLAY_PAUSE")
            assertTrue(app.textes().toString(), attendreQue({ app.textes().any { Regex("Réplique [0-9]+\\.").matches(it) } }, 20.0))
            // Earlier (−0.5 s): the window then shows the offset that button names.
            assertTrue(app.textes().toString(), attendreQue({ "💬" in app.textes() || run { touche("DPAD_UP"); false } }, 10.0))
            app.choisir("💬")
            app.choisir("⏪  Earlier (−0.5 s)")
            app.attendreTexte("(offset -0.5 s)", 5.0)
        }
    }
}
