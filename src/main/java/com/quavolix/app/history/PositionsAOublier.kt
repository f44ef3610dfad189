/*
 * Turns a history entry's kind and ids into the deduplicated (kind, id) targets whose saved
 * positions get forgotten.
 */
package com.quavolix.app.history

/**
 * Les cibles (genre et identifiant) dont les positions sont à oublier quand un titre sort de
 * l'historique.
 *
 * Les identifiants nuls ou vides sont ignorés et chaque identifiant n'apparaît qu'une fois.
 */
object PositionsAOublier {

    data class Cible(val genre: String, val id: String)

    fun pour(
        genre: HistoryDetailRepository.Kind,
        idFilm: String,
        idSerie: String?,
        idRetire: String?,
        idsEpisodesRestants: List<String>,
    ): List<Cible> = when (genre) {
        // Une chaîne en direct : rien à oublier.
        HistoryDetailRepository.Kind.TV -> emptyList()
        HistoryDetailRepository.Kind.MOVIE ->
            (arrayOf(idFilm, idRetire).toList()).toCibles("MOVIE")
        /**
         * The series id, the removed id and the remaining episode ids are all tagged "EPISODE",
         * including the series id itself.
         */
        HistoryDetailRepository.Kind.SERIES ->
            ((arrayOf(idSerie, idRetire).toList()) + idsEpisodesRestants)
                .toCibles("EPISODE")
    }

    /**
     * distinct() keeps first-occurrence order, so [null, "a", " ", "a"] yields a single Cible for
     * "a".
     */
    private fun List<String?>.toCibles(genre: String): List<Cible> =
        filterNotNull().filterNot { it.isBlank() }.distinct().map { Cible(genre, it) }
}
