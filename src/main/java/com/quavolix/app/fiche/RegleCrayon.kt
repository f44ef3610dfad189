/*
 * Decides what a record's pencil offers and writes the text shown around a correction. `choix` and
 * `choixChaine` build ordered lists where `listOfNotNull` drops each option whose flag is off.
 * `visible` decides whether the pencil appears at all. `lignes` caps the TMDB picker at five rows
 * and ends it with a keep-title row. `ligneSuivi` formats the tracking line.
 */
package com.quavolix.app.fiche

import com.quavolix.app.metadata.ChoixTmdb

/**
 * Ce que le crayon d'une fiche doit proposer.
 */
object RegleCrayon {

    /**
     * Les choix du crayon : le TÉLÉPHONE sauf si [main], toujours le CLAVIER,
     * et le FOURNISSEUR seulement si [tmdb].
     */
    fun choix(tmdb: Boolean, main: Boolean = false): List<Choix> = listOfNotNull(
        Choix.TELEPHONE.takeIf { !main },
        Choix.CLAVIER,
        Choix.FOURNISSEUR.takeIf { tmdb },
    )

    /**
     * The order of these constants matches the order of the list that `choix` returns.
     */
    enum class Choix { TELEPHONE, CLAVIER, FOURNISSEUR }

    /**
     * Ce que le crayon d'une CHAÎNE doit proposer : ses deux renommages, et le
     * fournisseur seulement si [timeline].
     */
    fun choixChaine(timeline: Boolean): List<ChoixChaine> = listOfNotNull(
        ChoixChaine.RENOMMER,
        ChoixChaine.GUIDE,
        ChoixChaine.FOURNISSEUR.takeIf { timeline },
    )

    enum class ChoixChaine { RENOMMER, GUIDE, FOURNISSEUR }

    /** Le genre d'une fiche, avec le mot qui le nomme. */
    enum class Genre(val mot: String) {
        /**
         * `mot` is the first word of the line that `ligneSuivi` builds.
         */
        FILM("film"), SERIE("série"), CHAINE("chaîne"),
    }

    /**
     * La ligne de suivi d'une correction : le genre, le nom du fournisseur, le
     * titre retenu, puis le guide rattaché (chaîne) ou la fiche TMDB choisie.
     */
    fun ligneSuivi(
        genre: Genre, fournisseur: String, titre: String?, id: Long? = null, guide: Boolean? = null,
    ): String {
        // The title is quoted, and a null title means the provider's name was put back.
        val depart = titre?.let { "'$it'" } ?: "nom du fournisseur remis"
        // Chains use only `guide` and ignore `id`; films and series use only `id`.
        val goulot = when (genre) {
            // With `guide` set to null this gives " · guide rattaché : inconnu".
            Genre.CHAINE -> " · guide rattaché : ${guide?.let { if (it) "oui" else "non" } ?: "inconnu"}"
            else -> " · fiche TMDB choisie : ${id?.toString() ?: "non"}"
        }
        // For example, (FILM, "Abc", "Xyz", 12) gives "film · fournisseur : 'Abc' → 'Xyz' · fiche
        // TMDB choisie : 12".
        return "${genre.mot} · fournisseur : '$fournisseur' → $depart$goulot"
    }

    /**
     * Les lignes du sélecteur : au plus cinq fiches, suivies de « Garder le titre ».
     */
    fun lignes(montres: List<ChoixTmdb.Resultat>): List<LigneChoix> =
        montres.take(5).map { LigneChoix.Fiche(it) } + LigneChoix.GarderLeTitre

    /**
     * Sealed, so a `when` over the rows can cover both kinds without an `else`.
     */
    sealed class LigneChoix {
        class Fiche(val resultat: ChoixTmdb.Resultat) : LigneChoix()
        object GarderLeTitre : LigneChoix()
    }

    /** Le crayon se montre hors catalogue local, si [tmdb] est absent ou si [corbeille] est là. */
    fun visible(tmdb: Boolean, corbeille: Boolean, local: Boolean): Boolean = !local && (!tmdb || corbeille)
}
