/*
 * Groups each channel key under a group key computed from the key and the channel's category,
 * merges the saved fusion choices per group, and from those two maps derives the key each channel
 * id reads from and the keys a write must target. groupeDe is built first, and every later field
 * and clesEcriture look keys up in it, falling back to the raw key when it is not in the
 * catalogue, so a choice or raw key for an unknown channel acts as its own group.
 */
package com.quavolix.app.epgcore.internal

import kotlin.Triple
/**
 * Décide quelles clés servent à chaque chaîne, selon son groupe.
 *
 * Tout vient des données du catalogue et des choix enregistrés.
 */
internal class PlanCles(
    chaines: List<Triple<String, String, String>>,
    choixEnregistres: Map<String, OrdreGuide.ChoixFusion>,
    clesDemandees: Set<String>,
    introuvables: Set<String>,
) {
    /**
     * Later duplicate keys in the list overwrite earlier ones, so the last entry's category
     * decides the group.
     */
    val groupeDe: Map<String, String> = chaines.associateTo(HashMap()) {
        val cle = it.second as String
        cle to ClesGuide.INSTANCE.groupe(cle, it.third as String)
    }

    val choixParGroupe: Map<String, OrdreGuide.ChoixFusion> =
        HashMap<String, OrdreGuide.ChoixFusion>().apply {
            for ((cle, choix) in choixEnregistres) {
                val cleGroupe = groupeDe[cle] ?: cle
                val vu = this[cleGroupe]
                // Deux choix d'un même groupe et d'une même source réunissent leurs références ;
                // sinon le premier choix du groupe reste.
                this[cleGroupe] = when {
                    // Example: choices saved for keys a and b in group g with the same source and
                    // refs x and y give one choice for g holding both refs; with different
                    // sources, the one met first in the map's iteration order stays.
                    vu != null && vu.source == choix.source -> vu.copy(refs = vu.refs + choix.refs)
                    vu != null -> vu
                    else -> choix
                }
            }
        }

    val lues: Map<String, String> = chaines.associateTo(mutableMapOf()) { e ->
        val id = e.first as String
        val cle = e.second as String
        // The read key depends on the group, the requested keys, the groups that have a choice and
        // the not-found keys; a channel id repeated in the list keeps its last result.
        id to ClesGuide.INSTANCE.lue(id, groupeDe[cle] ?: cle, clesDemandees, choixParGroupe.keys, introuvables)
    }

    /** Chaque chaîne avec la clé de son groupe. */
    val chainesEtGroupes: List<Pair<String, String>> =
        chaines.map {
            val cle = it.second as String
            Pair(it.first as String, groupeDe[cle] ?: cle)
        }

    /**
     * Les clés à écrire : la clé du groupe de chaque clé brute, plus la clé du choix du groupe
     * quand ce choix vient de [source] et référence [variante].
     */
    fun clesEcriture(source: String, variante: String, brutes: Collection<String>): List<String> {
        val cles = mutableSetOf<String>()
        for (brute in brutes) {
            val g = groupeDe[brute] ?: brute
            cles.add(g)
            val choix = choixParGroupe[g]
            // The set removes duplicates: raw keys a and b in group g give g once, plus the choice
            // key once.
            if (choix != null && choix.source == source && variante in choix.refs) {
                cles.add(ClesGuide.INSTANCE.choix(g))
            }
        }
        return cles.toList()
    }
}
