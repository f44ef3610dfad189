package com.quavolix.app.ui.looping.tv

import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.quavolix.app.Appareil
import com.quavolix.app.hote.AppConnectee
import com.quavolix.app.settings.SettingsStore
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** LOOPING: arc › TV shows the TV page under its skin, whose wheel moves between the channels. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class HabillageTvLoopingTest {

    @Test
    fun laTeleDeLArcTourneSaRoue() = AppConnectee(CATALOGUE).use { app ->
        app.lancer(SettingsStore.InterfaceLayout.TOP_BAR).connecter()
        app.attendreTexte("TV en direct")
        val arc = app.trouver("Guide")!!.parent as View
        repeat(5) { if (!arc.isFocused) Appareil.touche("DPAD_DOWN") }
        Appareil.touche("DPAD_RIGHT")
        Appareil.touche("DPAD_CENTER")
        // The wheel's card, its last child, shows the channel at its centre.
        val carte = { roue(arc.rootView)?.takeIf { it.isShown }?.let { textes(it.getChildAt(it.childCount - 1)) }.orEmpty() }
        assertTrue("roue : ${app.textes()}", Appareil.attendreQue({ "Canal Nouvelles" in carte() }, 30.0))
        // With no key pressed, the wheel's rows show the programme on now, as the band does.
        assertTrue("lignes : ${textes(roue(arc.rootView)!!)}", Appareil.attendreQue({ textes(roue(arc.rootView)!!).any { it.startsWith("Le grand ") } }, 20.0))
        // The page gives its list's focus to the wheel; DOWN turns it to the next channel.
        assertTrue("focus : ${arc.rootView.findFocus()}", Appareil.attendreQue({ roue(arc.rootView)!!.isFocused }, 10.0))
        Appareil.touche("DPAD_DOWN")
        assertTrue("carte : ${carte()}", Appareil.attendreQue({ "Radio Ondes" in carte() }, 10.0))

        // The live picture lies over the skin's stage, behind the wheel, with no opaque view drawn between them.
        val vues = arrayListOf<View>().also { enOrdre(arc.rootView, it) }
        val lecteur = vues.first { it is PlayerView }
        val rect = Rect().also { lecteur.getGlobalVisibleRect(it) }
        assertTrue("lecteur : ${lecteur.isShown} $rect", lecteur.isShown && rect.width() * 2 > arc.rootView.width && rect.height() * 2 > arc.rootView.height)
        val opaques = vues.subList(vues.indexOf(lecteur), vues.indexOf(roue(arc.rootView)!!)).filter {
            it.isShown && it.background?.opacity == PixelFormat.OPAQUE && generateSequence(it) { v -> v.parent as? View }.none { v -> v === lecteur }
        }
        assertTrue("opaques : $opaques", opaques.isEmpty())
    }

    /** The views in the order they draw: a parent's background, then its children in turn. */
    private fun enOrdre(vue: View, liste: MutableList<View>) {
        liste.add(vue)
        if (vue is ViewGroup) for (i in 0 until vue.childCount) enOrdre(vue.getChildAt(i), liste)
    }

    private companion object {
        // Canal Nouvelles' guide in two programmes a day (a single repeated one is a filler guide, discarded).
        val CATALOGUE = AppConnectee.CATALOGUE.replace("00:00\t00:00\tLe grand soir", "00:00\t12:00\tLe grand matin") +
            "\nprogramme\tcanal.nouvelles\t12:00\t00:00\tLe grand soir\tLe journal."
    }

    private fun roue(vue: View): RoueChaines? = when (vue) {
        is RoueChaines -> vue
        is ViewGroup -> (0 until vue.childCount).firstNotNullOfOrNull { roue(vue.getChildAt(it)) }
        else -> null
    }

    private fun textes(vue: View): List<String> = when (vue) {
        is TextView -> listOf(vue.text.toString())
        is ViewGroup -> (0 until vue.childCount).flatMap { textes(vue.getChildAt(it)) }
        else -> emptyList()
    }
}
