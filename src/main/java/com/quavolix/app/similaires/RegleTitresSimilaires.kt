/*
 * Matches an ordered TMDB list against local candidates from other groups and keeps at most one
 * element per group, in TMDB order. retrouver filters the candidates and indexes them by TMDB id
 * and by normalized title. For each TMDB title it tries the id index first, then falls back to
 * parTitreEtAnnee, where anneeCompatible sets the year tolerance.
 */
package com.quavolix.app.similaires

import com.quavolix.app.metadata.TitleCleaner
import com.quavolix.app.metadata.TmdbClient

import kotlin.math.abs

/**
 * Retrouve, parmi les candidats des autres groupes, les titres d'une liste
 * TMDB : par l'identifiant TMDB d'abord ; à défaut, par le même titre
 * normalisé à un an près. Un titre sans candidat est écarté.
 *
 * Le résultat n'est rendu qu'à partir de [SEUIL] éléments, et plafonne à
 * [MAX].
 */
object RegleTitresSimilaires {

    const val SEUIL = 3
    const val MAX = 14

    /**
     * Un élément candidat, avec ce qui permet de le rapprocher d'un titre
     * TMDB. L'appelant dit si le contrôle parental est armé ; les contenus
     * adultes sont toujours écartés.
     */
    data class Candidat<T>(
        val element: T,
        val groupe: String,
        val tmdbId: Long?,
        val titre: String,
        val annee: Int?,
        /** Son groupe cache le film derrière le rideau parental. */
        val protege: Boolean,
        val adulte: Boolean,
    )

    /** L'année de TMDB décide d'un titre en l'absence de lien : à un an près. */
    fun anneeCompatible(tmdb: Int?, candidat: Int?): Boolean =
        tmdb == null || candidat == null || abs(tmdb - candidat) <= 1

    fun <T> retrouver(
        titres: List<TmdbClient.TitreTmdb>,
        candidats: List<Candidat<T>>,
        origine: String,
        controleAlampe: Boolean,
    ): List<T>? {
        // Drops candidates from the origin group and adult ones. A protected candidate is dropped
        // only while parental control is armed.
        val retenus = candidats.filter { it.groupe != origine && !it.adulte && !(controleAlampe && it.protege) }

        // Deux index : par identifiant TMDB, et par titre normalisé.
        val parId = retenus.filter { it.tmdbId != null }.groupBy { it.tmdbId }
        val parTitre = retenus.groupBy { TitleCleaner.normalize(it.titre) }

        val groupes = LinkedHashMap<String, T>()   // ordre de la liste TMDB conservé
        for (tmdb in titres) {
            // Once MAX groups are filled, later TMDB titles are never examined.
            if (groupes.size >= MAX) break
            val trouve = parId[tmdb.id]?.firstOrNull()
                ?: parTitreEtAnnee(tmdb, parTitre)
                ?: continue
            // A later match in an already filled group is ignored, so the highest-ranked TMDB
            // title decides that group's element.
            if (!groupes.containsKey(trouve.groupe)) groupes[trouve.groupe] = trouve.element   // un élément par groupe
        }
        // With only 2 groups found, the result is null rather than a short list. With 3 to 14
        // groups, the list is returned.
        return groupes.values.toList().takeIf { it.size >= SEUIL }
    }

    /**
     * Le premier candidat dont le titre normalisé correspond au titre, puis
     * au titre d'origine, à l'année près.
     */
    private fun <T> parTitreEtAnnee(
        tmdb: TmdbClient.TitreTmdb,
        parTitre: Map<String, List<Candidat<T>>>,
    ): Candidat<T>? {
        val titres = listOfNotNull(tmdb.titre, tmdb.titreOriginal).map(TitleCleaner::normalize)
            .filter { it.isNotEmpty() }
        // The translated title is tried before the original one. distinct avoids a second lookup
        // when both normalize alike. For a TMDB year of 2010, a candidate from 2011 matches and
        // one from 2012 does not.
        return titres.distinct()
            .firstNotNullOfOrNull { titre ->
                parTitre[titre]?.firstOrNull { anneeCompatible(tmdb.annee, it.annee) }
            }
    }
}
