/*
 * Under Robolectric on a TV-sized screen, opens a series from Home after FournisseurEssai.tele()
 * and checks that its sheet lists seasons and episodes.
 */
package com.quavolix.app.series

import com.quavolix.app.Appareil
import com.quavolix.app.FournisseurEssai
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A series' sheet shows the seasons and episodes that get_series_info gives. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class SaisonsTest {

    @Test
    fun laFicheMontreSaisonsEtEpisodes() {
        FournisseurEssai.tele()
        // Home › Series › the series.
        listOf("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER").forEach(Appareil::touche)
        // The series list fills in later, so it is polled for up to 20 s.
        assertTrue(Appareil.textes().toString(), Appareil.attendreQue({ "La Maison du Port" in Appareil.textes() }, 20.0))
        Appareil.touche("DPAD_CENTER")
        // Labels must match exactly, including the spaces before ›.
        val attendus = listOf("Saison 1   ›", "1. L'arrivée", "2. La tempête")
        assertTrue(Appareil.textes().toString(), Appareil.attendreQue({ Appareil.textes().containsAll(attendus) }, 20.0))
        // The season count is matched by its ending only.
        assertTrue(Appareil.textes().toString(), Appareil.textes().any { it.endsWith("2 seasons") })
    }
}
