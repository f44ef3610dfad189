/*
 * Builds a readable note from a guide merge's duration and outcome flags.
 */
package com.quavolix.app.epgcore.internal

/**
 * Bilan d'une fusion de guide : durée en secondes, et si elle a été interrompue
 * ou a dépassé son délai.
 */
data class BilanFusion(val secondes: Long, val interrompue: Boolean, val delaiDepasse: Boolean) {
    /**
     * When both flags are set, only the deadline wording appears, because delaiDepasse is checked
     * first.
     */
    fun note(): String = "Fusion du guide : $secondes s" + when {
        delaiDepasse -> " (délai dépassé : elle reprendra où elle s'est arrêtée)"
        interrompue -> " (interrompue : elle reprendra)"
        else -> ""
    }
}
