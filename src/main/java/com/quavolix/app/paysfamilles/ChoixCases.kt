/*
 * Tracks explicit check choices over a fixed list of rows. A row with no recorded choice falls
 * back to its original visibility. etat, visibles and changee all read the same choice map, so
 * poser, basculer and tout change their answers at once. aAfficher and aMasquer turn the choices
 * into id sets, and the companion appliquer merges those sets into a hidden set.
 */
package com.quavolix.app.paysfamilles

/**
 * État mutable des coches de l'écran pour un type de liste.
 */
class ChoixCases(
    val cases: List<Case>,
    /** Clé de case → choix explicite. Absent = état d'origine de la case. */
    choix: Map<String, Boolean> = emptyMap(),
) {
    /**
     * The private HashMap is a copy, so later choices never alter the map passed in.
     */
    private val choix = HashMap(choix)

    fun totalVisibles(): Int = cases.sumOf { visibles(it) }

    fun paysGardes(): Int = cases.count { !it.famille && etat(it) == EtatCase.GARDEE }

    /** Identifiants à réafficher : cases cochées qui n'étaient pas entièrement visibles. */
    fun aAfficher(): Set<String> =
        cases.filter { choix[it.cle] == true && it.visibles < it.total }.flatMap { it.ids }.toSet()

    /** Identifiants à masquer : cases décochées qui avaient encore des éléments visibles. */
    fun aMasquer(): Set<String> =
        cases.filter { choix[it.cle] == false && it.visibles > 0 }.flatMap { it.ids }.toSet()

    /** Clés des cases enlevées, pays ou familles selon [famille]. */
    fun enlevees(famille: Boolean): Set<String> =
        cases.filter { it.famille == famille && etat(it) == EtatCase.ENLEVEE }.map { it.cle }.toSet()

    /** État rendu à l'écran pour une case, sans rien recalculer d'autre. */
    fun etat(case: Case): EtatCase = when (choix[case.cle]) {
        true -> EtatCase.GARDEE
        false -> EtatCase.ENLEVEE
        // With no choice, a row with zero visible ids is removed. A family with some ids visible,
        // such as 2 of 5, is partial. A country stays kept even when only partly visible.
        null -> when {
            case.visibles <= 0 -> EtatCase.ENLEVEE
            case.famille && case.visibles < case.total -> EtatCase.PARTIELLE
            else -> EtatCase.GARDEE
        }
    }

    fun visibles(case: Case): Int = when (choix[case.cle]) {
        true -> case.total
        false -> 0
        null -> case.visibles
    }

    fun changee(case: Case): Boolean = when (choix[case.cle]) {
        true -> case.visibles < case.total
        false -> case.visibles > 0
        null -> false
    }

    fun poser(case: Case, valeur: Boolean) {
        choix[case.cle] = valeur
    }

    /** Clique : l'état partiel ou enlevé repasse à coché, le coché repasse à décoché. */
    fun basculer(case: Case) {
        // A kept row becomes false, while partial and removed rows become true, so clicking a
        // partial family checks all of its ids.
        choix[case.cle] = etat(case) != EtatCase.GARDEE
    }

    /**
     * Coche ou décoche toutes les cases, sauf celles dont la clé est dans
     * [conserver].
     */
    fun tout(cocher: Boolean, conserver: Set<String> = emptySet()) {
        cases.filter { it.cle !in conserver }.forEach { choix[it.cle] = cocher }
    }

    /**
     * Subtraction runs before addition, so an id found in both afficher and masquer ends up
     * hidden.
     */
    companion object {
        /** Retire [afficher] des identifiants masqués puis y ajoute [masquer]. */
        fun appliquer(masques: Set<String>, afficher: Set<String>, masquer: Set<String>): Set<String> =
            masques - afficher + masquer
    }
}
