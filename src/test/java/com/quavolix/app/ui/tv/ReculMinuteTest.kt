/*
 * Live TV plays first, and the guide must know the current programme. The player's controls then
 * reach the rewind button. Two presses of it must switch playback to a timeshift address on the
 * same stream. The test finally waits for a player to be playing that address.
 */
package com.quavolix.app.ui.tv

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

// Live TV rewound by minutes (the "−1" button, twice) goes into the replay of the programme.
@RunWith(RobolectricTestRunner::class)
class ReculMinuteTest {
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
    fun reculerLeDirectOuvreLeReplay() {
        // The demo catalogue and account, the same credentials that appear in both the live and
        // the timeshift addresses.
        val adresse = Lecteurs.connecterTele("stubs/provider/catalogue.txt", "demo", "demo")
        // Home › TV plays Info Continu (three days of catch-up); the guide knows its programme.
        touche("DPAD_CENTER")
        val direct = "http://$adresse/live/demo/demo/101.ts"
        // The live stream of channel 101 must be playing before the controls are used.
        assertTrue(Lecteurs.adresses().toString(), attendreQue({ Lecteurs.lecteur(direct)?.isPlaying == true }, 20.0))
        // Without the guide's programme, no replay can be opened by rewinding.
        assertTrue(textes().toString(), attendreQue({ "Maintenant sur Info Continu" in textes() }, 30.0))
        // OK shows the controls, and left then right brings the focus onto the rewind button.
        touche("DPAD_CENTER")
        touche("DPAD_LEFT")
        touche("DPAD_RIGHT")
        assertTrue(textes().toString(), "Back one minute" in textes())
        // Two presses move the live position back by minutes.
        touche("DPAD_CENTER")
        touche("DPAD_CENTER")
        // Start is only digits, colons and hyphens; any duration is accepted since it depends on
        // the programme.
        val replay = Regex("http://$adresse/streaming/timeshift\\.php\\?username=demo&password=demo&stream=101&start=[0-9:-]+&duration=[0-9]+")
        assertTrue(Lecteurs.adresses().toString(), attendreQue({
            Lecteurs.lecteurs().any { it.isPlaying && replay.matches(it.currentMediaItem!!.uri.toString()) }
        }, 10.0))
    }
}
