/*
 * Builds the ordered list of decoder names to try for one video format: ordreNormal ranks the
 * candidates when nothing is preferred, ordre puts a remembered choice first, and avecUnLogiciel
 * caps either list at MAX while keeping one software decoder as the last resort.
 */
package com.quavolix.app.decodeur

/** Ordre de repli des décodeurs et placement du décodeur retenu en tête.
 *
 *  Quand l'ordre borné ne contient aucun décodeur logiciel, le premier d'entre eux y est mis
 *  en dernière place. Le décodeur retenu avant est consulté en premier s'il est candidat. */
object ChoixDecodeur {

    /** Nombre maximal de décodeurs dans un ordre de repli. */
    const val MAX = 4

    /**
     * Stored when no decoder suits a format; given as the choice, it makes ordre return an empty
     * list.
     */
    const val AUCUN = "aucun"

    /** Borne [ordre] à [MAX] et, si aucun des décodeurs logiciels [tousLesNoms] n'y figure,
     *  met le premier d'entre eux à la dernière place. */
    private fun avecUnLogiciel(ordre: List<String>, tousLesNoms: List<String>): List<String> {
        val bornes = ordre.take(MAX)
        val logiciel = tousLesNoms.firstOrNull() ?: return bornes
        if (bornes.isEmpty()) return bornes + logiciel
        // Example: ordre [A, B, C, D, E] with software names [S1, S2], none of them present, gives
        // [A, B, C, S1].
        return if (bornes.any { it in tousLesNoms }) bornes else bornes.take(MAX - 1) + logiciel
    }

    fun ordre(boite: List<CandidatDecodeur>, choisi: String?, repliAuto: Boolean = true): List<String> {
        if (choisi == AUCUN) return emptyList()

        val normal = ordreNormal(boite, repliAuto)
        // A choice that is null or not among the candidates leaves the normal order unchanged.
        val imposeNomme = choisi?.takeIf { choisi in boite.map { it.nom } } ?: return normal

        val choix = listOf(imposeNomme)
        val leReste = choix + normal.filter { it != imposeNomme }
        if (!repliAuto) return leReste.take(MAX)

        // The names of every candidate whose materiel flag is false, declared or not, serve as the
        // software list here.
        val materiels = boite.filterNot { it.materiel }.map { it.nom }
        return avecUnLogiciel(leReste, materiels)
    }

    /** L'ordre des décodeurs quand aucun n'est imposé : les matériels déclarés, puis les autres
     *  matériels, puis les logiciels ; sans matériel déclaré, les logiciels déclarés seuls ; sinon
     *  tous les candidats. Les logiciels non déclarés n'entrent qu'avec [repliAuto]. */
    fun ordreNormal(boite: List<CandidatDecodeur>, repliAuto: Boolean = true): List<String> {
        val materiels = boite.filter { it.materiel }
        val logiciels = boite.filter { !it.materiel }
        val roster = materiels.filter { it.declare }
        val rosterLogiciel = logiciels.filter { it.declare }
        val parCompat = if (repliAuto) rosterLogiciel + logiciels.filter { !it.declare } else rosterLogiciel
        val ordre = when {
            roster.isNotEmpty() -> roster + materiels.filterNot { it.declare } + parCompat
            rosterLogiciel.isNotEmpty() -> parCompat
            else -> materiels + logiciels
        }.map { it.nom }.toSet().toList()
        if (!repliAuto) return ordre.take(MAX)
        return avecUnLogiciel(ordre, parCompat.map { it.nom })
    }
}
