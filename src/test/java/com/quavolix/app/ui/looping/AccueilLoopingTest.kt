/*
 * Launches a connected LOOPING app in the top-bar layout and checks that its home rows fill with
 * the provider's channels, films and series.
 */
package com.quavolix.app.ui.looping

import com.quavolix.app.hote.AppConnectee
import com.quavolix.app.settings.SettingsStore
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** LOOPING: once connected, its home shows its rows, each with the provider's items. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class AccueilLoopingTest {

    @Test
    fun lesRangsDeLAccueilSeRemplissent() = AppConnectee().use { app ->
        app.lancer(SettingsStore.InterfaceLayout.TOP_BAR).connecter()
        // "TV en direct" showing marks the home as drawn, so the rows can be read.
        app.attendreTexte("TV en direct")
        // Items from each kind of row must all show at once.
        assertTrue(app.textes().toString(), app.textes().containsAll(listOf("Canal Nouvelles", "Radio Ondes", "Le Témoin Muet", "Les Voisins")))
    }
}
