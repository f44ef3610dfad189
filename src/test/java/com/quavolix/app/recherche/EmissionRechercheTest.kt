package com.quavolix.app.recherche

import com.quavolix.app.Appareil
import com.quavolix.app.FournisseurEssai
import com.quavolix.app.Lecteurs
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV's search lists a programme on now by a word of its title, under the guide's results; choosing it plays its channel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class EmissionRechercheTest {

    @Test
    fun unMotDUneEmissionEnCoursLaTrouveEtLaLit() {
        FournisseurEssai.tele()
        // Home › Rechercher, a word of the programme on now on "Quai Première", then › and OK on the search button.
        listOf("DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER").forEach(Appareil::touche)
        val titre = FournisseurEssai.titreEnCours()
        Appareil.taper(titre.substringBefore(' '))
        Appareil.touche("DPAD_RIGHT")
        // The guide comes within a minute of the connection: OK searches again until it lists the programme.
        assertTrue(Appareil.textes().toString(), Appareil.attendreQue({
            Appareil.touche("DPAD_CENTER")
            Appareil.attendreQue({ Appareil.textes().any { it.startsWith("Programme TV  (") || it == "Aucun résultat" } }, 20.0)
            "Now · Quai Première" in Appareil.textes()
        }, 90.0))
        assertTrue(Appareil.textes().toString(), titre in Appareil.textes())
        // Down to the first result, the programme on now.
        Appareil.touche("DPAD_DOWN")
        Appareil.touche("DPAD_CENTER")
        assertTrue(Lecteurs.adresses().toString(), Appareil.attendreQue({ Lecteurs.adresses().any { "/101." in it } }, 15.0))
    }
}
