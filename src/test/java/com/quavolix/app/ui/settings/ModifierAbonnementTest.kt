/*
 * Edits the address of a second provider card with the remote alone: the field is erased key by
 * key and retyped. The saved card then shows the new host.
 */
package com.quavolix.app.ui.settings

import com.quavolix.app.Appareil
import com.quavolix.app.hote.AppConnectee
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Réglages › Mes abonnements (MARVIN): the second provider's address is edited by the remote and saved. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class ModifierAbonnementTest {

    @Test
    fun modifierLAdresse() = AppConnectee().use { app ->
        app.lancer().connecter()
        // Adds the second provider, Bruno, after the first one is connected.
        app.ajouter("Bruno", "bruno", "poire")
        app.choisir("Réglages"); app.choisir("Bruno"); app.choisir("Modifier l’adresse ou les identifiants")
        // The field opens holding the current address, and each DEL removes one character, so the
        // field is emptied exactly.
        repeat("127.0.0.1:${app.port}".length) { Appareil.touche("DEL") }
        Appareil.taper("localhost:${app.port}")
        app.choisir("Enregistrer")
        app.attendreTexte("Xtream Codes · http://localhost:${app.port}")
    }
}
