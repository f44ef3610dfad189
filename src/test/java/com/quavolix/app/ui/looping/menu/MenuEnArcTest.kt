package com.quavolix.app.ui.looping.menu

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quavolix.app.Appareil
import com.quavolix.app.hote.AppConnectee
import com.quavolix.app.settings.SettingsStore
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** LOOPING: the arc menu at the bottom of the home. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-w1920dp-h1080dp-land-television-mdpi")
class MenuEnArcTest {

    /** From the first home after the connection, DOWN from the last row reaches the arc, whose labels draw within its bounds and apart from each other (in English). */
    @Test
    fun lArcSeRejointDepuisLaPremiereAccueil() = AppConnectee().use { app ->
        app.lancer(SettingsStore.InterfaceLayout.TOP_BAR).connecter()
        app.attendreTexte("Live TV")
        val guide = app.trouver("Guide") ?: throw AssertionError("arc absent : ${app.textes()}")
        val arc = guide.parent as View
        repeat(5) { if (!arc.isFocused) Appareil.touche("DPAD_DOWN") }
        assertTrue("focus : ${arc.rootView.findFocus()}", arc.isFocused)
        // The root clips the arc to its bounds: a label shows only within them.
        val a = IntArray(2).also { arc.getLocationInWindow(it) }
        val g = IntArray(2).also { guide.getLocationInWindow(it) }
        assertTrue("arc ${a[1]}..${a[1] + arc.height}, Guide ${g[1]}..${g[1] + guide.height}", g[1] >= a[1] && g[1] + guide.height <= a[1] + arc.height)
        // The labels that show and the pill, from left to right: each ends before the next begins.
        val vues = (0 until (arc as ViewGroup).childCount).map { arc.getChildAt(it) }
            .filter { it.visibility == View.VISIBLE && it.alpha > 0f }.sortedBy { it.x }
        vues.zipWithNext().forEach { (l, r) ->
            assertTrue("${(l as TextView).text} ${l.x}..${l.x + l.width}, ${(r as TextView).text} ${r.x}", l.x + l.width <= r.x)
        }
    }
}
