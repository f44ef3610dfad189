package com.quavolix.app.ui.marvin.tv

import com.quavolix.app.Appareil
import com.quavolix.app.hote.AppConnectee
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// On MARVIN's TV page, the busy screen of a channel the provider refuses takes the remote's keys: OK on
// « Comment faire ? » opens its explanation, Back closes it, OK on « Accueil » goes home.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class ChaineRefuseeMarvinTest {
    @Test
    fun lEcranOccupeSeQuitte() = AppConnectee(CATALOGUE).use { app ->
        app.lancer().connecter()
        app.choisir("TV")
        app.attendreTexte("Cette chaîne ne se lit pas en ce moment.")
        Appareil.touche("DPAD_RIGHT")
        Appareil.touche("DPAD_CENTER")
        app.attendreTexte("Une seule lecture à la fois")
        Appareil.touche("BACK")
        assertFalse(app.textes().toString(), app.voit("Une seule lecture à la fois"))
        Appareil.touche("DPAD_LEFT")
        Appareil.touche("DPAD_CENTER")
        app.attendreTexte("Rechercher")
    }

    companion object {
        // The only channel's stream is refused with 503.
        val CATALOGUE = """
            account	alice	pomme	2	Active	1893456000
            category	live	1	Nouvelles
            channel	101	1	Canal Fermé		canal.ferme	0	503
        """.trimIndent()
    }
}
