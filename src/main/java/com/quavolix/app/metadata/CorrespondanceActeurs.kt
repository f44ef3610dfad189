/*
 * Matches a file's title to a TMDB entry by cross-checking the credits of several actors. choisir
 * counts, for each entry id, how many actors list it. It then keeps only entries with at least
 * MIN_ACTEURS votes, a title matching titreRessemble on either title, and a year passing
 * anneeCompatible. The most votes win. Ties go to the smallest year gap from ecartAnnee, then to
 * the first remaining entry.
 */
package com.quavolix.app.metadata

import kotlin.math.abs

/**
 * Retrouve une fiche TMDB en croisant les fiches connues de plusieurs acteurs :
 * une fiche n'est retenue que si plusieurs acteurs la portent, que son titre
 * ressemble à celui du fichier et que son année est compatible.
 */
object CorrespondanceActeurs {

    /** Nombre maximal de noms d'acteurs consultés. */
    const val MAX_NOMS = 3

    /** Nombre maximal de personnes retenues pour un même nom. */
    const val MAX_PERSONNES_PAR_NOM = 2

    /** Nombre minimal d'acteurs qui doivent recouper la même fiche. */
    const val MIN_ACTEURS = 2

    /** Une fiche TMDB déjà recueillie (pour le croisement). */
    data class Oeuvre(
        val id: Long,
        val kind: TmdbClient.Kind,
        val titre: String?,
        val titreOriginal: String?,
        val annee: Int?,
    )

    /** La fiche retenue et le nombre d'acteurs qui la confirment. */
    data class Choix(val oeuvre: Oeuvre, val acteursEnCommun: Int)

    /**
     * Matches a space followed by a year from 1900 to 2099 at the very end of the string.
     */
    private val ANNEE_FIN = Regex(" (19|20)\\d{2}$")

    /**
     * Le titre normalisé du candidat est-il celui du fichier ? Une année finale
     * « … 1999 » du candidat est ignorée pour la comparaison.
     */
    fun titreRessemble(titre: String, candidat: String?): Boolean {
        val t = TitleCleaner.normalize(titre)
        /**
         * An empty normalized file title never matches, so two empty titles are not treated as
         * equal.
         */
        if (t.isEmpty() || candidat == null) return false
        val c = TitleCleaner.normalize(candidat)
        if (c == t) return true
        /**
         * Only the candidate's trailing year is removed: a normalized candidate "dune 2021"
         * matches "dune", but not the reverse.
         */
        return ANNEE_FIN.containsMatchIn(c) && ANNEE_FIN.replace(c, "") == t
    }

    /**
     * Une année TMDB est-elle cohérente avec les sorties de l'éditeur ?
     *
     * Sans année de l'éditeur, tout est accepté. Sinon l'année TMDB doit être
     * connue et à ±1 an de l'une d'elles.
     */
    fun anneeCompatible(anneesEditeur: List<Int>, anneeTmdb: Int?): Boolean {
        if (anneesEditeur.isEmpty()) return true
        if (anneeTmdb == null) return false
        // For example, publisher years [2003, 2010] accept a TMDB year of 2002 or 2011 but reject
        // 2006.
        return anneesEditeur.any { abs(it - anneeTmdb) <= 1 }
    }

    /** Distance en années entre la fiche TMDB et l'éditeur (MAX si l'une est inconnue). */
    private fun ecartAnnee(anneesEditeur: List<Int>, o: Oeuvre): Int {
        // A gap of Int.MAX_VALUE ranks unknown years last. With no publisher years, every entry
        // gets it, so the gap breaks no tie.
        val a = o.annee ?: return Int.MAX_VALUE
        return anneesEditeur.minOfOrNull { abs(it - a) } ?: Int.MAX_VALUE
    }

    /**
     * Choisit la fiche qui recoupe le plus d'acteurs, parmi les fiches de [acteurs]
     * (nom → fiches TMDB). Exige [MIN_ACTEURS] acteurs, un titre ressemblant et une
     * année compatible. `null` s'il n'y en a aucune.
     */
    fun choisir(
        titre: String,
        anneesEditeur: List<Int>,
        kind: TmdbClient.Kind,
        acteurs: Map<String, List<Oeuvre>>,
    ): Choix? {
        // Combien d'acteurs recoupent chaque fiche, et l'aperçu d'une fiche.
        val votes = HashMap<Long, Int>()
        val fiches = HashMap<Long, Oeuvre>()
        // The names are not read; each list counts as one actor's vote.
        for (fichesAuNom in acteurs.values) {
            // Une même fiche est dédupliquée pour un même acteur.
            for (o in fichesAuNom.filter { it.kind == kind }.distinctBy { it.id }) {
                // Because of distinctBy, an actor listing the same id twice still casts one vote,
                // and entries of another kind are ignored.
                votes[o.id] = (votes[o.id] ?: 0) + 1
                // The first Oeuvre seen for an id is kept; copies from later actors do not replace
                // it.
                fiches.putIfAbsent(o.id, o)
            }
        }

        val candidats = fiches.values.filter { o ->
            (votes[o.id] ?: 0) >= MIN_ACTEURS &&
                (titreRessemble(titre, o.titre) || titreRessemble(titre, o.titreOriginal)) &&
                anneeCompatible(anneesEditeur, o.annee)
        }
        if (candidats.isEmpty()) return null

        // Every candidate passed the vote filter, so max is at least MIN_ACTEURS.
        val max = candidats.maxOf { votes[it.id] ?: 0 }
        val meilleurs = candidats.filter { (votes[it.id] ?: 0) == max }
        // À égalité de votes, l'écart d'année départage ; ensuite la première fiche.
        val minEcart = meilleurs.minOf { ecartAnnee(anneesEditeur, it) }
        val vainqueurs = meilleurs.filter { ecartAnnee(anneesEditeur, it) == minEcart }
        // vainqueurs is never empty because minEcart comes from meilleurs. Its first element
        // follows the iteration order of the fiches HashMap.
        val vainqueur = vainqueurs.firstOrNull() ?: return null
        // acteursEnCommun is the winning vote count; for example, it is 3 when three actors list
        // the entry.
        return Choix(vainqueur, max)
    }
}
