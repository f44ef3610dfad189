package com.quavolix.app.hote

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The provider's film list answers HTTP 500 (a film id that is not a number makes the stand-in fail it), so
 * the update of the first connection ends incomplete; the saved lists opened again (the first provider
 * switched back to, in Mes abonnements) show the banner that says so.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class MiseAJourNonAboutieTest {

    @Test
    fun laMiseAJourNonAboutieEstSignalee() = AppConnectee(AppConnectee.CATALOGUE.replace("film\t1101", "film\tf1101")).use { app ->
        app.lancer().connecter()
        app.ajouter("Bruno", "bruno", "poire")
        app.choisir("Réglages")
        app.choisir("Xtream"); app.choisir("Utiliser cet abonnement")
        app.attendreTexte("Connexions autorisées : 2")
        app.attendreTexte("Dernière mise à jour non aboutie")
    }
}
