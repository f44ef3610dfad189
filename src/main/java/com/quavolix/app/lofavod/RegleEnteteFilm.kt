/*
 * Pure rules for a film cache that keep no state and work only on their arguments. Sizes are
 * written as shifts, so 2L shl 20 is 2 MiB. The rules cover eviction of the oldest entries until
 * the total fits the cap, a film or episode key parsed from its link, offset arithmetic that tells
 * index reads and available bytes apart, and the announced size read from the text after a slash.
 */
package com.quavolix.app.lofavod


object RegleEnteteFilm {

    /** Taille de l'en-tête d'un film. */
    const val ENTETE_OCTETS = 2L shl 20

    /** Taille maximale admise pour un index. */
    const val INDEX_OCTETS_MAX = 16L shl 20

    /** Zone avant la taille connue où une lecture est prise pour une lecture d'index. */
    const val ZONE_INDEX_OCTETS = 64L shl 20

    /**
     * Les entrées à effacer, les plus anciennes d'abord, jusqu'à ce que le cache tienne
     * sous le plafond.
     *
     * @return les clés des entrées à effacer
     */
    fun aEffacer(entrees: List<Triple<String, Long, Long>>, plafond: Long = CACHE_MAX_OCTETS): List<String> {
        // Example: entries of 60, 30 and 20 MiB ordered by date, against a 100 MiB cap, total 110,
        // so only the oldest key is returned, leaving 50. An empty list, or a total already under
        // the cap, returns an empty list.
        var total = entrees.sumOf { it.second }
        val sortie = mutableListOf<String>()
        for (e in entrees.sortedBy { it.third }) {
            if (total <= plafond) break
            sortie.add(e.first)
            total -= e.second
        }
        return sortie
    }

    /** Plafond du cache. */
    const val CACHE_MAX_OCTETS = 100L shl 20

    /**
     * La clé d'un film ou d'un épisode tirée de son lien : « film_123 » ou « episode_123 ».
     */
    fun cle(lien: String?): String? {
        if (lien == null) return null
        // Empty segments are dropped, so doubled or trailing slashes don't matter. movie wins when
        // both words appear.
        val segments = lien.split('/').filter { it.isNotEmpty() }
        val type = when {
            "movie" in segments -> "film"
            "series" in segments -> "episode"
            else -> return null
        }
        // Example: a last segment 123.mkv under movie gives film_123. A name that is empty or has
        // any non-digit after the extension is dropped returns null.
        val bande = segments.lastOrNull()?.substringBeforeLast('.') ?: return null
        if (bande.isEmpty() || !bande.all { it.isDigit() }) return null
        return "${type}_$bande"
    }

    /** Vrai si les deux valeurs sont connues et diffèrent. */
    fun cacheAPerime(decle: Long?, court: Long?): Boolean =
        decle != null && court != null && decle != court

    /** Vrai si la position tombe dans la zone d'index, juste avant la taille connue. */
    fun lectureDIndex(position: Long, initial: Long?): Boolean =
        initial != null && position > 0 && initial - position in 1L..ZONE_INDEX_OCTETS

    /**
     * @return les octets disponibles depuis la position dans la zone qui commence à debut,
     * zéro si la position est hors de la zone
     */
    fun disponible(position: Long, debut: Long, longueur: Long): Long =
        if (position >= debut && position < debut + longueur) debut + longueur - position else 0

    /** La taille après le dernier « / » de l'en-tête, sinon la taille publique si rien n'a été reçu. */
    fun tailleAnnoncee(ligneContentLength: String?, taillePublique: Long?, recus: Long): Long? {
        // A positive number after the last slash wins. Otherwise the public size is used only when
        // it is positive and nothing has been received, else null.
        if (ligneContentLength != null)
            ligneContentLength.substringAfterLast('/', "").trim().toLongOrNull()
                ?.takeIf { it > 0 }?.let { return it }
        return taillePublique?.takeIf { it > 0 && recus == 0L }
    }
}
