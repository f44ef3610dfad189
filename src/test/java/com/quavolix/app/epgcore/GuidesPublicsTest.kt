package com.quavolix.app.epgcore

import com.quavolix.app.Appareil
import com.quavolix.app.ServicesEnLigne
import com.quavolix.app.epgcore.internal.PaysDeLaChaine
import com.quavolix.app.epgcore.internal.RattacheurGuideKt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The guides server: after a guide update, the countries of its guides.json are offered in Guide TV. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class GuidesPublicsTest {

    @Test
    fun lesPaysDuServeurDeGuidesSontProposes() {
        ServicesEnLigne(DONNEES).use { app ->
            app.lancer().connecter()
            app.choisir("Réglages")
            app.choisir("Guide TV")
            app.choisir("Mettre à jour")
            assertTrue(app.services.demandes().toString(), Appareil.attendreQue({
                "GET https://epg.example/updates/guides/guides.json -> 200" in app.services.demandes()
            }, 30.0))
            app.choisir("Pays des guides")
            app.attendreTexte("Ireland")
            assertTrue(app.textes().toString(), app.voit("France") && !app.voit("Belgium"))
            // A channel named with no country (prefix, category, known channel) stays without one,
            // so a country's guide can link it.
            assertNull(PaysDeLaChaine.de("West TV", null) { null })
            // A known four-letter prefix names its country too.
            assertEquals("EXYU", RattacheurGuideKt.prefixePaysDuNom("EXYU: Pink"))
        }
    }

    companion object {
        val DONNEES = """
            guide-country	FR
            guide-country	IE
            guide-channel	FR	canal.nord	Canal Nord
            guide-channel	IE	west.tv	West TV
            guide-programme	canal.nord	00:00	00:00	Grand format nord	Documentaires.
            guide-programme	west.tv	00:00	00:00	West News	Irish news.
        """.trimIndent() + "\n"
    }
}
