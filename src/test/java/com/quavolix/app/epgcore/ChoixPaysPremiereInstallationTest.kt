package com.quavolix.app.epgcore

import com.quavolix.app.Appareil
import com.quavolix.app.ServicesEnLigne
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * First install: after the first connection, the loading offers the guides server's country (the
 * device's, en → GB); the country ticked there is downloaded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class ChoixPaysPremiereInstallationTest {

    @Test
    fun lePaysChoisiAuPremierChargementEstTelecharge() {
        ServicesEnLigne(DONNEES, PaysCocheDansReglagesTest.CATALOGUE).use { app ->
            app.lancer()
            assertTrue(app.textes().toString(), Appareil.connecterTele(app.adresse, "zoe", "lune"))
            app.attendreTexte("United Kingdom", 60.0)
            app.choisir("United Kingdom")
            app.choisir("OK")
            assertTrue(app.services.demandes().toString(), Appareil.attendreQue({
                "GET https://epg.example/updates/guides/GB.xml.gz -> 200" in app.services.demandes()
            }, 60.0))
        }
    }

    companion object {
        val DONNEES = """
            guide-country	GB
            guide-country	IT
            guide-channel	GB	canal.nord	Canal Nord
            guide-channel	GB	canal.sud	Canal Sud
            guide-channel	GB	canal.est	Canal Est
            guide-channel	IT	sole.uno	Sole Uno
            guide-programme	canal.nord	00:00	00:00	Cap Horizon	Le grand large.
            guide-programme	canal.sud	00:00	00:00	Port Sud	Les ports.
            guide-programme	canal.est	00:00	00:00	Est Matin	Le matin.
            guide-programme	sole.uno	00:00	00:00	Buongiorno	Notizie.
        """.trimIndent() + "\n"
    }
}
