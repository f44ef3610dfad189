/*
 * Tracks user activity and background time so the app closes itself after a long idle spell and
 * recreates the activity after a long absence, with the thresholds decided by
 * RegleEnergieTelephone. The activity calls usage on every key or touch, auPause when it goes to
 * the background, and auRetour on resume. auRetour either recreates the activity or restarts the
 * once-a-minute controle runnable on the main-thread handler. Because auPause removes that
 * runnable, the check runs only in the foreground. retourAutreLecteur sets a one-shot flag that
 * the next auRetour consumes.
 */
package com.quavolix.app.telephone

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate

/**
 * Ferme l'appli après une longue période sans usage et la recrée au retour
 * d'un long séjour en arrière-plan, selon [RegleEnergieTelephone].
 */
class FermetureAuto(private val activity: TelephoneActivity) {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Uses the monotonic time since boot, so changing the wall clock never shortens or stretches
     * idle durations.
     */
    private var dernierUsage = SystemClock.elapsedRealtime()
    /**
     * Zero means no departure was recorded, and auRetour then treats the absence as zero length.
     */
    private var partiLe = 0L
    private var retourAutreLecteur = false

    /** Toute action sur l'ecran repousse la fermeture. */
    fun usage() {
        dernierUsage = SystemClock.elapsedRealtime()
    }

    /** L'appli passe en arriere-plan : arrête le contrôle et note l'heure du départ. */
    fun auPause() {
        handler.removeCallbacks(controle)
        partiLe = SystemClock.elapsedRealtime()
    }

    /**
     * Au retour au premier plan.
     * @return vrai si l'activité a ete recréée : [TelephoneActivity.onResume] s'arrete alors.
     */
    fun auRetour(): Boolean {
        // Example: paused at 1,000,000 ms and resumed at 4,700,000 ms gives 3,700,000 ms (61 min),
        // which passes the one-hour rule unless TV playback holds the gate.
        val duree = if (partiLe > 0) SystemClock.elapsedRealtime() - partiLe else 0L
        val retour = retourAutreLecteur
        // Both fields are cleared before deciding, so a second resume without a pause sees no
        // absence and no other-player return.
        partiLe = 0L
        retourAutreLecteur = false
        if (duree > 0 && !ProviderNetworkGate.occupeParTele() &&
            RegleEnergieTelephone.redemarrerAuRetour(duree, retour)
        ) {
            noter(
                Tr.f(
                    "Redémarrage automatique de l’appli après %1\$d min en arrière-plan.",
                    duree / 60_000L
                )
            )
            activity.recreate()
            return true
        }
        usage()
        // Removing first keeps a single pending check even if auRetour runs twice in a row.
        handler.removeCallbacks(controle)
        handler.postDelayed(controle, CONTROLE_MS)
        return false
    }

    /** Retour d'un autre lecteur : le prochain retour ne recrée pas l'activité. */
    fun retourAutreLecteur() {
        retourAutreLecteur = true
        usage()
    }

    // contrôle périodique de l'inactivité ; une lecture réservée compte comme usage
    private val controle = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop once the activity is going away.
            if (activity.isFinishing || activity.isDestroyed) return
            val maintenant = SystemClock.elapsedRealtime()
            val recu = ProviderNetworkGate.isPlaybackReserved()
            // A reservation resets the idle clock, so idle time only counts from when playback
            // stops.
            if (recu) dernierUsage = maintenant
            val inactivite = maintenant - dernierUsage
            // Example: no reservation and last use 65 min ago gives 3,900,000 ms, at least
            // 3,600,000, so the app quits. Otherwise the check reposts itself.
            if (RegleEnergieTelephone.fermerAuto(inactivite, recu)) {
                noter(
                    Tr.f(
                        "Fermeture automatique de l’appli après %1\$d min sans usage.",
                        inactivite / 60_000L
                    )
                )
                activity.demarrage.quitter()
            } else {
                handler.postDelayed(this, CONTROLE_MS)
            }
        }
    }

    /**
     * Logging failures go to Erreurs and are swallowed, so they never stop the close or restart.
     * The trailing let {} makes the function return Unit.
     */
    private fun noter(texte: String) = runCatching {
        ActivityLog(activity).record(ActivityLog.Event.TEMPS_ECRAN, texte)
    }.onFailure { Erreurs.noter("telephone", "noter la fermeture automatique", it) }.let {}

    companion object {
        /**
         * With one minute between checks, closing can come up to a minute after the hour.
         */
        private const val CONTROLE_MS = 60L * 1000L
    }
}
