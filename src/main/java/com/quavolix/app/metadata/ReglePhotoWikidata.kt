package com.quavolix.app.metadata

import com.quavolix.app.maintenance.ReglesFichesMedias

/**
 * Choisit parmi des candidats Wikidata la personne dont la PHOTO servira à une fiche,
 * et renvoie null plutôt que de se tromper.
 *
 * Un candidat convient s'il est une personne, possède une photo, exerce un des
 * [METIERS] et porte un nom qui désigne le même acteur.
 */
object ReglePhotoWikidata {

    /** Candidat Wikidata : identifiant, noms, humain ou non, métiers et photo éventuelle. */
    data class Personne(
        val id: String,
        val noms: List<String>,
        val humain: Boolean,
        val metiers: List<String>,
        val photo: String?
    )

    /** Métiers qu'un candidat doit exercer pour que sa photo soit retenue. */
    val METIERS: Set<String> = setOf(
        "", "", "", "",
        "", "", "", "", "", "", "", "", "",
        "", ""
    )

    /** Seul candidat distinct (par identifiant) qui correspond à [nom], sinon null. */
    fun choisir(nom: String, candidats: List<Personne>): Personne? =
        candidats.filter { correspond(nom, it) }.distinctBy { it.id }.singleOrNull()

    fun correspond(nom: String, acteur: Personne): Boolean {
        if (!acteur.humain || acteur.photo == null) return false
        return acteur.metiers.any { it in METIERS } && acteur.noms.any { nomIdentique(nom, it) }
    }

    fun nomIdentique(nom: String, autre: String): Boolean =
        ReglesFichesMedias.memeActeur(nom, autre)

}
