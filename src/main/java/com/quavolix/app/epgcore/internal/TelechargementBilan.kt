/*
 * Turns one download's outcome into a short French status line, showing byte counts as megabytes
 * with one decimal.
 */
package com.quavolix.app.epgcore.internal

import java.util.Locale

/** Résumé d’un téléchargement. */
data class TelechargementBilan(
    val etat: Etat,
    val secondes: Long = 0,
    val octets: Long = 0,
    val essais: Int = 1,
) {
    enum class Etat { TELECHARGE, REPRIS, INCHANGE, COUPE, FOURNISSEUR }

    /**
     * FOURNISSEUR ignores the resume and retry details; the other states add ', repris' and the
     * attempt count only when they apply.
     */
    fun texte(): String {
        if (etat == Etat.FOURNISSEUR) {
            return "téléchargement $secondes s (${mo(octets)} Mo)"
        }
        if (etat == Etat.INCHANGE) return "fichier inchangé"
        if (etat == Etat.COUPE) return "téléchargement coupé après ${mo(octets)} Mo"
        val repris = if (etat == Etat.REPRIS) ", repris" else ""
        val reessais = if (essais > 1) ", $essais essais" else ""
        return "téléchargement $secondes s (${mo(octets)} Mo$repris$reessais)"
    }

    /**
     * Locale.US forces a dot as the decimal separator; for example, 1 572 864 bytes gives 1.5.
     */
    private fun mo(octets: Long): String =
        String.format(Locale.US, "%.1f", octets / (1024.0 * 1024.0))
}
