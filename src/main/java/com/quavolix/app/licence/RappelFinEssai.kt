/*
 * Decides whether a trial-end reminder is due, using only the licence state and the trial end
 * already shown. Both instants come from server strings parsed by `CarteLicence`: the trial end
 * and the server time. Their difference must fall within `FENETRE_MS`.
 */
package com.quavolix.app.licence

import java.util.Calendar

/**
 * Décide si l'app doit proposer le rappel de fin d'essai : une seule fois par fin d'essai,
 * quand il reste au plus [FENETRE_MS] avant cette fin.
 */
object RappelFinEssai {

    /** Temps restant avant la fin d'essai à partir duquel le rappel est proposé. */
    const val FENETRE_MS: Long = 24 * 60 * 60 * 1000L

    /** Vrai si les deux instants tombent le même jour calendaire. */
    private fun memeJour(premierMs: Long, secondMs: Long): Boolean {
        // `Calendar.getInstance` uses the device's default time zone, so "same day" means the same
        // local calendar day.
        val premier = Calendar.getInstance().apply { timeInMillis = premierMs }
        val second = Calendar.getInstance().apply { timeInMillis = secondMs }
        return premier.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
            premier.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Le rappel à montrer, ou null s'il n'y en a pas (licence payante, bloquée, hors essai,
     * fin déjà montrée). Le temps restant est compté sur l'heure du serveur ;
     * [Rappel.demain] est vrai si la fin ne tombe pas le même jour calendaire que cette heure.
     */
    fun rappel(licence: EtatLicence?, dejaMontre: String?): Rappel? {
        licence ?: return null
        if (licence.licensed || licence.blocked) return null
        if (licence.status != "trial" || licence.trialEnd.isBlank()) return null
        // Once `noterRappelMontre` stored this exact end, it is skipped; a new trial end shows
        // again.
        if (licence.trialEnd == dejaMontre) return null
        if (!CarteLicence.aUneHeure(licence.trialEnd)) return null

        val finMs = CarteLicence.date(licence.trialEnd) ?: return null
        // "Now" is the server's time, so a wrong device clock does not move the window.
        val maintenantMs = CarteLicence.date(licence.serverTime) ?: return null
        val restant = finMs - maintenantMs
        // For example, server time 10:00 and end 08:00 next day gives 22 h, so a reminder with
        // `demain` true; end 23:00 the same day gives `demain` false; an end already passed or 25
        // h away gives null.
        if (restant <= 0 || restant > FENETRE_MS) return null

        return Rappel(finMs = finMs, demain = !memeJour(finMs, maintenantMs))
    }

    data class Rappel(val finMs: Long, val demain: Boolean)
}
