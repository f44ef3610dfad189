package com.quavolix.app.vod.player

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import com.quavolix.app.Appareil
import com.quavolix.app.Appareil.attendreQue
import com.quavolix.app.Appareil.touche
import com.quavolix.app.Lecteurs
import com.quavolix.app.autrelecteur.AutreLecteur
import com.quavolix.app.hote.AppConnectee
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

// On a touch tablet, a film handed to another player app (↗) leaves its sheet remembered, and the
// position that app returns is the one the sheet then offers to resume at.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
class RetourAutreLecteurTest {
    @Test
    fun laPositionRendueSeReprend() = AppConnectee().use { app ->
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = AutreLecteur.VLC })
        // The hand-over's waiting screen asks for every frame: frames come as the clock goes, as a screen's do.
        ShadowChoreographer.setPaused(true)
        app.lancer().connecter()
        app.choisir("MOVIES")
        app.attendreTexte("Le Témoin Muet")
        Appareil.attendreReel(2.0)
        touche("DPAD_CENTER")
        app.attendreTexte("Watch")
        Appareil.attendreReel(1.0)
        app.choisir("Watch")
        assertTrue(app.textes().toString(), attendreQue({ Lecteurs.lecteurs().any { it.isPlaying } }, 10.0))
        // ↗ first switches to the alternative looping; once the film plays again, ↗ goes to the installed player
        // app, and after the consent and the wait the film goes to it for a result.
        assertTrue(app.textes().toString(), Lecteurs.toucher("↗"))
        assertTrue(app.textes().toString(), attendreQue({ Lecteurs.lecteurs().any { it.isPlaying } && Lecteurs.toucher("↗") }, 15.0))
        assertTrue(app.textes().toString(), Lecteurs.toucher("I accept and open it"))
        Appareil.attendre(Duration.ofSeconds(4))
        val envoi = shadowOf(app.activite).nextStartedActivityForResult
        assertEquals(AutreLecteur.VLC, envoi.intent.`package`)
        assertEquals("MOVIE", AutreLecteur.retourMemorise(app.activite)?.type)
        // The other player returns at 20 min 34 s: the player closes, the sheet offers that place.
        shadowOf(app.activite).receiveResult(envoi.intent, Activity.RESULT_OK,
            Intent().putExtra("position", 1_234_000L).putExtra("duration", 5_000_000L))
        app.attendreTexte("Reprendre à 20 min")
    }
}
