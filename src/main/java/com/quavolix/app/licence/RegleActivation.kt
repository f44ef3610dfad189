/*
 * Chooses the step of the online activation screen from the start flag, the first planned turn and
 * a retry flag. It also computes a code's expiry and whether the screen may close.
 */
package com.quavolix.app.licence

/**
 * Décide quoi faire de l'écran d'activation en ligne.
 */
object RegleActivation {

    /** Durée d'un tour, en millisecondes. */
    const val TOUR_MS = 5000L

    enum class Action { DEMANDER_CODE, VERIFIER, ATTENDRE }

    /**
     * Branch order matters. A false `demarrage` wins over everything. With `premierTourMs` 10000
     * and now 7000 the result is `VERIFIER`. At 12000 without retry it is `DEMANDER_CODE`. A null
     * `premierTourMs` skips the second branch.
     */
    fun action(premierTourMs: Long?, maintenantMs: Long, demarrage: Boolean = true, reessai: Boolean = false): Action =
        when {
            // Pas encore démarré : aucun contact réseau.
            !demarrage -> Action.ATTENDRE
            // Avant le premier tour prévu : on vérifie.
            premierTourMs != null && maintenantMs < premierTourMs -> Action.VERIFIER
            // Nouvelle tentative : on vérifie aussi.
            reessai -> Action.VERIFIER
            else -> Action.DEMANDER_CODE
        }

    /** Fin de validité du code : [noteMs] plus la durée annoncée par le code. */
    fun expiration(noteMs: Long, activation: CodeActivation): Long =
        activation.valideS * 1000L + noteMs

    /**
     * Closing needs a known state that does not require blocking; with `essaiSurListe` it also
     * needs a paid licence.
     */
    fun peutFermer(licence: EtatLicence?, essaiSurListe: Boolean = false): Boolean =
        licence != null && !licence.doitBloquer && (!essaiSurListe || licence.licensed)
}
