/*
 * Counts how long the active profile plays each day and enforces its daily limit from the phone.
 * demarrer starts a Runnable on the main looper that re-posts itself every second, or every 30 s
 * while the profile has no active limit. Each tick adds one second only while playback is
 * reserved. It then asks TempsEcran for a state and either shows one warning or stops playback and
 * opens a dialog. arreter ends the loop, and the enCours flag keeps a single chain of ticks. The
 * companion opens the settings, which sit behind the parental PIN.
 */
package com.quavolix.app.telephone.reglages

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import com.quavolix.app.famille.TempsEcran
import com.quavolix.app.famille.TempsEcranStore
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.ProviderPlaybackGuard
import com.quavolix.app.profils.Profils
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.ui.common.DialogButtons
import java.util.Calendar

/**
 * Temps d'écran — côté téléphone (réglages + compteur + application).
 *
 * Le cœur est [com.quavolix.app.famille.TempsEcran]. Le suivi [surTick] compte le temps
 * pendant lequel le lecteur joue et coupe la lecture via [ProviderPlaybackGuard] une fois
 * la limite atteinte.
 *
 * Une limite PAR PROFIL : on compte ce que joue le profil actif.
 */
class TempsEcranTelephone(private val cadreDe: () -> CadreTelephone) {

    /**
     * Read again through cadreDe on every access, so each use sees whatever frame the lambda
     * returns at that moment.
     */
    private val cadre get() = cadreDe()
    /**
     * Built once during construction, so cadreDe must already return a frame with an activity when
     * this class is created.
     */
    private val store = TempsEcranStore(cadre.activity.applicationContext)
    private val handler = Handler(Looper.getMainLooper())
    private var enCours = false
    private var dialogue: AlertDialog? = null
    /**
     * Key of the last warning shown, which limits it to one warning per profile, day and extension
     * amount.
     */
    private var avertiPour: String? = null

    /**
     * The enCours guard stops a second call from starting a parallel chain that would count two
     * seconds per second.
     */
    fun demarrer() { if (!enCours) { enCours = true; handler.post(tick) } }
    /**
     * removeCallbacks drops a pending tick, and clearing enCours makes any tick that still runs
     * return without re-posting.
     */
    fun arreter() { enCours = false; handler.removeCallbacks(tick) }

    private val tick = object : Runnable { override fun run() = surTick() }

    private fun surTick() {
        if (!enCours) return
        val profilId = Profils.idActif(cadre.activity)
        val limites = store.limites(profilId)
        // No counting while limits are off; the check comes back in 30 s so that turning a limit
        // on takes effect.
        if (!limites.active) { handler.postDelayed(tick, 30_000L); return }

        val now = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the +1.
        val jour = TempsEcran.cleJour(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
            now.get(Calendar.DAY_OF_MONTH))
        // Minute of the day, for example 14:05 gives 14*60+5 = 845.
        val minuteJour = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        // On ne compte que le temps pendant lequel le lecteur joue.
        val joue = ProviderNetworkGate.isPlaybackReserved()
        // One second per tick, matching the 1 s re-post delay at the end of this method.
        if (joue) store.ajouterSecondes(profilId, jour, 1)

        val compte = store.jour(profilId, jour)
        val etat = TempsEcran.etat(limites, compte, minuteJour)
        when (etat) {
            TempsEcran.Etat.AVERTIR -> {
                // prolongeMin is part of the key, so after an extension is granted the next
                // approach to the limit warns again.
                val cle = "$profilId|$jour|${compte.prolongeMin}"
                if (joue && avertiPour != cle) {
                    avertiPour = cle
                    // A null remaining time becomes 10, and the value is clamped to 1..10, so 0
                    // still reads "1 minute".
                    val restant = (TempsEcran.restantMin(limites, compte, minuteJour) ?: 10).coerceIn(1, 10)
                    cadre.message(
                        if (restant > 1) Tr.f("Il reste %1\$d minutes", restant)
                        else Tr.t("Il reste 1 minute"),
                    )
                }
            }
            // Blocking applies only while something plays; an idle player in the BLOQUE state is
            // left alone.
            TempsEcran.Etat.BLOQUE -> if (joue) fin(profilId, jour)
            else -> Unit
        }
        handler.postDelayed(tick, 1_000L)
    }

    /**
     * Coupe la lecture une fois la limite atteinte ; le guide reste ouvert.
     */
    private fun fin(profilId: Int, jour: String) {
        // While the dialog is open, later ticks in the BLOQUE state return here and do not cut or
        // stack dialogs again.
        if (dialogue?.isShowing == true) return
        cadre.enPause()
        ProviderPlaybackGuard.forceClose()
        // Logging failures are swallowed so they can never prevent the cut-off below.
        try { ActivityLog(cadre.activity).record(ActivityLog.Event.TEMPS_ECRAN, "limite atteinte") } catch (_: Throwable) {}
        val b = DialogButtons.builder(cadre.activity)
            .setTitle(Tr.t("C’est fini pour aujourd’hui"))
            .setMessage(Tr.t("Le temps de lecture de ce profil est écoulé. Le guide reste ouvert."))
            .setNegativeButton(Tr.t("OK"), null)
        // The 15-minute button appears only when a PIN exists, and pressing it asks for the PIN
        // before store.prolonger runs.
        if (ParentalLock.hasPin(cadre.activity)) {
            b.setPositiveButton(Tr.f("Encore %1\$d minutes", 15)) { _, _ ->
                ParentalLock.withPin(cadre.activity) { store.prolonger(profilId, jour) }
            }
        }
        dialogue = b.create()
        dialogue?.show()
    }

    companion object {
        /** Ouvre le réglage, verrouillé par le code parental. */
        fun ouvrir(cadre: CadreTelephone) {
            val activity = cadre.activity
            // Without a PIN, the user is offered to choose one, and ouvrir runs again after it is
            // set.
            if (!ParentalLock.hasPin(activity)) {
                DialogButtons.builder(activity)
                    .setTitle(Tr.t("Temps d’écran"))
                    .setMessage(Tr.t("Il faut d’abord un code parental : il sera demandé pour changer ces limites et pour accorder du temps en plus."))
                    .setPositiveButton(Tr.t("Choisir le code")) { _, _ ->
                        ParentalLock.chooseNewPin(activity, { ouvrir(cadre) })
                    }
                    .setNegativeButton(Tr.t("Annuler"), null)
                    .show()
                return
            }
            ParentalLock.withPin(activity) { choisirDuree(activity, cadre) }
        }

        private fun choisirDuree(activity: Activity, cadre: CadreTelephone) {
            val store = TempsEcranStore(activity)
            val profilId = Profils.idActif(activity)
            // -1 marks the "Aucune" choice in front of the preset durations.
            val options = listOf(-1) + TempsEcran.DUREES_MIN
            val libelles = options.map {
                if (it < 0) Tr.t("Aucune") else TempsEcran.texteDuree(it)
            }
            DialogButtons.builder(activity)
                .setTitle(Tr.t("Durée de lecture par jour"))
                .setItems(libelles.toTypedArray()) { _, which ->
                    val min = options[which]
                    // Any choice of zero or less is stored as null, which clears the duration for
                    // this profile.
                    store.setDuree(profilId, if (min <= 0) null else min)
                    cadre.message(Tr.t("Enregistré"))
                }
                .setNegativeButton(Tr.t("Fermer"), null)
                .show()
        }
    }
}
