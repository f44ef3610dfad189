package com.quavolix.app.ui.marvin.guide

import com.quavolix.app.Appareil
import com.quavolix.app.FournisseurEssai
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Right after the first connection, Guide TV shows each channel's programmes at their times. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class GuideTvTest {

    @Test
    fun leGuideSeRemplitDesLaPremiereConnexion() {
        FournisseurEssai.tele()
        FournisseurEssai.guideTv()
        val textes = Appareil.textes()
        // The programme on now is chosen, with its times on this machine's clock.
        val debut = LocalTime.now(ZoneOffset.UTC).hour / 6 * 6
        fun local(heure: Int) = LocalDate.now(ZoneOffset.UTC).atTime(heure % 24, 0).atZone(ZoneOffset.UTC)
            .withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
        assertTrue(textes.toString(), FournisseurEssai.titreEnCours() in textes)
        assertTrue(textes.toString(), "${local(debut)} – ${local(debut + 6)}" in textes)
        // Down the channels, the guide tells each one's programme on now.
        Appareil.touche("DPAD_DOWN")
        assertTrue(Appareil.textes().toString(), Appareil.textes().any { it == "Le Dernier Phare" || it == "Horizon en continu" })
        Appareil.touche("DPAD_DOWN")
        assertTrue(Appareil.textes().toString(), Appareil.textes().any { it == "Avant-match" || it == "Match du jour" })
        // Up to the hours, right to Magazine, OK; to a programme not on now (the next one, or the one before
        // when the day's last is on): its times and genre, nothing else.
        repeat(4) { if ("Aller à cette heure" !in Appareil.textes()) Appareil.touche("DPAD_UP") }
        listOf("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER").forEach(Appareil::touche)
        Appareil.touche(if (debut < 18) "DPAD_DOWN" else "DPAD_UP")
        assertTrue(Appareil.textes().toString(), Appareil.textes().any { it.startsWith(if (debut < 18) "CE SOIR" else "WATCH AGAIN") })
        assertTrue(Appareil.textes().toString(), Appareil.textes().none { it.endsWith(" · null") })
    }
}
