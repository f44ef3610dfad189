package com.quavolix.app.ui.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.quavolix.app.hote.AppConnectee
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.ui.boutonsjeu.PaletteBoutons
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// FRIPON's TV page wrote the channel names in ink on its dark page; each name must stand out from what is drawn under its row.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class ChainesLisiblesFriponTest {
    @Test
    fun lesNomsDesChainesSeLisentSurLaPage() = AppConnectee().use { app ->
        app.lancer(SettingsStore.InterfaceLayout.FRIPON).connecter()
        app.attendreTexte("Radio Ondes")
        val racine = app.activite.window.decorView
        val image = Bitmap.createBitmap(racine.width, racine.height, Bitmap.Config.ARGB_8888)
        racine.draw(Canvas(image))
        for (nom in listOf("Canal Nouvelles", "Radio Ondes")) {
            val texte = app.trouver(nom) as TextView
            val ligne = texte.parent.parent as View
            val place = IntArray(2).also { ligne.getLocationInWindow(it) }
            // The row's right end, where no text reaches: the page, or the row's own background when focused or playing.
            val fond = image.getPixel(place[0] + ligne.width - 8, place[1] + ligne.height / 2)
            val contraste = PaletteBoutons.contraste(texte.currentTextColor, fond)
            assertTrue("$nom : %08x sur %08x, contraste %.1f".format(texte.currentTextColor, fond, contraste), contraste >= 4.5)
        }
    }
}
