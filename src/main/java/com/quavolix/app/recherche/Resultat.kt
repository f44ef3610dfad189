/*
 * Holds one search's four result lists with its timing and counters; MoteurRecherche builds it,
 * and titresDe filters its movies and series for a person.
 */
package com.quavolix.app.recherche

/**
 * Résultat d'une recherche. Les listes sont indépendantes : chacune a le droit d'être vide.
 * [parIndex] relaie ce que le moteur a fait réellement, il ne reflète pas une intention.
 */
data class Resultat(
    val chaines: List<Trouve>,
    /** Les personnes du catalogue dont le nom correspond à la requête. */
    val personnes: List<Personne>,
    val films: List<Trouve>,
    val series: List<Trouve>,
    val ms: Long,
    /** Les titres retenus par leur casting plutôt que par leur nom. */
    val titresParCasting: Int = 0,
    val parIndex: Boolean = false,
) {
    /**
     * True only when all four lists are empty; ms and the counters are ignored.
     */
    val vide: Boolean
        get() = chaines.isEmpty() && personnes.isEmpty() && films.isEmpty() && series.isEmpty()

    /** Les films et séries d'une personne, passés au filtre de [TitresPersonne]. */
    fun titresDe(nom: String): List<Trouve> = TitresPersonne.INSTANCE.filtrer(films + series, nom)

    companion object {
        // Empty lists with ms 0, titresParCasting 0 and parIndex false.
        val RIEN = Resultat(emptyList(), emptyList(), emptyList(), emptyList(), 0)
    }
}
