/*
 * Builds the text stored in the search index and the match expressions that query it. media
 * derives three columns, title, actors and year, from a title's name, cast and optional episode
 * text, and chaine gives a title-only entry from a channel's raw and displayed names. requete and
 * motsDuTitre produce terms in the column:word form, prefixed or exact. VERSION numbers the format
 * of the indexed text.
 */
package com.quavolix.app.recherche

import com.quavolix.app.film.FilmVersionRules
import com.quavolix.app.titres.NettoyageNoms
import com.quavolix.app.tv.NomChaine

/**
 * Construction du texte indexe et des requetes de recherche.
 */
object TexteIndex {

    /** Version du texte indexe. */
    const val VERSION: Int = 3

    /**
     * The declared year wins; only if annee4 rejects it is a year read from the name by
     * FilmVersionRules.year.
     */
    fun annee(nom: String, annee: String?): String? =
        Normalisation.INSTANCE.annee4(annee) ?: Normalisation.INSTANCE.annee4(FilmVersionRules.year(nom, annee))

    fun chaine(nom: String): Textes {
        // Words of the raw name and of the displayed name, with duplicates dropped in first-seen
        // order; actors and year stay empty.
        val mots = Normalisation.mots(nom) + Normalisation.mots(NomChaine.affiche(null, nom))
        val texte = mots.distinct().joinToString(" ")
        return Textes(texte, "", "")
    }

    /** Titre sans l'annee finale (19xx ou 20xx). */
    fun cleTitre(titre: String): String =
        ANNEE_FINALE.replace(titre, "")

    fun titrePropre(titre: String): String =
        FilmVersionRules.displayTitle(NettoyageNoms.sansPrefixes(titre))

    fun media(
        nom: String,
        annee: String?,
        casting: String?,
        acteursUml: List<String>,
        typ: String? = null,
        episode: String? = null,
    ): Textes {
        val nomPropre = titrePropre(nom)
        val texte = Normalisation.texte(nomPropre)
        // The pattern needs a space before the year and the year at the very end, so for texte
        // "dune 2021" cle is "dune", while a bare "1999" is left untouched.
        val cle = cleTitre(texte)
        // Ce reste est l'annee finale que cleTitre a retiree.
        val variante = texte.substring(cle.length).trim().ifBlank { null }
        // The two years usually coincide; distinct then keeps a single "2021".
        val anneeIndexee = listOf(annee(nom, annee), variante)
            .filterNotNull().distinct().joinToString(" ")
        // Keeps only the words the search form adds beyond the normalised title.
        val mots = Normalisation.INSTANCE.texteRecherche(nomPropre).removePrefix(texte).trim()
        val populaire = episode?.let(Normalisation.INSTANCE::texteRecherche)
        val titre = listOf(cle, mots, populaire ?: "").filter { it.isNotEmpty() }.joinToString(" ")
        // Cast, UML actors and typ are all split as casting lists and normalised; empty names are
        // dropped.
        val acteurs = (Normalisation.INSTANCE.casting(casting) + acteursUml + Normalisation.INSTANCE.casting(typ))
            .map(Normalisation.INSTANCE::texteRecherche)
        val blocActeurs = acteurs.filter { it.isNotEmpty() }.joinToString(" ")
        return Textes(titre, blocActeurs, anneeIndexee)
    }

    /** Chaque mot est cherche en prefixe (`mot*`), borne a [colonne] si elle est donnee. */
    fun requete(mots: List<String>, colonne: String? = null): String =
        mots.joinToString(" ", transform = { mot -> (colonne?.let { "$it:" } ?: "") + mot + "*" })

    /**
     * Exact words without a star, one per term; repeated spaces are skipped, so "le  film" gives
     * "titre:le titre:film".
     */
    fun motsDuTitre(texte: String): String =
        texte.split(' ').filter(String::isNotEmpty)
            .joinToString(" ", transform = { "titre:$it" })

    /**
     * Holds the titre, acteurs and annee columns; an unused column is the empty string.
     */
    data class Textes(val titre: String, val acteurs: String, val annee: String)

    private val ANNEE_FINALE = Regex("\\s(?:19|20)\\d{2}$")
}
