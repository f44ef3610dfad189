package com.quavolix.app.ui.settings

import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.hote.AppConnectee
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Réglages › Guide TV (RAIL): the provider's list gains a channel, and « Mettre à jour maintenant » brings it in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class MettreAJourTest {

    @Test
    fun mettreAJourMaintenant() = AppConnectee().use { app ->
        app.lancer(SettingsStore.InterfaceLayout.RAIL).connecter()
        app.changerCatalogue(AppConnectee.CATALOGUE + "\nchannel\t103\t1\tJazz Nuit\t\tjazz.nuit\t0")
        app.choisir("Réglages"); app.choisir("Guide TV")
        app.attendreTexte("0 chaînes sur 2 ont leur programme")
        app.choisir("Mettre à jour  ›")
        app.attendreTexte("0 chaînes sur 3 ont leur programme", 60.0)
    }
}
