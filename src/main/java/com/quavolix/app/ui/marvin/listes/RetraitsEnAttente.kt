/*
 * Keeps removals in the order they were requested, each with its own deadline. Only the latest one
 * still within its deadline can be cancelled. echus takes out the expired removals, and tous
 * empties the list. Every time comes from the caller's maintenant argument.
 */
package com.quavolix.app.ui.marvin.listes

/**
 * Les retraits encore annulables : chacun garde l'élément, sa position et l'instant
 * où son délai expire.
 */
class RetraitsEnAttente<T>(private val delaiMs: Long = DELAI_MS) {

    data class Retrait<T>(val element: T, val position: Int, val echeance: Long)

    private val enCours = ArrayList<Retrait<T>>()

    /**
     * Ajoute un retrait à la suite des précédents. Son délai court à partir de cet instant
     * précis, pas de celui où le premier de cette série a été demandé.
     */
    fun retirer(element: T, position: Int, maintenant: Long): Retrait<T> {
        /**
         * For example, with the default delay, a removal at 12000 ms expires at 17000 ms. An entry
         * stays cancellable while maintenant is below that value.
         */
        val retrait = Retrait(element, position, maintenant + delaiMs)
        enCours += retrait
        return retrait
    }

    /** L'entrée à annuler : le plus récent des retraits encore en attente. */
    fun annulable(maintenant: Long): Retrait<T>? =
        enCours.lastOrNull { maintenant < it.echeance }

    fun annulerDernier(maintenant: Long): Retrait<T>? {
        val retrait = annulable(maintenant) ?: return null
        // The search runs from the end, so the most recently added unexpired entry is removed.
        // Older pending entries stay in the list.
        enCours -= retrait
        return retrait
    }

    /** Retire et rend tous les retraits dont le délai est écoulé. */
    fun echus(maintenant: Long): List<Retrait<T>> {
        val echus = enCours.filter { maintenant >= it.echeance }
        // The list is filtered again and every equal entry is removed. The returned list keeps the
        // order of insertion.
        enCours -= echus.toSet()
        return echus
    }

    /** Vide et rend tous les retraits en attente, échus ou non. */
    fun tous(): List<Retrait<T>> {
        val reste = ArrayList(enCours)
        enCours.clear()
        return reste
    }

    fun attend(element: T): Boolean = enCours.any { it.element == element }

    companion object {
        const val DELAI_MS = 5_000L

        /**
         * La position où remettre l'élément, bornée à la taille donnée ; null si cette
         * taille est nulle.
         */
        fun indexApresRetrait(resteAbsents: Int, positionAuRetrait: Int): Int? =
            if (resteAbsents <= 0) null
            else positionAuRetrait.coerceIn(0, resteAbsents - 1)
    }
}
