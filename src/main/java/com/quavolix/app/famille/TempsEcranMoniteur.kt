/*
 * Enforces the quota on the main looper. A single Runnable reposts itself every second while the
 * active profile has limits, and every 30 seconds otherwise. Each tick reads limits and usage
 * through TempsEcranStore and decides through TempsEcran.etat. A second is counted only when
 * ProviderNetworkGate.isPlaybackReserved() is true. In the warning zone the tick shows a one-off
 * banner; when the quota is exhausted it stops playback and opens an end dialog. demarrer starts
 * the loop, arreter cancels pending ticks and removes the banner, and reevaluer forces an
 * immediate tick. enCours, avertiPour, bandeau and dialogue carry state from one tick to the next.
 */
package com.quavolix.app.famille

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.quavolix.app.MainActivity
import com.quavolix.app.hote.arreterLesLectures
import com.quavolix.app.hote.reprendrePagesSansLecture
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.profils.Profils
import com.quavolix.app.ui.common.DialogButtons

/**
 * Le chien de garde du quota : il compte ce qui se lit réellement, avertit une fois avant
 * la limite, puis arrête les lectures ; le code parental permet de prolonger.
 *
 * Un tick par seconde tant qu'un profil porte une limite, un contrôle espacé sinon.
 */
class TempsEcranMoniteur(private val activity: MainActivity) {

    private val store = TempsEcranStore(activity)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The active profile is read on every tick, so a profile switch takes effect within a second.
     */
    private val tick: Runnable = Runnable tick@{
        // After arreter, a tick that was already dequeued exits here without reposting itself.
        if (!enCours) return@tick
        val idProfil = Profils.idActif(activity)
        val limites = store.limites(idProfil)
        if (!limites.active) {
            // Sans limite : simple contrôle espacé.
            handler.postDelayed(tick, CONTROLE_SANS_LIMITE_MS)
            return@tick
        }
        // The day key and the minute of day come from one Calendar snapshot, so both describe the
        // same instant. The month gets +1 because Calendar counts months from 0.
        val cal = java.util.Calendar.getInstance()
        val jour = TempsEcran.cleJour(
            cal.get(java.util.Calendar.YEAR),
            cal.get(java.util.Calendar.MONTH) + 1,
            cal.get(java.util.Calendar.DAY_OF_MONTH),
        )
        // Example: 14:35 gives 875.
        val maintenant = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE)

        // Seule la lecture effective consomme du quota.
        val lecturePessePeionne = ProviderNetworkGate.isPlaybackReserved()
        // Ticks with nothing playing add nothing to the stored usage.
        if (lecturePessePeionne) store.ajouterSecondes(idProfil, jour, 1)

