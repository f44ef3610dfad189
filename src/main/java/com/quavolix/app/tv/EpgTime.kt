/*
 * Time helpers for programme lists of any item type, read through start and end accessor lambdas
 * in milliseconds. A programme is current over the half-open range from its start up to, but not
 * including, its end. indexEnCours picks the current programme that starts earliest. repere falls
 * back to the first later programme, and autour cuts a sorted window around that anchor.
 */
package com.quavolix.app.tv

object EpgTime {

    fun isCurrent(start: Long?, end: Long?, now: Long = System.currentTimeMillis()): Boolean =
        start != null && end != null && now >= start && now < end


    fun <T> enCours(programmes: List<T>, maintenant: Long, debut: (T) -> Long?, fin: (T) -> Long?): T? =
        programmes.getOrNull(indexEnCours(programmes, maintenant, debut, fin))

    /**
     * Missing bounds or a non-positive length never overlap. Touching intervals, such as A ending
     * at 100 and B starting at 100, don't overlap either.
     */
    fun chevauche(debutA: Long?, finA: Long?, debutB: Long, finB: Long): Boolean =
        debutA != null && finA != null && finA > debutA && finA > debutB && debutA < finB


    fun <T> autour(
        programmes: List<T>,
        maintenant: Long,
        avant: Int,
        apres: Int,
        debut: (T) -> Long?,
        fin: (T) -> Long?,
    ): List<T> {
        if (programmes.isEmpty()) return emptyList()
        // Items with no start are sorted to the end.
        val ordonnes = programmes.sortedBy { debut(it) ?: Long.MAX_VALUE }
        val repere = repere(ordonnes, maintenant, debut, fin)
        if (repere < 0) return emptyList()
        val premier = (repere - avant).coerceAtLeast(0)
        // The subList end is exclusive. With ten items, repere 5, avant 2 and apres 3, it returns
        // indices 3 to 7: two before, the anchor, and two after.
        val dernier = (repere + apres).coerceAtMost(ordonnes.size)
        return ordonnes.subList(premier, dernier)
    }

    fun <T> indexEnCours(
        programmes: List<T>,
        maintenant: Long,
        debut: (T) -> Long?,
        fin: (T) -> Long?,
    ): Int {
        var meilleur = -1
        var meilleurDebut = 0L
        programmes.forEachIndexed { index, programme ->
            val depart = debut(programme) ?: return@forEachIndexed
            if (!isCurrent(depart, fin(programme), maintenant)) return@forEachIndexed
            // When current programmes overlap, the earliest start wins. On a tie, the first index
            // is kept.
            if (meilleur < 0 || depart < meilleurDebut) {
                meilleur = index
                meilleurDebut = depart
            }
        }
        return meilleur
    }

    fun <T> repere(
        programmes: List<T>,
        maintenant: Long,
        debut: (T) -> Long?,
        fin: (T) -> Long?,
    ): Int {
        val encours = indexEnCours(programmes, maintenant, debut, fin)
        if (encours >= 0) return encours
        programmes.forEachIndexed { index, programme ->
            val depart = debut(programme) ?: return@forEachIndexed
            // Returns the first item in list order that starts after now. autour passes a sorted
            // list, so there this is the next upcoming programme.
            if (depart > maintenant) return index
        }
        return -1
    }
}
