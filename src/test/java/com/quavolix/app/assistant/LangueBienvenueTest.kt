package com.quavolix.app.assistant

import com.quavolix.app.hote.AppConnectee
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The welcome assistant: another language changes its texts and keeps the form and its other ways in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class LangueBienvenueTest {

    @Test
    fun nederlandsGardeLeFormulaire() = AppConnectee().use { app ->
        app.lancer()
        assertTrue(app.textes().toString(), "Fichier texte" in app.textes())
        app.choisir("Nederlands")
        // No Dutch table ships with the app: the texts fall back to English.
        app.attendreTexte("Text file")
        assertTrue(app.textes().toString(), app.textes().containsAll(listOf("Xtream Codes", "Lien M3U", "http://", "Restaurer une sauvegarde")))
        assertTrue(app.textes().toString(), app.voit("QR code"))
    }
}
