/*
 * Builds GET connections on HttpURLConnection from named profiles, and reads their responses as
 * text. Each profile fixes the user agent, timeouts, Accept headers and redirect handling. A
 * caller picks a profile, or epg(url) for guide files, and calls open with a string or a URI. It
 * then reads with lireTexte, readText or readUpTo, and must finish with disconnectQuietly. String
 * URLs go through parseUri, which retries once after percent-escaping the characters a strict URI
 * parse rejects. Profiles are immutable data classes, so variants are made with copy rather than
 * by changing shared values.
 */
package com.quavolix.app.net

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.nio.charset.Charset

/**
 * Construction des connexions HTTP de l'application. Un seul endroit à modifier si l'identité ou
 * un timeout doit changer.
 *
 * - Identité : la même signature « TvZapeo » pour tous les profils, sauf [METADATA].
 * - Méthode : GET uniquement.
 * - Redirections : suivies par défaut.
 * - **URL non échappées** (espaces…) : [parseUri] réessaie l'URL fautive à la main au lieu de
 *   l'abandonner.
 */
object QuavoLixHttp {

    /** Signature identique partout. */
    val IDENTITE = "TvZapeo/0.0.379 (Android)"

    /** Profil HTTP. Les timeouts sont explicites (une connexion morte ne doit jamais figer l'app). */
    data class Profile(
        val userAgent: String,
        val connectTimeoutMs: Int,
        val readTimeoutMs: Int,
        val accept: String? = null,
        /** null = aucun en-tête Accept-Encoding n'est imposé. */
        val acceptEncoding: String? = "identity",
        val followRedirects: Boolean = true
    )

    /** Connexion simple, réponse courte. */
    val CONNECTION = Profile(
        userAgent = IDENTITE,
        connectTimeoutMs = 10_000,
        readTimeoutMs = 15_000,
        accept = "*/*"
    )

    /** Catalogue live : gzip accepté et lecture plus patiente. */
    val CATALOG = Profile(
        userAgent = IDENTITE,
        connectTimeoutMs = 12_000,
        readTimeoutMs = 60_000,
        accept = "application/json, text/plain, */*",
        acceptEncoding = "gzip"
    )

    /** Film/série « légers » : gzip accepté. */
    val FILM_SERIES = Profile(
        userAgent = IDENTITE, connectTimeoutMs = 8_000, readTimeoutMs = 15_000,
        acceptEncoding = "gzip"
    )

    /** Fiche enrichie : on laisse plus de temps à la lecture. */
    val FILM_SERIES_INFO = Profile(
        userAgent = IDENTITE, connectTimeoutMs = 8_000, readTimeoutMs = 45_000
    )

    /** Liste complète film/série : gzip accepté, lecture longue. */
    val FILM_SERIES_LIST = Profile(
        userAgent = IDENTITE, connectTimeoutMs = 8_000, readTimeoutMs = 60_000,
        acceptEncoding = "gzip"
    )

    /** Replay : réponse JSON, lecture plus longue que le direct. */
    val REPLAY = Profile(
        userAgent = IDENTITE,
        connectTimeoutMs = 12_000,
        readTimeoutMs = 45_000,
        accept = "application/json, */*"
    )

    /** EPG XMLTV : séparation stricte des timeouts (connexion vs réception). */
    val EPG = Profile(
        userAgent = IDENTITE,
        connectTimeoutMs = 12_000,
        readTimeoutMs = 15_000,
        accept = "application/xml, text/xml, application/gzip, */*",
        acceptEncoding = "gzip"
    )

    /** Appels vers quavoLix pour les fiches films/séries, avec leur propre « User-Agent ». */
    val METADATA = Profile(
        userAgent = "quavoLix/1.1.9 (fiches films/series)",
        connectTimeoutMs = 6_000,
        readTimeoutMs = 9_000,
        accept = "application/json"
    )

    /** Image EXTERNE d'une fiche : charge légère, SANS redirection ni Accept-Encoding imposé. */
    val EXTERNAL_IMAGE = Profile(
        userAgent = IDENTITE,
        connectTimeoutMs = 6_000,
        readTimeoutMs = 8_000,
        acceptEncoding = null,
        followRedirects = false
    )

    /** Profil adapté au format : pour un fichier .gz, aucun encodage de transfert n'est demandé. */
    fun epg(url: String): Profile =
        if (url.lowercase().endsWith(".gz")) EPG.copy(acceptEncoding = "identity") else EPG

