package com.quavolix.app.ui.settings

import com.quavolix.app.Appareil
import com.quavolix.app.hote.AppConnectee
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Réglages › Guide TV: a minute after the connection copied the provider's guide, the list gains a channel and the
 * guide renames a programme; « Mettre à jour maintenant » brings both in, though the guide is not due yet.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class MettreAJourTest {

    @Test
    fun mettreAJourMaintenant() = AppConnectee(CATALOGUE).use { app ->
        app.lancer().connecter()
        guideMontre(app, "ancien")
        Appareil.touche("BACK")
        app.changerCatalogue(CATALOGUE.replace("ancien", "nouveau") + "\nchannel\t103\t1\tJazz Nuit\t\tjazz.nuit\t0")
        app.choisir("Réglages"); app.choisir("Guide TV")
        app.attendreTexte("chaînes sur 2 ont leur programme")
        app.choisir("Mettre à jour  ›")
        app.attendreTexte("chaînes sur 3 ont leur programme", 60.0)
        Appareil.touche("BACK"); Appareil.touche("BACK")
        guideMontre(app, "nouveau")
    }

    /** Home › Guide TV, opened again until it shows a programme whose title holds the word, as the guide pass runs in the background. */
    private fun guideMontre(app: AppConnectee, titre: String) = assertTrue(app.textes().toString(), Appareil.attendreQue({
        if (!app.voit("Accueil  ›  Guide TV")) Appareil.toucher("Guide TV")
        Appareil.attendreReel(3.0)
        app.voit(titre).also { if (!it) Appareil.touche("BACK") }
    }, 90.0))

    companion object {
        // Two programmes a day: a single whole-day one would be taken for a filler guide and set aside.
        val CATALOGUE = AppConnectee.CATALOGUE.replace("programme\tcanal.nouvelles\t00:00\t00:00\tLe grand soir\tLe journal.",
            "programme\tcanal.nouvelles\t00:00\t12:00\tMatin ancien\tLe journal.\nprogramme\tcanal.nouvelles\t12:00\t00:00\tSoir ancien\tLe journal.")
    }
}
