package com.quavolix.app.ui.looping

import android.view.View
import com.quavolix.app.Appareil
import com.quavolix.app.hote.AppConnectee
import com.quavolix.app.settings.SettingsStore
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// LOOPING hides its arc on Messages, so Back there (whose Back goes to the menu) leads home; from État de
// l’appareil it first comes back to Messages.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class RetourMessagesLoopingTest {

    @Test
    fun retourDepuisMessagesMeneALAccueil() = AppConnectee().use { app ->
        app.lancer(SettingsStore.InterfaceLayout.TOP_BAR).connecter()
        app.attendreTexte("TV en direct")
        // The arc, from Accueil one step left to Zapéo, whose menu opens Messages.
        (app.trouver("Zapéo")?.parent as View).requestFocus()
        Appareil.touche("DPAD_LEFT")
        Appareil.touche("DPAD_CENTER")
        app.attendreTexte("Messages")
        Appareil.touche("DPAD_DOWN")
        Appareil.touche("DPAD_CENTER")
        app.choisir("État de l’appareil")
        app.attendreTexte("Opérations récentes")
        Appareil.touche("BACK")
        app.attendreTexte("Vos messages")
        Appareil.touche("BACK")
        app.attendreTexte("TV en direct")
        assertTrue(app.textes().toString(), !app.voit("Vos messages"))
    }
}
