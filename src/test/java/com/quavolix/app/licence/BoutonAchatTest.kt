package com.quavolix.app.licence

import com.quavolix.app.hote.AppConnectee
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.quavolix.app.Appareil

/** The activation window shows the Play purchase button; with the Play stand-in, pressing it says the purchase is impossible for now. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr-w1920dp-h1080dp-land-television-mdpi")
class BoutonAchatTest {

    @Test
    fun acheterDonneLaReponseDuStandIn() = AppConnectee().use { app ->
        // Installed 8 days ago, and the licence server never answered: the activation window opens.
        val appli = RuntimeEnvironment.getApplication()
        shadowOf(appli.packageManager).getInternalMutablePackageInfo(appli.packageName).firstInstallTime =
            System.currentTimeMillis() - 8L * 24 * 3600 * 1000
        app.lancer()
        Appareil.attendre(java.time.Duration.ofSeconds(21))
        app.attendreTexte("Votre essai gratuit est terminé")
        app.choisir("Acheter")
        app.attendreTexte("Achat impossible pour le moment : Google Play ne répond pas.")
    }
}
