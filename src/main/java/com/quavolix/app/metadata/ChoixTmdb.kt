/*
 * Parses a TMDB search response into at most a few Resultat entries for the user to pick from.
 * lire walks the "results" array in order and skips any entry without a positive id or a usable
 * title. It builds the year and poster URL through texte. Reponse can carry such a list or one of
 * two failure outcomes.
 */
package com.quavolix.app.metadata

import org.json.JSONException
import org.json.JSONObject

/**
 * Lecture des résultats d'une recherche TMDB, proposés au choix de l'utilisateur.
 */
object ChoixTmdb {

    /** Un résultat proposé à l'utilisateur. */
    data class Resultat(
        val tmdbId: Long,
        val titre: String,
        val annee: String?,        // "1999", ou null si inconnue
        val affiche: String?,      // URL complète, ou null
    )

    sealed class Reponse {
        class Liste(val resultats: List<Resultat>) : Reponse()
        object CleRefusee : Reponse()
        object Indisponible : Reponse()
    }

    /** Nombre maximal de résultats retenus par défaut. */
    const val MAX = 5

    /**
     * Returns the trimmed text, or null when it is null, blank or the literal "null" that
     * optString gives for a JSON null.
     */
    private fun texte(s: String?): String? =
        s?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

    fun lire(json: String?, movie: Boolean, imageBase: String, max: Int = MAX): List<Resultat> {
        val results = try {
            // Null or malformed JSON, or a missing "results" array, all end in an empty list.
            JSONObject(json ?: "").optJSONArray("results")
        } catch (e: JSONException) {
            null
        } ?: return emptyList()
        val out = ArrayList<Resultat>()
        for (i in 0 until results.length()) {
            // The cap counts kept entries, not scanned ones, so a max of zero or less returns an
            // empty list.
            if (out.size >= max) break
            val j = results.optJSONObject(i) ?: continue
            // A missing id reads as -1, so it is dropped along with zero and negative ids.
            val id = j.optLong("id", -1)
            if (id <= 0) continue
            // Movies use title, then original_title; series use name, then original_name.
            val titre = texte(j.optString(if (movie) "title" else "name"))
                ?: texte(j.optString(if (movie) "original_title" else "original_name"))
                ?: continue
            // Keeps the first four characters only if they are all digits: "1999-03-31" gives
            // "1999", while "99" gives null.
            val annee = texte(j.optString(if (movie) "release_date" else "first_air_date"))
                ?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) }
            // The path is appended directly after imageBase plus "w185", so imageBase must end
            // where the size segment begins.
            val affiche = texte(j.optString("poster_path"))?.let { imageBase + "w185" + it }
            out.add(Resultat(id, titre, annee, affiche))
        }
        return out
    }
}
