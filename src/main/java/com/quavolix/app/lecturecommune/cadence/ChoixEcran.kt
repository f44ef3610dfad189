/*
 * Decides whether to switch the display mode to match the content's frame rate. decider applies
 * its checks in a fixed order: the rate must be known, it must have been known for ATTENTE_MS, and
 * the current mode must not already fit within ECART_ACCEPTE. Only then does it ask
 * CadenceEcran.modeVoulu, first among modes of at least 47 Hz and then among all modes.
 * frequenceSouhaitee separately gives a target whole-number rate. Decision carries a mode only for
 * CHANGEMENT.
 */
package com.quavolix.app.lecturecommune.cadence

import com.quavolix.app.lofavod.CadenceEcran

/**
 * Choisit le mode d'écran à appliquer pour une cadence réelle, et seulement si c'est pertinent.
 */
object ChoixEcran {

    /** Durée minimale pendant laquelle la cadence doit être connue avant d'agir. */
    const val ATTENTE_MS = 10_000L

    /** Fréquence d'écran minimale préférée lors du choix d'un nouveau mode. */
    const val FREQUENCE_MIN_PREFEREE = 47f

    /** Écart sous lequel une cadence est jugée déjà servie par le mode courant. */
    const val ECART_ACCEPTE = 0.0011f

    /** Le mode courant convient si son écart avec la cadence est au plus [ECART_ACCEPTE]. */
    fun convient(hzCourant: Float, cadence: Float): Boolean =
        cadence > 0f && CadenceEcran.ecart(hzCourant, cadence)?.let { it <= ECART_ACCEPTE } == true

    /** Fréquence souhaitée : la cadence arrondie, doublée sous 40 ips ; 0 si elle n'est pas positive. */
    fun frequenceSouhaitee(cadenceTruquée: Float): Int {
        // Math.round on a Float returns an Int and rounds halves up. For example, 23.976 becomes
        // 24 and then 48, 29.97 becomes 30 and then 60, and 50 stays 50.
        val arrondi = Math.round(cadenceTruquée)
        if (arrondi <= 0) return 0
        return if (arrondi < 40) arrondi * 2 else arrondi
    }

    /**
     * Décide s'il faut changer de mode d'écran.
     *
     * @param cadence Cadence retenue (standard broadcast), null tant qu'elle n'est pas résolue.
     * @param modeCourant Mode actuellement actif.
     * @param msEcoules Durée depuis laquelle la cadence est connue.
     */
    fun decider(
        modes: List<CadenceEcran.Mode>,
        modeCourant: CadenceEcran.Mode,
        cadence: Float?,
        msEcoules: Long
    ): Decision {
        // An unresolved or non-positive rate stops here, before any waiting is counted.
        if (cadence == null || cadence <= 0f) return Decision(Raison.CADENCE_INCONNUE)
        // The rate must have been known for a full ATTENTE_MS; at 9,999 ms the answer is still
        // ATTENTE.
        if (msEcoules < ATTENTE_MS) return Decision(Raison.ATTENTE)
        // convient treats a null gap from CadenceEcran.ecart as not fitting, so the search below
        // still runs.
        if (convient(modeCourant.hz, cadence)) return Decision(Raison.FREQUENCE_CONVIENT)
        // Modes à fréquence élevée d'abord, puis tous les modes.
        val modes50a120 = modes.filter { it.hz >= FREQUENCE_MIN_PREFEREE }
        // The full mode list is tried only when the high-frequency subset gives no target; if both
        // give none, the result is AUCUNE_FREQUENCE.
        val cible = CadenceEcran.modeVoulu(modes50a120, modeCourant, cadence)
            ?: CadenceEcran.modeVoulu(modes, modeCourant, cadence)
            ?: return Decision(Raison.AUCUNE_FREQUENCE)
        // Only this path sets mode, so every other Decision has a null mode.
        return Decision(Raison.CHANGEMENT, cible)
    }

    /** Raison de la décision prise sur le mode d'écran. */
    enum class Raison { CADENCE_INCONNUE, ATTENTE, FREQUENCE_CONVIENT, CHANGEMENT, AUCUNE_FREQUENCE }

    /**
     * Décision de choix d'écran.
     *
     * @property mode Mode à appliquer si `raison == CHANGEMENT`, null sinon.
     */
    data class Decision(val raison: Raison, val mode: CadenceEcran.Mode? = null)
}