        val jourConso = store.jour(idProfil, jour)
        when (TempsEcran.etat(limites, jourConso, maintenant)) {
            TempsEcran.Etat.AVERTIR -> {
                // The signature includes the extension total. The banner therefore shows once per
                // profile and day, and again after each extension, because prolongeMin changes.
                val signature = "$idProfil|$jour|${jourConso.prolongeMin}"
                // The signature is recorded only when the banner is shown while something plays.
                // Without playback, the warning is shown on the first later tick that has
                // playback.
                if (lecturePessePeionne && avertiPour != signature) {
                    avertiPour = signature
                    // The displayed count is kept between 1 and AVERTISSEMENT_MIN, and a null
                    // result falls back to AVERTISSEMENT_MIN.
                    val reste = TempsEcran.restantMin(limites, jourConso, maintenant)
                        ?.coerceIn(1, TempsEcran.AVERTISSEMENT_MIN) ?: TempsEcran.AVERTISSEMENT_MIN
                    montrerBandeau(
                        if (reste > 1) Tr.f("Il reste %1\$d minutes", reste)
                        else Tr.t("Il reste 1 minute")
                    )
                }
            }
            // While blocked with nothing playing, no dialog opens. Because the state is recomputed
            // every second, starting playback triggers fin on the next tick.
            TempsEcran.Etat.BLOQUE -> if (lecturePessePeionne) fin(idProfil, jour)
            else -> Unit
        }
        // Every handled state reposts itself after one second.
        handler.postDelayed(tick, 1000L)
    }

    private var enCours = false
    private var avertiPour: String? = null
    private var bandeau: TextView? = null
    private var dialogue: AlertDialog? = null

    fun demarrer() {
        // Posting twice would start a second chain of ticks and count two seconds per second.
        if (enCours) return
        enCours = true
        handler.post(tick)
    }

    fun arreter() {
        enCours = false
        handler.removeCallbacks(tick)
        retirerBandeau()
    }

    /**
     * Un réglage change pendant qu'une émission est regardée : il prend effet au
     * prochain tour, sans attendre le contrôle espacé.
     */
    fun reevaluer() {
        if (!enCours) return
        // Removing the pending tick first keeps a single chain running.
        handler.removeCallbacks(tick)
        handler.post(tick)
    }

    private fun fin(idProfil: Int, jour: String) {
        // Un seul dialogue à la fois.
        if (dialogue?.isShowing == true) return
        // Les lectures s'arrêtent ; le guide reste accessible.
        arreterLesLectures(activity)
        noter("limite atteinte")
        dialogue = DialogButtons.builder(activity).apply {
            setTitle(Tr.t("C’est fini pour aujourd’hui"))
            setMessage(Tr.t("Le temps de lecture de ce profil est écoulé. Le guide reste ouvert."))
            setNegativeButton(Tr.t("OK"), null)
            // Without a parental PIN only OK is offered. With one, the extension runs inside
            // ParentalLock.withPin.
            if (ParentalLock.hasPin(activity)) {
                setPositiveButton(Tr.f("Encore %1\$d minutes", TempsEcran.PROLONGATION_MIN)) { _, _ ->
                    ParentalLock.withPin(activity) {
                        // The extension raises prolongeMin, which unblocks the day and changes the
                        // warning signature.
                        store.prolonger(idProfil, jour)
                        noter("prolongée de ${TempsEcran.PROLONGATION_MIN} min")
                    }
                }
            }
        }.create()
        // À la fermeture du dialogue, on reprend les pages sans lecture.
        dialogue?.setOnDismissListener { reprendreApresFermeture() }
        dialogue?.show()
    }

    private fun montrerBandeau(texte: String) {
        // Only one banner exists at a time.
        retirerBandeau()
        // Without the content root nothing is shown. avertiPour is already set, so this signature
        // does not retry.
        val racine = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        val vue = TextView(activity).apply {
            text = texte
            setTextColor(android.graphics.Color.WHITE)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            textSize = 22f
            gravity = android.view.Gravity.CENTER
            setBackgroundColor(android.graphics.Color.argb(220, 20, 28, 44))
            setPadding(48, 24, 48, 24)
            // Le bandeau ne prend pas le focus : la télécommande reste au lecteur.
            isFocusable = false
        }
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.TOP,
        ).apply { topMargin = 48 }
        racine.addView(vue, params)
        bandeau = vue
        // The identity check stops an older timeout from removing a newer banner.
        handler.postDelayed(
            { if (bandeau == vue) retirerBandeau() },
            BANDEAU_MS,
        )
    }

    private fun retirerBandeau() {
        bandeau?.let { (it.parent as? ViewGroup)?.removeView(it) }
        bandeau = null
    }

    private fun noter(quoi: String) {
        // runCatching keeps a logging failure from interrupting the quota flow.
        runCatching { ActivityLog(activity).record(ActivityLog.Event.TEMPS_ECRAN, quoi) }
    }

    companion object {
        /** Intervalle de contrôle quand le profil n'a aucune limite. */
        private const val CONTROLE_SANS_LIMITE_MS = 30_000L
        /**
         * How long a warning banner stays on screen.
         */
        const val BANDEAU_MS = 5_000L
    }

    // This runs on any dismissal, whether from OK or from the extension.
    internal fun reprendreApresFermeture() = reprendrePagesSansLecture(activity)
}
