/*
 * Deletes the first provider while the second one is in use. The first card's menu goes through
 * two confirmation steps. The result is checked both in the message and in the remaining cards.
 */
package com.quavolix.app.ui.settings

import com.quavolix.app.hote.AppConnectee
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse

/** Réglages › Mes abonnements (MARVIN): with a second provider in use, the first one is deleted after both confirmations. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class SupprimerAbonnementTest {

    @Test
    fun supprimerLAutreAbonnement() = AppConnectee().use { app ->
        app.lancer().connecter()
        // Adding Bruno makes it the provider in use, leaving Xtream free to delete.
        app.ajouter("Bruno", "bruno", "poire")
        app.choisir("Réglages"); app.choisir("Xtream"); app.choisir("Supprimer l’abonnement")
        // Both steps are needed; the first one only leads to the final confirmation.
        app.choisir("Continuer…"); app.choisir("Supprimer définitivement")
        app.attendreTexte("« Xtream » est supprimé.")
        // textes() is matched against whole texts, so this checks that no card is named exactly
        // Xtream.
        assertFalse(app.textes().toString(), "Xtream" in app.textes())
        // The remaining provider is still active after the other one is deleted.
        assertEquals("actif  ›", app.etatCarte("Bruno"))
    }
}
