package com.quavolix.app.ui.tv

import com.quavolix.app.Appareil.attendreQue
import com.quavolix.app.Appareil.textes
import com.quavolix.app.Appareil.touche
import com.quavolix.app.Lecteurs
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A channel whose stream the provider refuses shows the app's message and offers the other
// version of the channel, which then plays.
@RunWith(RobolectricTestRunner::class)
class AutreVersionTest {
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
    fun uneChaineRefuseeProposeSonAutreVersion() {
        val adresse = Lecteurs.connecterTele()
        // Home › TV opens the first channel, FR | Canal Nord HD, whose streams answer 403.
        touche("DPAD_CENTER")
        assertTrue(textes().toString(), attendreQue({ "FR | Canal Nord FHD" in textes() }, 20.0))
        assertTrue(Lecteurs.adresses().toString(), Lecteurs.adresses().any { it.startsWith("http://$adresse/live/lea/mdp19/501.") })
        assertTrue(textes().toString(), "Accès refusé par le serveur (HTTP 403)" in textes())
        touche("DPAD_CENTER")
        val autre = "http://$adresse/live/lea/mdp19/502.ts"
        assertTrue(Lecteurs.adresses().toString(), attendreQue({ Lecteurs.lecteur(autre)?.isPlaying == true }, 10.0))
    }
}
