package com.quavolix.app.telephone

import com.quavolix.app.Appareil
import com.quavolix.app.Appareil.attendreQue
import com.quavolix.app.Appareil.textes
import com.quavolix.app.Lecteurs
import com.quavolix.app.Lecteurs.toucher
import com.quavolix.app.profils.Profils
import com.quavolix.app.profils.ProfilsLogique
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

// On the phone, choosing a protected viewer profile (Plus › Changer) asks its code: a wrong one is refused (a second one too, with a single notice), the
// right one recreates the screen (activity.recreate()), whose start asks who watches; its card, then its code,
// opens the profile's Home. Frames come as the clock goes, as the launcher runs the app.
@RunWith(RobolectricTestRunner::class)
class ProfilProtegeTelephoneTest {
    @Test
    @Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
    fun leProfilProtegeSOuvreAvecSonCode() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        Lecteurs.connecterTelephone()
        val app = RuntimeEnvironment.getApplication()
        val zoe = Profils.ajouter(app, "Zoe", 1)!!
        Profils.modifier(app, zoe.copy(codeHash = ProfilsLogique.hashCode("4321")))
        assertTrue(toucher("Plus"))
        // The page is laid out at its next frames.
        Appareil.attendreImages(Duration.ofSeconds(1))
        assertTrue(toucher("Changer"))
        assertTrue(textes().toString(), attendreQue({ "Zoe  🔒" in textes() }, 10.0))
        assertTrue(toucher("Zoe  🔒"))
        assertTrue(textes().toString(), attendreQue({ "Code du profil" in textes() }, 10.0))
        Appareil.taper("1111")
        assertTrue(textes().toString(), attendreQue({ "Code incorrect. Code du profil" in textes() }, 10.0))
        // A second wrong code keeps a single notice.
        Appareil.taper("2222")
        Appareil.attendreImages(Duration.ofSeconds(1))
        assertTrue(textes().toString(), "Code incorrect. Code du profil" in textes())
        Appareil.taper("4321")
        assertTrue(textes().toString(), attendreQue({ "Qui regarde ?" in textes() && "Plus" !in textes() }, 10.0))
        assertEquals(zoe.id, Profils.idActif(app))
        assertTrue(toucher("Zoe  🔒"))
        assertTrue(textes().toString(), attendreQue({ "Code du profil" in textes() }, 10.0))
        Appareil.taper("4321")
        assertTrue(textes().toString(), attendreQue({ "Qu’est-ce qu’on regarde ?" in textes() && "Z" in textes() }, 20.0))
    }
}

