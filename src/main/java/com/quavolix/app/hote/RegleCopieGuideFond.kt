/*
 * Pure rules for the background guide copy: how old a copy may get and whether a new attempt may
 * start. Both are computed from plain values only.
 */
package com.quavolix.app.hote

import com.quavolix.app.epgcore.internal.RegleGuideFournisseur

/**
 * Règles pures de la copie du guide en fond : sans Activité ni réseau.
 */
object RegleCopieGuideFond {
    /** Plancher de l'âge maximal d'une copie : 6 heures. */
    const val AGE_MIN_MS = 21_600_000L

    /** Marge retirée de la période : 3 heures. */
    const val MARGE_MS = 10_800_000L

    /** Délai avant un nouvel essai : 2 heures. */
    const val NOUVEL_ESSAI_APRES_MS = 7_200_000L

    /** Âge maximal d'une copie : la période moins la marge, jamais sous [AGE_MIN_MS]. */
    fun ageMax(periodeMs: Long): Long {
        // Example: a 24 h period gives 86,400,000 − 10,800,000 = 75,600,000 ms, or 21 h; an 8 h
        // period gives 5 h and is raised to 6 h.
        val age = periodeMs - MARGE_MS
        if (age < AGE_MIN_MS) {
            return AGE_MIN_MS
        }
        return age
    }

    /**
     * La copie est autorisée si elle est active, si la reprise du guide
     * fournisseur l'est aussi, si rien ne l'empêche et si le dernier essai
     * date d'au moins [NOUVEL_ESSAI_APRES_MS].
     */
    fun autorisee(
        active: Boolean,
        repriseFournisseur: Boolean,
        dernierEssaiMs: Long?,
        maintenantMs: Long,
        empechee: Boolean = false,
    ): Boolean {
        // repriseAutorisee is asked with a fixed true second argument; the copy must be active,
        // that check must pass and nothing may prevent it.
        if (active && RegleGuideFournisseur.repriseAutorisee(repriseFournisseur, true) && !empechee) {
            // With no previous attempt, the copy is allowed at once.
            if (dernierEssaiMs != null) {
                val ecart = maintenantMs - dernierEssaiMs
                // A negative gap, as after the clock moves back, allows the attempt. A 1 h gap
                // refuses it, and exactly 2 h allows it.
                if (0L <= ecart && ecart < NOUVEL_ESSAI_APRES_MS) {
                    return false
                }
            }
            return true
        }
        return false
    }
}
