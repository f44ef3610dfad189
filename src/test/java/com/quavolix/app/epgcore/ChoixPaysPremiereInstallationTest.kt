package com.quavolix.app.epgcore

import com.quavolix.app.Appareil
import com.quavolix.app.ServicesEnLigne
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * First install: after the first connection, the loading offers the guides server's countries (the
 * device's, en → GB, and France, whose channels the list has); France, ticked once the loading and its
 * guide pass are over, is downloaded at once and its programmes reach Guide TV.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class ChoixPaysPremiereInstallationTest {

    @Test
    fun lePaysChoisiAuPremierChargementEstTelecharge() {
        ServicesEnLigne(DONNEES, CATALOGUE).use { app ->
            app.lancer()
            assertTrue(app.textes().toString(), Appareil.connecterTele(app.adresse, "zoe", "lune"))
            app.attendreTexte("France", 60.0)
            // The loading is over: its guide pass has brought the device's country.
            assertTrue(app.services.demandes().toString(), Appareil.attendreQue({
                "GET https://epg.example/updates/guides/GB.xml.gz -> 200" in app.services.demandes()
            }, 60.0))
            // OK on the catalogue organising notices over the choice (its start, then its end).
            for (avis in listOf("Catalogue organising", "Catalogue organising: finished")) {
                app.attendreTexte(avis, 30.0)
                app.choisir("OK")
            }
            app.choisir("France")
            app.choisir("OK")
            assertTrue(app.services.demandes().toString(), Appareil.attendreQue({
                "GET https://epg.example/updates/guides/FR.xml.gz -> 200" in app.services.demandes()
            }, 30.0))
            // OK on the privacy notice, then Guide TV shows the country's programme on a channel only its guide covers.
            app.choisir("OK")
            app.choisir("Guide TV")
            assertTrue(app.textes().toString(), Appareil.attendreQue({ app.voit("Journal du Matin") || app.voit("Soirée Cinéma") }, 60.0))
        }
    }

    companion object {
        // TF1, France 2 and M6 are channels the app knows as French, so the choice offers France.
        val CATALOGUE = """
            account	zoe	lune	2	Active	1893456000
            category	live	1	Généralistes
            channel	101	1	TF1		tf1.fr	0
            channel	102	1	France 2		france2.fr	0
            channel	103	1	M6		m6.fr	0
        """.trimIndent()

        // Only the French guide covers the list's channels.
        val DONNEES = """
            guide-country	GB
            guide-country	FR
            guide-country	IT
            guide-channel	GB	london.one	London One
            guide-channel	FR	tf1.fr	TF1
            guide-channel	FR	france2.fr	France 2
            guide-channel	FR	m6.fr	M6
            guide-channel	IT	sole.uno	Sole Uno
            guide-programme	london.one	00:00	12:00	London Morning	News.
            guide-programme	london.one	12:00	00:00	London Evening	Talks.
            guide-programme	tf1.fr	00:00	12:00	Journal du Matin	Infos.
            guide-programme	tf1.fr	12:00	00:00	Soirée Cinéma	Film.
            guide-programme	france2.fr	00:00	12:00	Télématin	Infos.
            guide-programme	france2.fr	12:00	00:00	Magazine du Soir	Reportages.
            guide-programme	m6.fr	00:00	12:00	Boutique	Achats.
            guide-programme	m6.fr	12:00	00:00	Capital	Économie.
            guide-programme	sole.uno	00:00	12:00	Buongiorno	Notizie.
            guide-programme	sole.uno	12:00	00:00	Buonasera	Notizie.
        """.trimIndent() + "\n"
    }
}
