/*
 * Runs the app under Robolectric on a TV-sized screen, opens Guide TV after
 * FournisseurEssai.tele() and sets a reminder by key presses.
 */
package com.quavolix.app.reminder

import com.quavolix.app.Appareil
import com.quavolix.app.FournisseurEssai
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From Guide TV, OK on a programme to come sets a reminder. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class RappelTest {

    @Test
    fun unRappelSurLeProgrammeSuivant() {
        FournisseurEssai.tele()
        FournisseurEssai.guideTv()
        // From the programme on now, one step right moves to the next one.
        Appareil.touche("DPAD_RIGHT")
        assertTrue(Appareil.textes().toString(), "Me prévenir" in Appareil.textes())
        Appareil.touche("DPAD_CENTER")
        // Texts are read right after OK, without attendreQue, so the confirmation must already be
        // on screen.
        val textes = Appareil.textes()
        assertTrue(textes.toString(), textes.any { it.startsWith("🔔  Rappel programmé") })
        assertTrue(textes.toString(), "Annuler le rappel" in textes)
    }
}
