/*
 * Sorts and filters choice elements by a search key that ignores accents, case and repeated
 * spaces.
 */
package com.quavolix.app.telephone.cadre

import java.text.Normalizer
import java.util.Locale

/**
 * Normalise et filtre les feuilles de choix longues : la recherche ignore les accents, la casse et les espaces multiples.
 */
object RegleChoix {
    data class Element(val id: String?, val nom: String, val nombre: Int?)

    /** Renvoie l'identifiant de l'élément choisi, ou la valeur de départ si rien n'a été choisi. */
    fun apresFermeture(retour: String?, selectionne: Element?): String? =
        if (selectionne == null) retour else selectionne.id

    fun cle(source: String): String {
        // Example: "Élan  Vital " turns into "elan vital": the accents are stripped, then the text
        // is lowercased, the spaces are merged and it is trimmed.
        val sansAccents = Normalizer.normalize(source, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
        return sansAccents.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ").trim()
    }

    fun liste(elements: List<Element>, recherche: String): List<Element> {
        // Every search word must appear somewhere in the name, in any order, so "vit el" matches
        // "Élan Vital".
        val mots = cle(recherche).split(' ').filter { it.isNotEmpty() }
        return elements
            .sortedBy { cle(it.nom) }
            .filter { element -> cle(element.nom).let { nom -> mots.all { nom.contains(it) } } }
    }
}
