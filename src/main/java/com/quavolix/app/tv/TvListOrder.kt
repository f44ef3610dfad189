/*
 * Holds a list's manual order and hidden set and turns them into displayed lists and new states.
 * apply filters and sorts items. move replays a drag on the visible ids, maps it back onto the
 * full list, and merges the result with the stored order through keepUnknown, so ids missing from
 * the current list are kept.
 */
package com.quavolix.app.tv

/**
 * Ordre manuel d'une liste : [order] (ids dans l'ordre choisi) et [hidden] (ids masqués).
 * Indépendant du stockage : fonctions pures.
 */
data class TvListOrder(
    val order: List<String> = emptyList(),
    val hidden: Set<String> = emptySet(),
) {
    /** Ordonne [items] selon l'ordre manuel, par [idOf]. Les ids absents de
     *  l'ordre gardent leur ordre relatif d'origine, derrière les ids ordonnés ;
     *  les ids cachés sont filtrés sauf si [keepHidden]. */
    fun <T> apply(items: List<T>, idOf: (T) -> String, keepHidden: Boolean = false): List<T> {
        // If an id appears twice in order, associate keeps its last index. sortedBy is stable, so
        // unranked ids (Int.MAX_VALUE) keep their input order after the ranked ones. Example:
        // order [b,a] on items [a,b,c] gives [b,a,c].
        val rank = order.withIndex().associate { (index, key) -> key to index }
        return items
            .filter { keepHidden || idOf(it) !in hidden }
            .sortedBy { rank[idOf(it)] ?: Int.MAX_VALUE }
    }

    /**
     * Rejoue un déplacement : [id] est retiré de la liste visible [orderedVisible] puis
     * réinséré à [to] (borné) ; les nouveaux rangs visibles remplacent, position par
     * position, les ids visibles de [initialVisible]. Les ids de l'ordre actuel absents
     * du résultat sont conservés via [keepUnknown].
     */
    fun move(initialVisible: List<String>, orderedVisible: List<String>, id: String, to: Int): TvListOrder {
        val moved = ArrayList(orderedVisible.distinct())
        // If id is not in the visible list, the state is returned unchanged.
        if (!moved.remove(id)) return this
        // to is clamped, so -1 puts id first and any value past the end puts it last.
        moved.add(to.coerceIn(0, moved.size), id)
        // Les ids visibles prennent, dans l'ordre, les places des ids visibles de la liste
        // d'origine ; les autres ids restent à leur position.
        val seen = orderedVisible.toHashSet()
        val visibleFinal = moved.iterator()
        // Each slot of initialVisible that holds a visible id takes the next id from moved; the
        // other ids stay where they are. Example: initial [a,x,b,c], visible [a,b,c], moving c to
        // 0 gives [c,x,a,b]. initialVisible must not hold more visible ids than moved does, or
        // next() throws.
        val globalFinal = initialVisible.distinct().map { if (it in seen) visibleFinal.next() else it }
        return copy(order = keepUnknown(globalFinal, order))
    }

    /** Conserve les ids de [listed] absents de [known] : chacun est réinséré juste après
     *  l'id qui le précède dans [listed] (en tête s'il est le premier) ; le reste suit
     *  l'ordre de [known]. */
    companion object {
        fun keepUnknown(known: List<String>, listed: List<String>): List<String> {
            val knownSet = known.toHashSet()
            if (!listed.any { it !in knownSet }) return known // rien d'inconnu à préserver
            val merged = ArrayList(known)
            var after: String? = null // id précédent dans [listed]
            for (id in listed) {
                if (id !in knownSet) {
                    // Example: known [a,b] with listed [a,z,b,y] gives [a,z,b,y]. Known [a] with
                    // listed [z,a] puts z at index 0. after follows every listed id, known or not,
                    // so it is always already in merged.
                    val at = if (after == null) 0 else merged.indexOf(after) + 1
                    merged.add(at, id)
                    // Adding the id to knownSet keeps a repeated unknown id from being inserted
                    // twice.
                    knownSet.add(id)
                }
                after = id
            }
            return merged
        }
    }
}
