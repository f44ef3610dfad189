package com.quavolix.app.recherche

import com.quavolix.app.catalog.CatalogKind

/**
 * Une entrée de l'index de recherche.
 *
 * @param ajoutMs date d'ajout en millisecondes ; null si elle n'est pas connue.
 */
data class Trouve(
    val genre: CatalogKind,
    val id: String,
    val titre: String,
    val annee: String?,
    val image: String?,
    val ajoutMs: Long?,
    /** Nom de la catégorie, si connue. */
    val categorie: String? = null,
    /** Noms de personnes liées au titre ; vide s'il n'y en a pas. */
    val personnes: List<String> = emptyList())
