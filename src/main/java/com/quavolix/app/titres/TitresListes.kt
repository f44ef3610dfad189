/*
 * Builds maps from key to thumbnail title for a batch. Films arrive as (key, versions, fallback
 * title) and series as (key, title), and each goes through TitreAffiche and then vignette. With
 * duplicate keys, associate keeps the last entry.
 */
package com.quavolix.app.titres

/**
 * Les titres de vignette d'un lot de films ou de séries, par clé.
 */
internal object TitresListes {
    fun films(films: List<Triple<String, List<String>, String>>): Map<String, String> =
        films.associate {
            val id = it.first
            val vraiTitre = it.third
            id to vignette(TitreAffiche.filmDeVersions(it.second, vraiTitre))
        }

    /** Même chose pour les vignettes de la liste des séries */
    fun series(entrees: List<Pair<String, String>>): Map<String, String> =
        entrees.associate { it.first to vignette(TitreAffiche.serie(it.first, it.second)) }

    /**
     * Le titre d'une vignette : le titre sans ses préfixes, ou le titre tel quel s'il ne reste rien.
     */
    fun vignette(titre: String): String {
        // Strips prefixes again with NettoyageNoms' default set; if that leaves nothing, the
        // trimmed input is used.
        val tmdb = NettoyageNoms.sansPrefixes(titre).trim()
        if (!tmdb.isBlank()) return tmdb
        return titre.trim()
    }
}
