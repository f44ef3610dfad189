package com.quavolix.app.ui.marvin

import com.quavolix.app.Appareil
import com.quavolix.app.hote.AppConnectee
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MARVIN: on an actor's page (from a film's cast), choosing a film opens its sheet, and a series its sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class ActeurMarvinTest {

    @Test
    fun unTitreDeLActeurOuvreSaFiche() = AppConnectee(CATALOGUE).use { app ->
        app.lancer().connecter()
        app.choisir("FILMS")
        app.attendreTexte("Le Témoin Muet")
        Appareil.attendreReel(2.0)
        Appareil.touche("DPAD_CENTER")
        // The sheet, then its cast.
        app.attendreTexte("Eva Noel")
        app.choisir("Eva Noel")
        app.attendreTexte("Séries  (1)")
        app.choisir("Le Témoin Muet")
        app.attendreTexte("Accueil  ›  Films  ›  Le Témoin Muet")
        Appareil.touche("BACK")
        app.attendreTexte("Séries  (1)")
        app.choisir("Les Voisins")
        app.attendreTexte("Accueil  ›  Séries  ›  Les Voisins")
    }

    companion object {
        val CATALOGUE = AppConnectee.CATALOGUE.replace("Un immeuble.\tZoé Clerc", "Un immeuble.\tEva Noel, Zoé Clerc")
    }
}
