package com.quavolix.app.epgcore

import com.quavolix.app.Appareil
import com.quavolix.app.ServicesEnLigne
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Réglages › Guide TV › Pays des guides: a country ticked later is downloaded (the guides server notes each file asked)
 * and its programmes reach Guide TV.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class PaysCocheDansReglagesTest {

    @Test
    fun lePaysCocheEstTelecharge() {
        ServicesEnLigne(DONNEES, CATALOGUE).use { app ->
            app.lancer().connecter()
            app.choisir("Réglages")
            app.choisir("Guide TV")
            app.choisir("Pays des guides")
            app.attendreTexte("Ireland")
            app.choisir("Ireland")
            // OK saves the choice and asks for a guide pass, which downloads the country.
            app.choisir("OK")
            assertTrue(app.services.demandes().toString(), Appareil.attendreQue({
                "GET https://epg.example/updates/guides/IE.xml.gz -> 200" in app.services.demandes()
            }, 60.0))
            // Back on the Home (once no update rings show), Guide TV shows the country's programme on a
            // channel only its guide covers.
            Appareil.attendreQue({ !app.voit("Chaînes TV") }, 60.0)
            for (page in listOf("Pays des guides", "Chaque réglage à un seul endroit")) {
                if (app.voit(page)) Appareil.touche("BACK")
            }
            app.choisir("Guide TV")
            assertTrue(app.textes().toString(), Appareil.attendreQue({ app.voit("West News") || app.voit("West Evening") }, 60.0))
        }
    }

    companion object {
        // A country's guide counts once it links three channels of the list (fewer: "couverture insuffisante").
        // Two programmes a day each: one whole-day programme repeated is a filler guide (GuideVide), dropped.
        val CATALOGUE = """
            account	zoe	lune	2	Active	1893456000
            category	live	1	Informations
            channel	101	1	Canal Nord		canal.nord	0
            channel	102	1	Canal Sud		canal.sud	0
            channel	103	1	Canal Est		canal.est	0
        """.trimIndent()

        val DONNEES = """
            guide-country	IE
            guide-country	IT
            guide-channel	IE	canal.nord	Canal Nord
            guide-channel	IE	canal.sud	Canal Sud
            guide-channel	IE	canal.est	Canal Est
            guide-channel	IT	sole.uno	Sole Uno
            guide-programme	canal.nord	00:00	12:00	West News	Irish news.
            guide-programme	canal.nord	12:00	00:00	West Evening	Irish talks.
            guide-programme	canal.sud	00:00	12:00	South Coast	Harbours.
            guide-programme	canal.sud	12:00	00:00	South Nights	Harbours.
            guide-programme	canal.est	00:00	12:00	East Stories	Tales.
            guide-programme	canal.est	12:00	00:00	East Songs	Tales.
            guide-programme	sole.uno	00:00	00:00	Buongiorno	Notizie.
        """.trimIndent() + "\n"
    }
}
