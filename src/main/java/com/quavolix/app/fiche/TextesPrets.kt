/*
 * Caches display strings by key, so each title and language label is computed once and then
 * reused. Keys are prefixed "film|", "serie|" or "langue|", and version ids are joined with
 * commas, so film, series and language entries never collide. The preparer helpers build ready
 * maps that garder merges in. lire returns the cached value or computes and stores it, and vider
 * empties everything.
 */
package com.quavolix.app.fiche

import com.quavolix.app.titres.TitreAffiche
import com.quavolix.app.ui.common.MediaTitles

class TextesPrets {

    private val textes = mutableMapOf<String, String>()

    fun garder(textes: Map<String, String>) {
        // A key that is already present is overwritten by the new value.
        this.textes += textes
    }

    fun lire(cle: String, calcul: () -> String): String =
        textes.getOrPut(cle, calcul)

    fun vider() {
        textes.clear()
    }

    companion object {
        fun cleTitreFilm(versions: List<String>, titreTrouve: String) =
            "film|${versions.joinToString(",")}|$titreTrouve"

        fun cleTitreSerie(versions: List<String>, titreTrouve: String) =
            "serie|${versions.joinToString(",")}|$titreTrouve"

        fun cleLangue(langue: String) = "langue|$langue"

        fun titreFilm(versions: List<String>, titreTrouve: String) =
            TitreAffiche.filmDeVersions(versions, titreTrouve)

        fun titreSerie(versions: List<String>, titreTrouve: String) =
            TitreAffiche.serieDeVersions(versions, titreTrouve)

        fun langue(langue: String) = MediaTitles.language(langue)

        fun preparerFilm(versions: List<String>, titreTrouve: String, audio: String) =
            mapOf(
                cleTitreFilm(versions, titreTrouve) to titreFilm(versions, titreTrouve),
                cleLangue(audio) to langue(audio)
            )

        fun preparerSerie(versions: List<String>, titreTrouve: String, episodes: List<String>) =
            mapOf(cleTitreSerie(versions, titreTrouve) to titreSerie(versions, titreTrouve)) +
                episodes.associate { cleLangue(it) to langue(it) }

        fun preparerRangeeFilms(items: List<Pair<List<String>, String>>) =
            items.associate { cleTitreFilm(it.first, it.second) to titreFilm(it.first, it.second) }

        fun preparerRangeeSeries(items: List<Pair<String, String>>) =
            items.associate { cleTitreSerie(listOf(it.first), it.second) to TitreAffiche.serie(it.first, it.second) }
    }
}
