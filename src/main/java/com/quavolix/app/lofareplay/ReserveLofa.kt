/*
 * Measures how many seconds of buffered reserve are ahead and turns that into a wait before the
 * next retry, or into no retry when the reserve is too small. It also decides which errors may be
 * retried and formats one-word results for the log.
 */
package com.quavolix.app.lofareplay

import com.quavolix.app.surveillance.ProfilReplay

/**
 * La réserve du tampon en secondes, et les attentes avant chaque nouvel essai
 * quand cette réserve suffit.
 */
object ReserveLofa {
    /** Seuil de réserve suffisante, en secondes. */
    const val SEUIL_S = 20.0

    /** Attentes avant chaque essai ; la dernière sert pour tous les essais suivants. */
    val ATTENTES_MS = ProfilReplay.RESERVE_ATTENTES_MS

    /** L'attente avant le prochain essai. NULL = réserve insuffisante. */
    fun attenteAvantEssai(
        essaisFaits: Int, reserveS: Double,
        suffisanteDeS: Double = SEUIL_S, attentesMs: LongArray = ATTENTES_MS,
    ): Long? {
        // The test is strict: a reserve of exactly 20.0 s returns null.
        if (!suffisante(reserveS, suffisanteDeS)) return null
        // The index is capped at the last wait; with three waits, attempt 5 uses index 2.
        return attentesMs[minOf(essaisFaits, attentesMs.size - 1)]
    }

    /** Tout échec est relançable, sauf le refus du fournisseur. */
    fun relancable(erreur: Throwable?): Boolean = erreur !is RefusFournisseur

    /** La réserve en secondes : la durée reçue plus la position, une position négative comptant pour zéro. */
    fun reserveS(dureeDesDossiersLesPlusRapproches: Double?, positionS: Double): Double {
        // For example, a duration of 12.5 and a position of −3 give a reserve of 12.5.
        val aLecteur = if (positionS < 0) 0.0 else positionS
        return (dureeDesDossiersLesPlusRapproches ?: 0.0) + aLecteur
    }

    /** Le résultat d'un essai en un mot, pour la ligne du journal. */
    fun resultat(erreur: Throwable?, codeHttp: Int?): String = when {
        erreur == null -> "réussi"
        // The provider-refusal case is tested before the plain HTTP code, so a refusal is reported
        // with its own code.
        erreur is RefusFournisseur -> "refus HTTP ${erreur.code}"
        codeHttp != null -> "HTTP $codeHttp"
        else -> erreur.javaClass.simpleName
    }

    /** Vrai si la réserve dépasse strictement le seuil. */
    fun suffisante(reserveS: Double, suffisanteDeS: Double = SEUIL_S): Boolean =
        reserveS > suffisanteDeS
}
