package com.quavolix.app.ui.tv

import com.quavolix.app.Appareil.touche
import com.quavolix.app.hote.AppConnectee
import com.quavolix.app.playback.SleepTimer
import com.quavolix.app.settings.SettingsStore
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// In RAIL's full screen, the "⋯" window takes the remote's keys: down to the sleep timer, which then sets it.
// With the controls up, up and down leave the focus on Pause, not on the rail under the player.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class FenetrePlusRailTest {
    @Test
    fun laMinuterieSeRegleDepuisLaFenetrePlus() = AppConnectee().use { app ->
        app.lancer(SettingsStore.InterfaceLayout.RAIL).connecter()
        app.attendreTexte("OK: full screen")
        touche("DPAD_CENTER")
        app.attendreTexte("Press OK once more to watch this channel full screen.")
        touche("DPAD_CENTER")
        touche("DPAD_UP")
        touche("DPAD_DOWN")
        assertTrue(app.textes().toString(), "❚❚ Pause" in app.textes())
        app.choisir("⋯")
        app.attendreTexte("☾  Mise en veille")
        touche("DPAD_DOWN")
        touche("DPAD_DOWN")
        touche("DPAD_CENTER")
        app.attendreTexte("Minuterie de veille")
        touche("DPAD_DOWN")
        touche("DPAD_CENTER")
        assertTrue(app.textes().toString(), SleepTimer.isRunning())
    }
}
