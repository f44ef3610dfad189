/*
 * Decides, from a person's cached photo state, what to do next and what the state becomes after a
 * Wikidata search or a TMDB photo. Etat is the cached state. action maps it to an Action, and
 * RegleReessaiALOuverture.photoPasTrouvee decides when an Aucune or Homonymes verdict is old
 * enough to retry. apresRecherche and apresTmdb compute the next state, and source classifies a
 * URL by its host.
 */
package com.quavolix.app.actors

import com.quavolix.app.maintenance.RegleReessaiALOuverture

/**
 * Décide quoi faire d'une personne face à son cache.
 */
object PhotoPersonne {

    sealed class Etat {
        /** Jamais vue : il faut la chercher. */
        object Inconnu : Etat()
        /** Une photo connue. */
        data class Photo(
            val url: String,
            /** Crédits, quand Wikidata les donne. */
            val auteur: String? = null,
            val licence: String? = null
        ) : Etat() {
            /**
             * Recomputed from the URL on every read, so it is never stored alongside the credits.
             */
            val source get() = PhotoPersonne.source(url)
        }
        /** Plusieurs personnes sous ce nom. [depuisMs] : date du verdict. */
        data class Homonymes(val depuisMs: Long) : Etat()
        /** Aucune photo utilisable. [depuisMs] : date du verdict. */
        data class Aucune(val depuisMs: Long) : Etat()
    }

    /** Ce qu'il faut faire de cette personne, maintenant. */
    enum class Action { PRENDRE, CHERCHER_WIKIDATA, SILHOUETTE }

    /**
     * A photo is taken as is and an unknown person is searched. Aucune and Homonymes are searched
     * again only when photoPasTrouvee accepts their verdict time against maintenantMs; otherwise a
     * silhouette is shown.
     */
    fun action(etat: Etat, maintenantMs: Long?): Action = when (etat) {
        is Etat.Photo -> Action.PRENDRE
        Etat.Inconnu -> Action.CHERCHER_WIKIDATA
        is Etat.Aucune -> when {
            RegleReessaiALOuverture.photoPasTrouvee(etat.depuisMs, maintenantMs) -> Action.CHERCHER_WIKIDATA
            else -> Action.SILHOUETTE
        }
        is Etat.Homonymes -> when {
            RegleReessaiALOuverture.photoPasTrouvee(etat.depuisMs, maintenantMs) -> Action.CHERCHER_WIKIDATA
            else -> Action.SILHOUETTE
        }
    }

    /** État après une recherche Wikidata. */
    fun apresRecherche(etat: Etat, photo: Etat.Photo?, maintenantMs: Long): Etat = when {
        // A homonym verdict outlives any search result, even a found photo; only its timestamp is
        // renewed.
        etat is Etat.Homonymes -> Etat.Homonymes(maintenantMs)
        photo == null -> Etat.Aucune(maintenantMs)
        else -> photo
    }

    /**
     * État après une photo livrée par TMDB. Une autre URL TMDB pour une personne qui en a déjà
     * une signale des homonymes.
     */
    fun apresTmdb(etat: Etat, url: String, maintenantMs: Long): Etat = when (etat) {
        // Homonymes déjà jugés : on garde le verdict.
        is Etat.Homonymes -> etat
        is Etat.Photo -> when {
            // Example: cached TMDB URL a and incoming b gives Homonymes(now). The same URL a
            // rebuilds Photo(a) without credits. A cached Wikimedia photo is simply replaced by
            // the TMDB one.
            etat.source == Source.TMDB && etat.url != url -> Etat.Homonymes(maintenantMs)
            else -> Etat.Photo(url)
        }
        // Une personne sans photo prend celle de TMDB.
        Etat.Inconnu, is Etat.Aucune -> Etat.Photo(url)
    }

    /** La photo a-t-elle changé ? Il faut alors rejouer la liaison. */
    fun nouvellePhoto(avant: Etat, apres: Etat): Boolean =
        apres is Etat.Photo && (avant !is Etat.Photo || avant.url != apres.url)

    /**
     * Quelle source a livré ce lien, d'après son hôte.
     */
    fun source(url: String?): Source = when {
        url == null -> Source.AUTRE
        // Matched only as a prefix, with either scheme.
        url.startsWith("https://image.tmdb.org/") || url.startsWith("http://image.tmdb.org/") ->
            Source.TMDB
        // Wikimedia hosts count anywhere in the string, not only at the start.
        url.contains("commons.wikimedia.org/") || url.contains("upload.wikimedia.org/") ->
            Source.WIKIMEDIA
        else -> Source.AUTRE
    }

    enum class Source { TMDB, WIKIMEDIA, AUTRE }

    /**
     * Une image Wikimedia ne s'affiche qu'avec son auteur et sa licence.
     */
    fun wikimediaAffichable(auteur: String?, licence: String?): Boolean =
        !auteur.isNullOrBlank() && !licence.isNullOrBlank()
}
