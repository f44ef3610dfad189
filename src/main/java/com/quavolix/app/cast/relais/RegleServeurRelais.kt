/*
 * Rules of the relay's HTTP server: authorizing a request by client address and a path token,
 * mapping its path to a served file, and writing the HLS playlist. A request looks like
 * /token/name, with the token as the first segment and the file as the last. Playlist entries are
 * relative names from cheminMorceau, which fichier parses back, and every piece shares the DEBUT
 * initialization segment through EXT-X-MAP.
 */
package com.quavolix.app.cast.relais

import java.security.MessageDigest
import java.util.Locale

/**
 * Ce que le serveur du relais sert à la télé, et à qui : une liste HLS,
 * son début, ses morceaux, ou le film d'un seul bloc.
 */
object RegleServeurRelais {

    /** Liste de lecture HLS. */
    const val LISTE = "liste.m3u8"

    /** Début commun des morceaux, cité par #EXT-X-MAP. */
    const val DEBUT = "debut.mp4"

    /** Le film d'un seul bloc. */
    const val FILM = "film.mp4"

    /**
     * Vrai si la requête vient de l'adresse attendue et si le premier
     * élément de son chemin est le jeton.
     */
    fun autorise(chemin: String, jeton: String, adresseClient: String?, adresseAttendue: String?): Boolean {
        // A null or blank expected address refuses every request.
        val attendue = ip(adresseAttendue) ?: return false
        if (ip(adresseClient) != attendue) return false
        // "/abc/liste.m3u8" gives "abc" as the token to compare.
        val debutChemin = chemin.removePrefix("/").substringBefore('/')
        // Comparaison en temps constant.
        return MessageDigest.isEqual(debutChemin.toByteArray(Charsets.UTF_8), jeton.toByteArray(Charsets.UTF_8))
    }

    /** Le fichier demandé par un chemin de la forme /jeton/nom, ou null. */
    fun fichier(chemin: String): Fichier? =
        when (val nomFic = chemin.substringBefore('?').removePrefix("/").substringAfterLast('/', "")) {
            LISTE -> Fichier.Liste
            DEBUT -> Fichier.Debut
            FILM -> Fichier.Film
            else ->
                if (nomFic.startsWith("m") && nomFic.endsWith(".m4s"))
                    // After dropping any query, "m12.m4s" gives Morceau(12), while "m-1.m4s" or
                    // "mx.m4s" give null; the token segment is not checked here.
                    nomFic.removePrefix("m").removeSuffix(".m4s").toIntOrNull()
                        ?.takeIf { it >= 0 }?.let { numero -> Fichier.Morceau(numero) }
                else null
        }

    fun cheminMorceau(numero: Int): String = "m$numero.m4s"

    /** [morceaux] : numéro et durée en millisecondes de chaque morceau ; [fini] clôt la liste. */
    fun liste(
        morceaux: List<Pair<Int, Long>>, fini: Boolean,
    ): String {
        // With no pieces yet, the target duration falls back to 4000 ms.
        val dureeMax = morceaux.maxOfOrNull { it.second } ?: 4000L
        // Target duration is the longest piece rounded up to whole seconds, at least 1: 4001 ms
        // gives 5. The media sequence is the first listed piece's number.
        val b = StringBuilder(
            "#EXTM3U\n#EXT-X-VERSION:7\n" +
                "#EXT-X-TARGETDURATION:${((dureeMax + 999) / 1000).coerceAtLeast(1)}\n" +
                "#EXT-X-MEDIA-SEQUENCE:${morceaux.firstOrNull()?.first ?: 0}\n" +
                "#EXT-X-PLAYLIST-TYPE:EVENT\n" + "#EXT-X-INDEPENDENT-SEGMENTS\n" +
                "#EXT-X-MAP:URI=\"$DEBUT\"\n",
        )
        for ((numero, duree) in morceaux) {
            // Locale.ROOT keeps a dot as the decimal separator: 2500 ms gives "#EXTINF:2.500,".
            b.append("#EXTINF:${String.format(Locale.ROOT, "%.3f", duree / 1000.0)},\n")
                .append(cheminMorceau(numero)).append('\n')
        }
        // Without ENDLIST an EVENT playlist is still open, so HLS players keep reloading it for
        // new pieces.
        if (fini) b.append("#EXT-X-ENDLIST\n")
        return b.toString()
    }

    /** Ce qu'une requête demande au serveur. */
    sealed class Fichier {
        object Liste : Fichier()

        object Debut : Fichier()

        object Film : Fichier()

        data class Morceau(val numero: Int) : Fichier()
    }

    /** L'adresse sans espaces, sans « / » de tête ni préfixe IPv4 mappé, ou null si vide. */
    fun ip(adresse: String?): String? = adresse?.trim()?.removePrefix("/")
        ?.let { if (it.startsWith("::ffff:", ignoreCase = true)) it.substring(7) else it }
        ?.ifEmpty { null }

    fun nom(f: Fichier?) = when (f) {
        Fichier.Liste -> "liste"
        Fichier.Debut -> "début"
        Fichier.Film -> "film d'un seul bloc"
        is Fichier.Morceau -> "morceau"
        null -> "inconnu"
    }
}
