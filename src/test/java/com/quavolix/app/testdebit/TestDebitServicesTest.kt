package com.quavolix.app.testdebit

import com.quavolix.app.Appareil
import com.quavolix.app.ServicesEnLigne
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Diagnose: the speed test of Device status measures the speed-test file and ends with its figure. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class TestDebitServicesTest {

    @Test
    fun leTestDeDebitFinitSurUnChiffre() {
        // 1.5 MB a second: 12 Mbit/s.
        ServicesEnLigne("speed-test\t30000000\t1500000\n").use { app ->
            app.lancer().connecter()
            app.choisir("Messages")
            app.choisir("Device status")
            repeat(8) { Appareil.touche("DPAD_DOWN") }
            Appareil.touche("DPAD_CENTER")
            app.attendreTexte("Quel test ?")
            // From the first choice (Télévision) to the films' test.
            Appareil.touche("DPAD_DOWN")
            // The test's screen animates every frame: frames come only as the clock moves, as on a device.
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            Appareil.touche("DPAD_CENTER")
            app.attendreTexte("Votre Internet : ", 60.0)
            val chiffre = app.textes().firstNotNullOf { Regex("Votre Internet : ([0-9.]+) Mbit/s").find(it) }.groupValues[1].toDouble()
            assertTrue("$chiffre Mbit/s", chiffre in 6.0..60.0)
        }
    }
}
