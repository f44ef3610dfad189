package com.quavolix.app.fiche

import com.quavolix.app.Appareil
import com.quavolix.app.ServicesEnLigne
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A film's sheet opened for the first time, with a TMDB key given in Comptes et clés, offers the trailer
 * once TMDB has answered (not only on a second opening), and the button opens the trailer's window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class BandeAnnonceTest {

    @Test
    fun laPremiereOuvertureOffreLaBandeAnnonce() {
        ServicesEnLigne(DONNEES, FicheTmdbTest.CATALOGUE).use { app ->
            app.lancer().connecter()
            app.choisir("Réglages")
            app.choisir("Comptes et clés")
            app.choisir("Enter")
            Appareil.taper("cle-test-26")
            Appareil.touche("DPAD_DOWN")
            Appareil.touche("DPAD_CENTER")
            app.attendreTexte("Clé TMDB enregistrée.")
            Appareil.touche("BACK")
            Appareil.touche("BACK")
            app.fermerAvis(3.0)
            app.choisir("MOVIES")
            app.attendreTexte("Le Dernier Quai")
            Appareil.attendreReel(2.0)
            Appareil.touche("DPAD_CENTER")
            app.attendreTexte("Un docker veut offrir une autre vie à sa fille.", 30.0)
            app.attendreTexte("Trailer", 15.0)
            app.choisir("Trailer")
            // The trailer's window over the sheet, closed by its cross.
            app.attendreTexte("✕", 5.0)
        }
    }

    companion object {
        val DONNEES = FicheTmdbTest.DONNEES.replace("cle-test-20", "cle-test-26") +
            "tmdb-video\tfilm\t9103\tquai-bande-1\tYouTube\tTrailer\t\t2020-01-10T10:00:00.000Z\n"
    }
}
