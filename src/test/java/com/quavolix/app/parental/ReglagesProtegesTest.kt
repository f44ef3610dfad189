package com.quavolix.app.parental

import com.quavolix.app.Appareil
import com.quavolix.app.hote.AppConnectee
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Réglages › Famille: with a code set and Réglages protected, Réglages asks for the code and refuses a wrong one, with a single notice however many come in a row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class ReglagesProtegesTest {

    @Test
    fun unMauvaisCodeNOuvrePasLesReglages() = AppConnectee().use { app ->
        app.lancer().connecter()
        app.choisir("Réglages"); app.choisir("Famille"); app.choisir("Choisir le code  ›")
        Appareil.taper("1234"); Appareil.taper("1234")
        app.choisir("Protéger « Réglages »"); app.choisir("Oui")
        Appareil.taper("1234")
        app.attendreTexte("Oui")
        // Leaving the app locks it again.
        app.sortirEtRevenir()
        Appareil.attendreReel(6.0)
        Appareil.touche("BACK")
        app.choisir("Réglages")
        app.attendreTexte("Code parental pour ouvrir « Réglages »")
        Appareil.taper("0000")
        app.attendreTexte("Code incorrect")
        // A second wrong code keeps a single notice.
        Appareil.taper("0000")
        Appareil.attendreReel(1.0)
        assertTrue(app.textes().toString(), "Code incorrect. Code parental pour ouvrir « Réglages »" in app.textes())
        assertFalse(app.textes().toString(), app.voit("Chaque réglage à un seul endroit"))
    }
}

