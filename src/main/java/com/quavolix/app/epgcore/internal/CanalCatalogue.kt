package com.quavolix.app.epgcore.internal

/**
 * Une chaîne telle qu'elle figure dans le catalogue de la source
 * ([nom] d'affichage, [epgId], [idFlux]).
 */
internal data class CanalCatalogue(
    val nom: String,
    val epgId: String?,
    val idFlux: String,
    /** Nom choisi pour cette chaîne, s'il y en a un. */
    val nomChoisi: String? = null,
    /** Catégorie de la chaîne, absente si la source n'en donne pas. */
    val categorie: String? = null,
) {
    override fun toString(): String =
        "CanalCatalogue(nom=$nom$epgId, idFlux=$idFlux, nomChoisi=$nomChoisi, categorie=$categorie)"
}
