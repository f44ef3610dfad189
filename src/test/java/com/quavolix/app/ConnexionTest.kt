/*
 * Drives the first connection as a user would, through Appareil: a provider server runs on a free
 * loopback port with the catalogue, the TV or phone activity starts, and keys type the address and
 * account. Each assertion carries the current screen texts as its message, so a failure shows what
 * was on screen.
 */
package com.quavolix.app

import com.quavolix.app.Appareil.attendreQue
import com.quavolix.app.Appareil.textes
import com.quavolix.app.Appareil.touche
import com.quavolix.app.telephone.TelephoneActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The first provider is added from the app's start, on the TV and on the phone; Back on
// the phone. One app start a class: the app keeps static caches, so each start gets its own process.
private const val CATALOGUE = "stubs/provider/catalogue.txt"

@RunWith(RobolectricTestRunner::class)
class ConnexionTeleTest {
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
    fun laTeleAjouteLeFournisseurEtOuvreLAccueil() {
        val adresse = Appareil.fournisseur(CATALOGUE)
        Appareil.lancer(MainActivity::class.java)
        // connecterTele is true only once the form's Ajouter text has left the screen.
        assertTrue(textes().toString(), Appareil.connecterTele(adresse, "demo", "demo"))
        assertTrue(textes().toString(), "Home" in textes() && "MOVIES" in textes())
        // The one-time notices open over the Home; OK on the remote closes each.
        assertTrue(textes().toString(), "Privacy" in textes())
        // OK is pressed only while a window sits above the activity's, so at most four notices
        // close and no stray press reaches the Home.
        repeat(4) { if (Appareil.fenetres().size > 1) touche("DPAD_CENTER") }
        assertFalse(textes().toString(), "Privacy" in textes())
        assertTrue(textes().toString(), "Home" in textes())
    }
}

@RunWith(RobolectricTestRunner::class)
class MauvaisMotDePasseTest {
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
    fun unMauvaisMotDePasseEstRefuse() {
        val adresse = Appareil.fournisseur(CATALOGUE)
        Appareil.lancer(MainActivity::class.java)
        // With the wrong password the form stays: connecterTele waits for the failure text, up to
        // 30 seconds, and is false because Ajouter still shows.
        assertFalse(Appareil.connecterTele(adresse, "demo", "faux"))
        assertTrue(textes().toString(), "Connexion refusée par le fournisseur" in textes())
    }
}

@RunWith(RobolectricTestRunner::class)
class ConnexionTelephoneTest {
    @Test
    @Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
    fun leTelephoneAjouteSonPremierAbonnementPuisRetourDemandeDeQuitter() {
        val adresse = Appareil.fournisseur(CATALOGUE)
        Appareil.lancer(TelephoneActivity::class.java)
        // Two moves down reach the field that takes the address, and each later field is one move
        // further on.
        repeat(2) { touche("DPAD_DOWN") }
        Appareil.taper(adresse)
        touche("DPAD_DOWN")
        Appareil.taper("demo")
        touche("DPAD_DOWN")
        Appareil.taper("demo")
        touche("DPAD_DOWN")
        touche("DPAD_CENTER")
        // Up to 30 real seconds pass for the work on other threads before the page's texts must
        // show.
        assertTrue(textes().toString(), attendreQue({ "Qu’est-ce qu’on regarde ?" in textes() && "Info Continu" in textes() }, 30.0))
        touche("BACK")
        assertTrue(textes().toString(), "Quitter l’application" in textes())
    }
}

@RunWith(RobolectricTestRunner::class)
class RetourTelephoneTest {
    @Test
    @Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
    fun retourQuitteLaPageDuTelephone() {
        Appareil.lancer(TelephoneActivity::class.java)
        assertTrue("Votre abonnement" in textes())
        touche("BACK")
        // One second of main-looper time lets the Back handling finish before the page's title is
        // looked for again.
        Appareil.attendre(java.time.Duration.ofSeconds(1))
        assertFalse(textes().toString(), "Votre abonnement" in textes())
    }
}
