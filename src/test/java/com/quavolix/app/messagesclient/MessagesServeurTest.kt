package com.quavolix.app.messagesclient

import com.quavolix.app.Appareil
import com.quavolix.app.ServicesEnLigne
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

/** The messages server: a message of the server shows in Messages, and reading it tells the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class MessagesServeurTest {

    @Test
    fun unMessageDuServeurSeLitEtLeServeurLeSait() {
        // The date comes from today, so the seeded message is always one day old when the test
        // runs.
        val hier = LocalDate.now().minusDays(1)
        // Tab-separated data: a key line, then a message line carrying id 12, its date and time,
        // and then the title and body.
        ServicesEnLigne("msg-key\tYOUR_API_KEY\nmessage\t12\t$hier 20:00:00\t1\t0\tCoupure prévue\tLe service sera coupé cette nuit.\n").use { app ->
            app.lancer().connecter()
            app.choisir("Messages")
            app.attendreTexte("Coupure prévue")
            Appareil.touche("DPAD_DOWN")
            Appareil.touche("DPAD_CENTER")
            app.attendreTexte("Le service sera coupé cette nuit.")
            // The server's read log must gain a line ending in 12 closed, the id seeded above,
            // within 10 seconds.
            assertTrue(app.services.lectures().toString(),
                Appareil.attendreQue({ app.services.lectures().any { it.endsWith(" 12 closed") } }, 10.0))
        }
    }
}
