/*
 * Links a guide programme to a catalogue entry. ouChercher turns the programme's genre into the
 * categories to search, and aChercher keeps programmes that have a title and at least one
 * category. choisir takes the first exact match on the normalised title. image keeps the
 * programme's picture only for web addresses on non-adult programmes.
 */
package com.quavolix.app.guidemagazine

import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.recherche.Normalisation
import com.quavolix.app.recherche.Trouve
import com.quavolix.app.tonight.Genre
import com.quavolix.app.tonight.TvGenres

/**
 * Correspondance entre une émission du guide et un film ou une série du catalogue.
 */
object LienVod {
    /**
     * Résultat : catégorie du catalogue à ouvrir + identifiant de la fiche correspondante.
     */
    data class Lien(val genre: CatalogKind, val id: String)

    /**
     * Catégories du catalogue où chercher un programme selon sa rubrique : les rubriques « Film »
     * donnent les films, les rubriques « Série » les séries, une rubrique mixte les deux. Une
     * rubrique inconnue ou vide ne donne rien.
     */
    fun ouChercher(genre: String): Set<CatalogKind> {
        /**
         * A genre classified as both films and series gives both categories.
         */
        val genres = TvGenres.INSTANCE.classify(genre)
        return mutableSetOf<CatalogKind>().apply {
            if (Genre.FILMS in genres) add(CatalogKind.MOVIE)
            if (Genre.SERIES in genres) add(CatalogKind.SERIES)
        }
    }

    /** Vrai quand l'émission a un titre et une rubrique où chercher. */
    fun aChercher(magazine: EmissionMagazine): Boolean =
        magazine.titre.isNotBlank() && ouChercher(magazine.genre).isNotEmpty()

    /** La fiche exacte correspondante (titre identique à la normalisation près), sinon rien. */
    fun choisir(
        magazine: EmissionMagazine,
        films: List<Trouve>,
        series: List<Trouve>,
    ): Lien? {
        val categories = ouChercher(magazine.genre)
        val titre = Normalisation.texte(magazine.titre)
        // Checked again because choisir can be given a programme that aChercher never filtered; a
        // title that normalises to empty gives null.
        if (titre.isEmpty() || categories.isEmpty()) return null
        // Films are added before series, so when both lists hold a match, the film is chosen.
        val candidats = buildList {
            if (CatalogKind.MOVIE in categories) {
                addAll(films.filter { Normalisation.texte(it.titre) == titre })
            }
            if (CatalogKind.SERIES in categories) {
                addAll(series.filter { Normalisation.texte(it.titre) == titre })
            }
        }
        val trouve = candidats.firstOrNull() ?: return null
        // Any found entry whose genre is not SERIES opens as a movie.
        val genre = if (trouve.genre == CatalogKind.SERIES) CatalogKind.SERIES else CatalogKind.MOVIE
        return Lien(genre, trouve.id)
    }

    /**
     * L'image de l'émission si c'est une adresse http(s) et que le programme n'est pas
     * pour adultes, sinon rien.
     */
    fun image(magazine: EmissionMagazine): String? {
        // The adult check comes first, so an adult programme never gets an image, even with a
        // valid address.
        if (TvGenres.INSTANCE.isAdult(magazine.genre)) return null
        val image = magazine.image
        return image.takeIf { it.startsWith("http://") || it.startsWith("https://") }
    }
}
