package com.quavolix.app.ui.marvin

import com.quavolix.app.Appareil
import com.quavolix.app.hote.AppConnectee
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MARVIN has no menu, so Back on Messages (whose Back goes to the menu) leads home; from État de l’appareil it
// first comes back to Messages.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class RetourMessagesMarvinTest {

    @Test
    fun retourDepuisMessagesMeneALAccueil() = AppConnectee().use { app ->
        app.lancer().connecter()
        app.choisir("Messages")
        app.choisir("État de l’appareil")
        app.attendreTexte("Opérations récentes")
        Appareil.touche("BACK")
        app.attendreTexte("Vos messages")
        Appareil.touche("BACK")
        app.attendreTexte("Rechercher")
    }
}
