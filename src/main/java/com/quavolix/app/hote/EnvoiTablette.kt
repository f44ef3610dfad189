/*
 * Hosts casting for the activity: EnvoiTablette gives CastEnvoi the activity, toasts and a resume
 * store, and shows the remote-control screen as a full-screen overlay on the content view. At most
 * one remote is shown at a time, tracked in posee, which also decides whether the back key goes to
 * the remote. Instances come only from creer, which connects envoi, or else logs a diagnostic on
 * touchscreen devices and returns null.
 */
package com.quavolix.app.hote

import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import com.quavolix.app.MainActivity
import com.quavolix.app.cast.AppareilEnvoi
import com.quavolix.app.cast.CastEnvoi
import com.quavolix.app.cast.EcranTelecommande
import com.quavolix.app.cast.Envoi
import com.quavolix.app.cast.HoteCast
import com.quavolix.app.cast.RegleDiagnosticCast
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.playback.ResumeStore

class EnvoiTablette(private val activity: MainActivity) : HoteCast {
    private var posee: EcranTelecommande? = null
    override fun getGrandEcran(): Boolean = true
    val envoi = CastEnvoi(this)

    override fun getActivite(): MainActivity = activity

    override fun message(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    override fun reprendreParDefaut(envoi: Envoi, position: Long) {}

    override fun reprises(): ResumeStore? {
        val connexion = activity.activeProfile ?: return null
        // Resume positions are kept per provider, so there is none while no profile is active.
        return ResumeStore(activity, CatalogStore(activity).providerKey(connexion))
    }

    override fun ouvrirTelecommande(ecran: EcranTelecommande) {
        if (posee === ecran) return
        posee?.let(::retirer)
        val racine = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        (ecran.vue.parent as? ViewGroup)?.removeView(ecran.vue)
        // -1 is MATCH_PARENT for both width and height.
        racine.addView(ecran.vue, FrameLayout.LayoutParams(-1, -1))
        ecran.vue.elevation = 1000f
        posee = ecran
    }

    override fun fermerTelecommande(ecran: EcranTelecommande) {
        if (posee === ecran) retirer(ecran)
    }

    private fun retirer(ecran: EcranTelecommande) {
        (ecran.vue.parent as? ViewGroup)?.removeView(ecran.vue)
        posee = null
    }

    fun fermerSiPosee(): Boolean {
        val visible = posee ?: return false
        // Asks the remote to go back rather than removing it; true tells the caller the back press
        // was used.
        visible.retour()
        return true
    }

    fun touche(event: KeyEvent): Boolean {
        if (posee != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first key-down triggers navigation; repeats and key-ups are still consumed
            // while the remote is shown.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) activity.handleBackNavigation()
            return true
        }
        return envoi.toucheVolume(event)
    }

    companion object {
        fun creer(activity: MainActivity): EnvoiTablette? {
            if (AppareilEnvoi.permis(activity)) return EnvoiTablette(activity).also { it.envoi.brancher() }
            if (activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                // A logging failure is ignored, so creation still ends by returning null.
                runCatching {
                    ActivityLog(activity).record(
                        ActivityLog.Event.ENVOI_TELE,
                        RegleDiagnosticCast.appareil(true, false, true),
                    )
                }
            }
            return null
        }
    }
}
