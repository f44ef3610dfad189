/*
 * Tracks consecutive playback refusals per file signature, separately for the direct stream and
 * for films. pour is called first to get a state matching the signature. refus and reussite then
 * return new immutable states, and once a side is withdrawn it stays withdrawn until the signature
 * changes.
 */
package com.quavolix.app.cast

import kotlin.Pair
/**
 * Mémorise les refus de lecture pour un même fichier, identifié par sa signature.
 * Après [REFUS_DE_SUITE] refus, le direct (ou les films) est retiré. Une autre
 * signature repart d'un état vierge.
 */
object RegleMemoireRefus {
    const val REFUS_DE_SUITE = 2

    data class Etat(
        val signature: String,
        val refusDirect: Int = 0,
        val directRetire: Boolean = false,
        val refusFilms: Int = 0,
        val filmsRetires: Boolean = false,
    )

    fun permis(etat: Etat, direct: Boolean) =
        if (direct) !etat.directRetire else !etat.filmsRetires

    fun pour(etat: Etat?, signature: String) =
        etat?.takeIf { it.signature == signature } ?: Etat(signature)

    fun refus(etat: Etat, direct: Boolean): Pair<*, *> {
        // A side that is already withdrawn is left untouched and reports no new withdrawal.
        if (!permis(etat, direct)) return Pair(etat, false)
        if (direct) {
            val refus = etat.refusDirect + 1
            // With REFUS_DE_SUITE = 2, the first refusal gives a count of 1 and the second gives
            // 2, which withdraws that side.
            val retrait = refus >= REFUS_DE_SUITE
            return Pair(etat.copy(refusDirect = refus, directRetire = retrait), retrait)
        }
        val refus = etat.refusFilms + 1
        val retrait = refus >= REFUS_DE_SUITE
        return Pair(etat.copy(refusFilms = refus, filmsRetires = retrait), retrait)
    }

    fun reussite(etat: Etat, direct: Boolean): Etat {
        if (!permis(etat, direct)) return etat
        return if (direct) etat.copy(refusDirect = 0) else etat.copy(refusFilms = 0)
    }
}
