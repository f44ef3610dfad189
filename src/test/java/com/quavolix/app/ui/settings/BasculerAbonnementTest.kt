package com.quavolix.app.ui.settings

import com.quavolix.app.hote.AppConnectee
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.junit.Assert.assertEquals

/** Réglages › Mes abonnements (MARVIN): with a second provider added and in use, the first one is switched back to. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class BasculerAbonnementTest {

    @Test
    fun basculerVersLePremierAbonnement() = AppConnectee().use { app ->
        app.lancer().connecter()
        app.ajouter("Bruno", "bruno", "poire")
        app.choisir("Réglages")
        assertEquals("actif  ›", app.etatCarte("Bruno"))
        app.choisir("Xtream"); app.choisir("Utiliser cet abonnement")
        app.attendreTexte("Connexions autorisées : 2")
        assertEquals("actif  ›", app.etatCarte("Xtream"))
        assertEquals("inactif  ›", app.etatCarte("Bruno"))
    }
}
