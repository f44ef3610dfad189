/*
 * A channel whose address answers 404 plays from a dedicated catalogue. The page must name the
 * error and offer no other version. The request log proves the player actually asked for the
 * channel's stream.
 */
package com.quavolix.app.ui.tv

import com.quavolix.app.Appareil
import com.quavolix.app.Appareil.attendreQue
import com.quavolix.app.Appareil.textes
import com.quavolix.app.Appareil.touche
import com.quavolix.app.Lecteurs
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A channel whose address the server no longer has (404) is told so, and with no other
// version nothing is offered.
@RunWith(RobolectricTestRunner::class)
class ChaineAbsenteTest {
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
    fun uneChaineAbsenteEstDiteIndisponible() {
        // This catalogue holds a channel whose stream the test server answers with 404.
        val adresse = Lecteurs.connecterTele("src/test/resources/lecture/absente.txt")
        // OK on Home opens the TV page, which starts the first channel.
        touche("DPAD_CENTER")
        assertTrue(textes().toString(), attendreQue({ "Adresse de chaîne indisponible (HTTP 404)" in textes() }, 20.0))
        // The prefix ends at the stream id and a dot, so any stream extension matches.
        assertTrue(Lecteurs.adresses().toString(), Lecteurs.adresses().any { it.startsWith("http://$adresse/live/lea/mdp19/601.") })
        // A real second passes so an offer drawn late would be on screen before the negative
        // check.
        Appareil.attendreReel(1.0)
        assertFalse(textes().toString(), "Other version" in textes())
    }
}