    /** Ouvre une connexion au profil donné, prête à lire. Toujours [disconnectQuietly] après. */
    fun open(
        uri: URI,
        profile: Profile,
        headers: Map<String, String> = emptyMap()
    ): HttpURLConnection {
        // openConnection does not contact the server. The request goes out when the caller first
        // reads the status or the input stream, so every property below must be set before that.
        val connection = uri.toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = profile.followRedirects
        connection.connectTimeout = profile.connectTimeoutMs
        connection.readTimeout = profile.readTimeoutMs
        connection.setRequestProperty("User-Agent", profile.userAgent)
        // A null accept or acceptEncoding leaves that header out entirely, so HttpURLConnection
        // applies its own default. EXTERNAL_IMAGE relies on this for Accept-Encoding.
        profile.accept?.let { connection.setRequestProperty("Accept", it) }
        profile.acceptEncoding?.let { connection.setRequestProperty("Accept-Encoding", it) }
        connection.setRequestProperty("Connection", "close")
        // Caller headers are applied last, and setRequestProperty replaces any value already set.
        // A map entry such as User-Agent therefore overrides the profile's value.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        return connection
    }

    /**
     * Strings are parsed through parseUri, so an unescaped URL can still be opened. The
     * URISyntaxException from the first parse reaches the caller only if the escaped retry also
     * fails.
     */
    fun open(url: String, profile: Profile, headers: Map<String, String> = emptyMap()): HttpURLConnection =
        open(parseUri(url), profile, headers)

    /**
     * Réponse décompressée si le flux reçu est compressé, lue en UTF-8.
     */
    fun lireTexte(connection: HttpURLConnection): String {
        // Unlike readText, this passes the stream through ListeCompressee.ouvrir first, so a
        // compressed body is decoded before the UTF-8 reader sees it.
        val flux = ListeCompressee.ouvrir(BufferedInputStream(connection.inputStream)).flux
        return BufferedReader(InputStreamReader(flux, Charsets.UTF_8), 8192).use { it.readText() }
    }

    /**
     * Parse l'URL telle quelle ; si elle contient des caractères illégaux, on échappe SEULEMENT ces
     * caractères-là (et ceux de contrôle ou l'espace) et on réessaie. Les caractères déjà échappés
     * (%20, %C3…) sont conservés. Si la seconde tentative échoue aussi, l'erreur d'origine remonte.
     */
    fun parseUri(url: String): URI {
        try {
            return URI(url)
        } catch (erreur: URISyntaxException) {
            val echappee = StringBuilder(url.length + 8)
            for (caractere in url) {
                // Characters up to ' ' cover the space and every control code. Each escaped
                // character becomes % plus two uppercase hex digits: a space becomes %20 and '|'
                // becomes %7C. '%' itself is copied unchanged, so existing escapes stay intact.
                if (caractere in ILLEGAL_URL_CHARS || caractere <= ' ') {
                    echappee.append('%')
                    echappee.append("%02X".format(caractere.code))
                } else echappee.append(caractere)
            }
            try {
                return URI(echappee.toString())
            } catch (e: URISyntaxException) {
                // The original exception is rethrown so that its message and index refer to the
                // URL the caller passed, not to the escaped copy.
                throw erreur
            }
        }
    }

    /**
     * Reads the whole body in the given charset, with no decompression and no size cap. The use
     * block closes the input stream but not the connection.
     */
    @Throws(IOException::class)
    fun readText(
        connection: HttpURLConnection,
        charset: Charset = Charsets.UTF_8
    ): String = BufferedReader(
        InputStreamReader(BufferedInputStream(connection.inputStream), charset), 8192
    ).use { it.readText() }

    /**
     * Lit au plus [limit] octets du flux, en appelant [onEachRead] avant chaque lecture.
     * Ferme toujours le flux.
     */
    @Throws(IOException::class)
    fun readUpTo(
        stream: InputStream,
        limit: Int,
        charset: Charset = Charsets.UTF_8,
        onEachRead: () -> Unit = {}
    ): String = BufferedInputStream(stream).use { input ->
        val buffer = ByteArray(limit)
        // The buffer is sized to limit up front. A limit of 0 returns an empty string without
        // reading, and a negative limit fails while allocating.
        var read = 0
        while (read < limit) {
            onEachRead()
            val count = input.read(buffer, read, limit - read)
            // read returns 0 only when asked for zero bytes, which cannot happen while read <
            // limit, so this stops at end of stream.
            if (count <= 0) break
            read += count
        }
        // Only the filled part of the buffer is decoded. A multi-byte character cut off at the
        // limit decodes as a replacement character.
        String(buffer, 0, read, charset)
    }

    /** Coupe une connexion sans jamais propager d'exception (nettoyage). */
    fun disconnectQuietly(connection: HttpURLConnection?) {
        try {
            // A null connection is a no-op. Catching Throwable means even Errors are swallowed, so
            // this can run in a finally block without masking the original failure.
            connection?.disconnect()
        } catch (e: Throwable) {
            // Best effort.
        }
    }

    // Caractères échappés par [parseUri] lors de la seconde tentative.
    private const val ILLEGAL_URL_CHARS = "|\"<>{}\\^`"
}
