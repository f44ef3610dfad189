package com.quavolix.app.tonight

import com.quavolix.app.Appareil
import com.quavolix.app.FournisseurEssai
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** "Ce soir" on the phone: once the guide has come, Plus › Tonight lists the evening's film. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
class CeSoirTest {

    @Test
    fun leFilmDuSoirParaitDansCeSoir() {
        FournisseurEssai.telephone()
        // The phone's guide work starts 20 s after the home; the page is opened again until it has come.
        val vu = Appareil.attendreQue({
            FournisseurEssai.toucher("Plus"); FournisseurEssai.toucher("Tonight")
            "Le Dernier Phare" in Appareil.textes()
        }, 90.0)
        assertTrue(Appareil.textes().toString(), vu)
        assertTrue(Appareil.textes().toString(), "Canal Horizon" in Appareil.textes())
        assertTrue(Appareil.textes().toString(), "Horizon en continu" !in Appareil.textes())
    }
}
