package com.quavolix.app.licence

import com.quavolix.app.Appareil
import com.quavolix.app.ServicesEnLigne
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The licence check reaches the licence server's stand-in, which refuses: no licence is shown as held. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class LicenceRefuseeTest {

    @Test
    fun laVerificationDeLicenceEstRefusee() {
        ServicesEnLigne("").use { app ->
            app.lancer().connecter()
            // The request log is the failure message, so a missing 403 line shows every request
            // made; the wait allows up to 30 seconds.
            assertTrue(app.services.demandes().toString(), Appareil.attendreQue({
                "POST https://iptv.licence.example/api/check.php -> 403" in app.services.demandes()
            }, 30.0))
            app.choisir("Réglages")
            // After the 403 the entry still reads not checked, and opening it says no server
            // answer is held.
            app.choisir("Licence not checked yet")
            app.attendreTexte("No answer from the server yet")
        }
    }
}
