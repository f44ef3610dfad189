package com.quavolix.app.recherche

import com.quavolix.app.Appareil
import com.quavolix.app.FournisseurEssai
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Search finds a channel, a film and a series by a word of their names, and says when nothing matches. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class RechercheTest {

    @Test
    fun unMotDuNomTrouveChaineFilmEtSerie() {
        FournisseurEssai.tele()
        // Home › Rechercher, type, then › and OK on the search button.
        listOf("DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER").forEach(Appareil::touche)
        Appareil.taper("port")
        Appareil.touche("DPAD_RIGHT"); Appareil.touche("DPAD_CENTER")
        val trouves = listOf("Stade du Port", "Le Secret du Port", "La Maison du Port")
        assertTrue(Appareil.textes().toString(), Appareil.attendreQue({ Appareil.textes().containsAll(trouves) }, 20.0))
        Appareil.touche("DPAD_LEFT")
        Appareil.taper("zz")
        Appareil.touche("DPAD_RIGHT"); Appareil.touche("DPAD_CENTER")
        assertTrue(Appareil.textes().toString(), Appareil.attendreQue({ "Aucun résultat" in Appareil.textes() }, 20.0))
    }
}
