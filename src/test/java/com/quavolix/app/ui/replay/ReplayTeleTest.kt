package com.quavolix.app.ui.replay

import com.quavolix.app.Appareil
import com.quavolix.app.Appareil.attendreQue
import com.quavolix.app.Appareil.textes
import com.quavolix.app.Appareil.touche
import com.quavolix.app.Lecteurs
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Yesterday's first programme of a catch-up channel plays from the replay page.
@RunWith(RobolectricTestRunner::class)
class ReplayTeleTest {
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
    fun uneEmissionDHierSeRevoit() {
        val adresse = Lecteurs.connecterTele("stubs/provider/catalogue.txt", "demo", "demo")
        repeat(3) { touche("DPAD_RIGHT") }
        touche("DPAD_CENTER")
        // The page gives the focus to today's first programme once its rows are read; before 06:00 UTC no
        // programme of today has ended, so it says so and the focus stays on the list above the days.
        val rien = "Aucune émission à revoir ce jour-là"
        assertTrue(textes().toString(), attendreQue({ "Hier" in textes() && textes().any { it.startsWith("Diffusé aujourd") || it == rien } }, 30.0))
        Appareil.attendreReel(1.0)
        // Up (down from the list) to the days, right to yesterday: the page reads a day once the focus rests
        // on it; OK then takes the focus down to its first programme, unless the focus still waiting from an
        // empty today already went there.
        touche(if (rien in textes()) "DPAD_DOWN" else "DPAD_UP")
        touche("DPAD_RIGHT")
        Appareil.attendreReel(2.0)
        if (textes().none { it.startsWith("Diffusé hier") }) touche("DPAD_CENTER")
        assertTrue(textes().toString(), attendreQue({ textes().any { it.startsWith("Diffusé hier") } }, 30.0))
        assertTrue(textes().toString(), "La nuit de l'info" in textes())
        touche("DPAD_CENTER")
        val replay = Regex("http://$adresse/streaming/timeshift\\.php\\?username=demo&password=demo&stream=101&start=[0-9:-]+&duration=360")
        assertTrue(Lecteurs.adresses().toString(), attendreQue({
            Lecteurs.lecteurs().any { it.isPlaying && replay.matches(it.currentMediaItem!!.uri.toString()) }
        }, 10.0))
    }
}
