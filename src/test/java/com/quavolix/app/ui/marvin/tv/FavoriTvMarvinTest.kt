package com.quavolix.app.ui.marvin.tv

import android.view.View
import android.view.ViewGroup
import com.quavolix.app.Lecteurs
import com.quavolix.app.hote.AppConnectee
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// On MARVIN's TV page the ☆ button lies inside its row, and a touch on it makes the channel a favourite (★).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class FavoriTvMarvinTest {
    @Test
    fun lEtoileSeVoitEtAjouteLaChaine() = AppConnectee(CATALOGUE).use { app ->
        app.lancer().connecter()
        app.choisir("TV")
        app.attendreTexte("LISTE · 2")
        // The guide known, Revoir (⏮) and Reculer join the row.
        app.attendreTexte("⏮")
        val etoile = app.trouver("☆")!!.parent as View
        val rangee = etoile.parent as ViewGroup
        assertTrue("${etoile.right} > ${rangee.width}", etoile.right <= rangee.width)
        // A finger on the star (its place on screen) makes the channel a favourite.
        assertTrue(Lecteurs.toucher("☆"))
        app.attendreTexte("★")
    }

    companion object {
        // A channel with its guide and catch-up: the row holds all its 8 buttons (Revoir, Reculer, Guide, Son, Langue, Infos, Voix, ☆).
        val CATALOGUE = """
            account	alice	pomme	2	Active	1893456000
            category	live	1	Nouvelles
            channel	101	1	Canal Nouvelles		canal.nouvelles	2
            programme	canal.nouvelles	00:00	12:00	Matinale	Le journal du matin.
            programme	canal.nouvelles	12:00	00:00	Soirée	Le journal du soir.
            channel	102	1	Radio Ondes		radio.ondes	0
        """.trimIndent()
    }
}
