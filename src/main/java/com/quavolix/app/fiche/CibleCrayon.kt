/*
 * Holds the target of a title correction; only a genre of exactly "MOVIE" makes it a film,
 * anything else a series.
 */
package com.quavolix.app.fiche

/**
 * La cible du crayon de correction : le genre, les ids du groupe, le nom donné par le fournisseur,
 * le titre montré et s'il est déjà corrigé.
 */
internal data class CibleCrayon(
    val genre: String,
    val ids: List<String>,
    val nomFournisseur: String,
    val titreMontre: String,
    val corrige: Boolean,
) {
    val film get() = genre == "MOVIE"
}
