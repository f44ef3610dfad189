/*
 * Starts each activity bare, without Appareil's preparation, lets two seconds of main-looper time
 * pass and reads the texts under its decor view; the TV case also counts NetworkWatcher's
 * listeners across a recreate and a destroy.
 */
package com.quavolix.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quavolix.app.net.NetworkWatcher
import com.quavolix.app.telephone.TelephoneActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The app starts and, with no provider yet, opens its first screen (TV and phone). */
@RunWith(RobolectricTestRunner::class)
class DemarrageTest {

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
    fun laTeleOuvreLAssistantDeBienvenue() {
        val textes = textes(lancer(MainActivity::class.java))
        assertTrue(textes.toString(), "Bienvenue !" in textes)
        assertTrue(textes.toString(), "Restaurer une sauvegarde" in textes)
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
    fun leTelephoneDemandeUnAbonnement() {
        val textes = textes(lancer(TelephoneActivity::class.java))
        assertTrue(textes.toString(), "Votre abonnement" in textes)
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
    fun laTeleRecreeeNeGardeQueLEcouteurReseauDeLaNouvelle() {
        // The private static list is fetched by reflection once, and its size is read again after
        // each step.
        val ecouteurs = NetworkWatcher::class.java.getDeclaredField("listeners")
            .apply { isAccessible = true }.get(null) as List<*>
        val avant = ecouteurs.size
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        activite.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Recreating replaces the old instance's listener with the new one's, so the count rises
        // by one, not two.
        assertEquals(avant + 1, ecouteurs.size)
        activite.pause().stop().destroy()
        // Destroying the last instance takes its listener off, bringing the count back to the one
        // before.
        assertEquals(avant, ecouteurs.size)
    }

    /**
     * There is no wait for a focused view or stable texts: the first screen is read after two
     * seconds of looper time.
     */
    private fun lancer(classe: Class<out Activity>): View {
        val activite = Robolectric.buildActivity(classe).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return activite.window.decorView
    }

    /**
     * Unlike Appareil.textes, empty TextViews count too, and a hidden view hides its whole
     * subtree.
     */
    private fun textes(vue: View): List<String> = when {
        vue.visibility != View.VISIBLE -> emptyList()
        vue is TextView -> listOf(vue.text.toString())
        vue is ViewGroup -> (0 until vue.childCount).flatMap { textes(vue.getChildAt(it)) }
        else -> emptyList()
    }
}
