package com.quavolix.app.ui.marvin

import com.quavolix.app.Appareil
import com.quavolix.app.hote.AppConnectee
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MARVIN (the default interface): Home › TV lists the channels, and History then lists the channel played. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class TvEtHistoriqueMarvinTest {

    @Test
    fun laPageTvPuisLHistorique() = AppConnectee().use { app ->
        app.lancer().connecter()
        app.choisir("TV")
        app.attendreTexte("LISTE · 2")
        assertTrue(app.textes().toString(), app.textes().containsAll(listOf("Canal Nouvelles", "Radio Ondes", "En cours sur votre écran")))
        // The first channel plays in the preview; a while later, Back leads home.
        Appareil.attendreReel(6.0)
        Appareil.touche("BACK")
        app.choisir("Historique")
        app.attendreTexte("Regardé à")
        assertTrue(app.textes().toString(), "Regarder Canal Nouvelles" in app.textes())
    }
}
