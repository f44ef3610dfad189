package com.quavolix.app.ui.common

/**
 * Plan de mise à jour de la Rangée des Acteurs : garder les vues telles quelles quand la liste
 * est inchangée, et index où remettre le focus.
 *
 * La décision est pure et sans Android.
 */
object RangeeActeurs {

    /**
     * sansReconstruire : la liste est inchangée, les vues sont gardées.
     * indexFocusApres  : index où remettre le focus, ou -1.
     */
    data class Plan(val sansReconstruire: Boolean, val indexFocusApres: Int)

    /**
     * items     : ce que la ligne affiche.
     * precedent : la liste de référence (vide : reconstruction et pas de focus).
     * focusId   : l'index du focus avant la reconstruction, ramené dans les bornes de precedent.
     */
    fun plan(items: List<String>, precedent: List<String>, focusId: Int): Plan = Plan(
        sansReconstruire = precedent.isNotEmpty() && items == precedent,
        indexFocusApres = if (focusId < 0 || precedent.isEmpty()) -1 else focusId.coerceAtMost(precedent.size - 1)
    )
}
