/*
 * Describes a subtitle search as an immutable value whose key normalizes the title and marks movie
 * or episode, so equal searches share one string. The TMDB id may be given directly or deferred
 * through a function. The companion builds such a deferred lookup, which reads
 * media_metadata_flags only when tmdbIdResolu invokes it.
 */
package com.quavolix.app.opensubtitles

import android.content.Context
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.messages.Erreurs

/**
 * Identité d'une recherche de sous-titres.
 */
data class SubtitleRequest(
    val title: String,
    val year: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val tmdbId: Long? = null,
    val tmdbIdPlusTard: (() -> Long?)? = null
) {
    val key: String
        get() {
            val kind = if (isEpisode) "episode" else "movie"
            // The title is trimmed and lowercased with the root locale so the key does not depend
            // on device language, and absent fields become empty strings; for example, a 1979
            // movie titled "Alien " gives "movie|alien|1979||".
            return listOf(kind, title.trim().lowercase(java.util.Locale.ROOT), year.orEmpty(), season?.toString().orEmpty(), episode?.toString().orEmpty())
                .joinToString("|")
        }

    /**
     * Both season and episode must be set; a request with only a season counts as a movie.
     */
    val isEpisode: Boolean
        get() = season != null && episode != null

    /** Renvoie [tmdbId], sinon l'id fourni à la demande par [tmdbIdPlusTard]. */
    fun tmdbIdResolu(): Long? = tmdbId ?: tmdbIdPlusTard?.invoke()

    companion object {
        /**
         * Cherche l'id TMDB enregistré dans media_metadata_flags pour le premier identifiant
         * candidat qui en a un ; renvoie null si aucun n'en a ou si la lecture échoue.
         */
        fun tmdbIdOf(context: Context, providerKey: String, movieType: String, idCandidates: List<String>): Long? {
            return runCatching {
                val base = AppDatabase.getInstance(context.applicationContext).readableDatabase
                // The first candidate with a positive id wins and later candidates are not
                // queried; distinct avoids repeating a query.
                idCandidates.distinct().firstNotNullOfOrNull { mediaId ->
                    base.rawQuery(
                        "SELECT tmdb_id FROM media_metadata_flags WHERE provider_key=? AND media_kind=? AND media_id=? AND tmdb_id IS NOT NULL",
                        arrayOf(providerKey, movieType, mediaId)
                    ).use { cursor ->
                        val id = if (cursor.moveToFirst()) cursor.getLong(0) else 0L
                        // A stored zero or negative value counts as no id, so the next candidate
                        // is tried.
                        id.takeIf { it > 0L }
                    }
                }
            }.getOrElse { erreur ->
                Erreurs.noter("opensubtitles", "lire l'identifiant TMDB", erreur)
                null
            }
        }

        /** Variante paresseuse de [tmdbIdOf] : la lecture n'a lieu qu'à l'appel. */
        fun tmdbIdPlusTard(context: Context, providerKey: String, movieType: String, idCandidates: List<String>): () -> Long? {
            // Copying keeps later changes to the caller's list from affecting the deferred lookup.
            val candidats = idCandidates.toList()
            return { tmdbIdOf(context, providerKey, movieType, candidats) }
        }
    }
}
