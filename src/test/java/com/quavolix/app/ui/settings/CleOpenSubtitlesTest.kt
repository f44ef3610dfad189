package com.quavolix.app.ui.settings

import com.quavolix.app.Appareil
import com.quavolix.app.ServicesEnLigne
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Comptes et clés: the OpenSubtitles key test refuses a wrong password and accepts the account's own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
class CleOpenSubtitlesTest {

    @Test
    fun leTestDeLaCleRefuseUnMauvaisMotDePasse() {
        ServicesEnLigne("os-key\tos-cle-zoe\nos-account\tzoe\tetoile\t5\n").use { app ->
            app.lancer().connecter()
            app.choisir("Réglages")
            app.choisir("Comptes et clés")
            app.choisir("OpenSubtitles key")
            Appareil.taper("os-cle-zoe"); Appareil.touche("DPAD_DOWN"); Appareil.touche("DPAD_CENTER")
            compte(app, "zoe", "mauvais")
            app.attendreTexte("OpenSubtitles rejects the username or the password.")
            compte(app, "", "etoile")
            app.attendreTexte("Valid account: 5 downloads per day.")
        }
    }

    /** The account: the user name (kept when empty) and this password, then the test. */
    private fun compte(app: ServicesEnLigne, utilisateur: String, motDePasse: String) {
        app.choisir("OpenSubtitles account")
        Appareil.taper(utilisateur); Appareil.touche("DPAD_DOWN"); Appareil.taper(motDePasse); Appareil.touche("ENTER")
        app.choisir("Test the key and the account")
    }
}
