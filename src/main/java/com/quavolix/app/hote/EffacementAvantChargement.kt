/*
 * Before a provider is loaded, finishes any pending erase of that provider's old data while the
 * connection page shows busy. It returns false when nothing is pending, so the caller loads at
 * once. Otherwise it returns true, and ef runs later on the UI thread only if the erase succeeds.
 */
package com.quavolix.app.hote

import android.widget.Toast
import com.quavolix.app.MainActivity
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.fournisseur.EffacementFournisseur
import com.quavolix.app.i18n.Tr

fun MainActivity.effacementAvantChargement(profile: ConnectionProfile, ef: () -> Unit): Boolean {
    val cle = EffacementFournisseur.cle(profile)
    if (!effaceurFournisseur.enAttente(cle)) return false
    val message = Tr.t("Fin de l'effacement des anciennes données de cet abonnement, puis chargement…")
    connectionPage.setBusy(true, message)
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    effaceurFournisseur.effacerMaintenant(cle) { succes ->
        runOnUiThread {
            // Results that arrive after the activity closes or the active profile changes are
            // dropped.
            if (isFinishing || isDestroyed || activeProfile != profile) return@runOnUiThread
            if (succes) {
                connectionPage.setBusy(false, "")
                ef.invoke()
                return@runOnUiThread
            }
            appReady = true
            startupBlocking = false
            providerSwitchInProgress = false
            showConnectionPage(true)
            connectionPage.setBusy(false, Tr.t("Effacement pas terminé : réessayez."), true)
        }
    }
    return true
}
