/*
 * Picks which version of a film to send: a version with a playable container goes directly,
 * otherwise the other playable versions are offered with the same language first. conteneur
 * derives the lowercase extension and lisible checks it against CONTENEURS. choisir and
 * autresApresRefus use both through accessors passed in by the caller, so the version type stays
 * generic. refusDeFormat and envoyable are standalone checks on booleans and lists.
 */
package com.quavolix.app.cast

import java.util.Locale

/**
 * Choix pur (sans service) de la version d'un film à envoyer à la tablette. Seules les
 * versions dont le conteneur est dans [CONTENEURS] sont envoyées. Parmi les autres
 * versions, celles de la langue jouée (ou refusée) passent en premier.
 *
 * Une « version » est générique : la règle ne voit que son conteneur et sa langue.
 */
object RegleEnvoiFilm {

    /** Décision d'envoi. */
    sealed class Choix<out T> {
        /** Envoyer cette version, sans rien demander. */
        data class Directe<T>(val version: T) : Choix<T>()
        /** Aucune autre version lisible. */
        object Aucune : Choix<Nothing>()
        /** Les autres versions lisibles, celles de la langue jouée d'abord. */
        data class Proposer<T>(val autres: List<T>) : Choix<T>()
    }

    /** Conteneurs lisibles : MP4/M4V. */
    val CONTENEURS: Set<String> = setOf("mp4", "m4v")

    /**
     * L'extension de conteneur d'une version, en minuscules, sinon `null`.
     * Le nom de fichier (filename) fait foi. L'URL, sans fragment ni requête, ne sert
     * de repli que si le nom de fichier ne donne rien, et seulement pour une extension
     * de 2 à 4 caractères.
     */
    fun conteneur(filename: String?, url: String?): String? {
        // The filename wins whenever its text after the last dot is non-empty, so " Film.MP4 "
        // gives "mp4", and a bare extension such as the provider's "mkv" is kept whole. A name
        // ending in a dot yields an empty string and falls through to the URL.
        filename
            ?.trim()
            ?.substringAfterLast('.')
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it }
        val chemin = url ?: return null
        // Query and fragment are cut off before the last path segment is taken, so
        // "/films/a.m4v?t=1" gives "m4v". An extension outside 2 to 4 characters, such as "mpeg2",
        // gives null.
        return chemin.substringBefore('#').substringBefore('?')
            .substringAfterLast('/').substringAfterLast('.', "")
            .lowercase(Locale.ROOT).takeIf { it.length in 2..4 }
    }

    /** `true` si le conteneur fait partie de [CONTENEURS]. */
    fun lisible(conteneur: String?) =
        conteneur != null && conteneur in CONTENEURS

    /**
     * `true` si le direct n'est pas lisible (`directLisible == false`), qu'il s'agit
     * d'un film ([isFilm]) et que son conteneur n'est pas lisible.
     */
    fun refusDeFormat(directLisible: Boolean, conteneur: String?, isFilm: Boolean) =
        !directLisible && isFilm && !lisible(conteneur)

    /** `true` s'il reste au moins une édition à proposer. */
    fun <T> envoyable(editions: List<T>): Boolean = editions.isNotEmpty()

    /**
     * Les autres versions à proposer quand [refuse] est inutilisable : toutes les autres
     * lisibles, celles de la langue de [refuse] d'abord quel que soit le tri d'entrée.
     */
    fun <T> autresApresRefus(
        refuse: T,
        versions: List<T>,
        conteneur: (T) -> String?,
        langue: (T) -> String?,
    ): List<T> {
        val langueRefusee = langue(refuse)
        return versions
            .filter { it != refuse && lisible(conteneur(it)) }
            .sortedBy { langue(it) != langueRefusee }   // stable : même langue d'abord, ordre d'entrée conservé
    }

    /**
     * Décide quoi envoyer, sans jamais forcer.
     *
     * - [joue] a un conteneur lisible → [Choix.Directe].
     * - Rien de lisible parmi les autres [versions] → [Choix.Aucune].
     * - Sinon → [Choix.Proposer] : les lisibles hors [joue], celles de sa langue d'abord.
     */
    fun <T> choisir(
        joue: T,
        versions: List<T>,
        conteneur: (T) -> String?,
        langue: (T) -> String?,
    ): Choix<T> {
        if (lisible(conteneur(joue))) return Choix.Directe(joue)
        // Candidates exclude any version equal to joue and any version whose container is not
        // playable.
        val candidates = versions.filter { it != joue && lisible(conteneur(it)) }
        if (candidates.isEmpty()) return Choix.Aucune
        val langueJouee = langue(joue)
        // false sorts before true and sortedBy is stable, so with joue in "fr", [en1, fr1, en2]
        // becomes [fr1, en1, en2]. If joue has no language, versions without a language come
        // first.
        return Choix.Proposer(candidates.sortedBy { langue(it) != langueJouee })
    }
}
