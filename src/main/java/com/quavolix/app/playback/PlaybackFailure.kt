/*
 * Turns Media3 playback errors into translated user messages and pulls HTTP details out of them.
 * message() first searches the cause chain for an HTTP status and, if it finds one, picks a server
 * message. Otherwise it maps the Media3 error code or code range to a label and appends the code.
 * httpStatus, retryAfterMs and isAccessRejection walk the same chain up to eight causes deep, and
 * the data source uses them to classify rejections and backoff.
 */
package com.quavolix.app.playback

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import com.quavolix.app.i18n.Tr
import com.quavolix.app.surveillance.RegleRefus

/** Traduction des erreurs Media3 en messages utilisateur. */
internal object PlaybackFailure {
    fun message(e: PlaybackException): String {
        val code = e.errorCode
        val http = httpStatus(e)
        // An HTTP status outranks errorCode: a 403 wrapped in an IO error gives the "access
        // refused (HTTP 403)" message with no code suffix.
        if (http != null) {
            return when (http) {
                401, 403 -> Tr.f("Accès refusé par le serveur (HTTP %1\$s)", http)
                404, 410 -> Tr.f("Adresse de chaîne indisponible (HTTP %1\$s)", http)
                429 -> Tr.t("Serveur : trop de demandes. Réessayez plus tard.")
                456, 458, 503, 509 -> Tr.f("Serveur : limite de connexions atteinte (HTTP %1\$s).", http)
                else -> Tr.f("Erreur du serveur (HTTP %1\$s)", http)
            }
        }
        val label = when (code) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_TIMEOUT ->
                Tr.t("Connexion au flux impossible")
            in 3001..3004 -> Tr.t("Format de flux non reconnu")
            in 4001..4006 -> Tr.t("Décodage audio/vidéo impossible sur cet appareil")
            in 5001..5004 -> Tr.t("Erreur de sortie audio")
            else -> if (code == -104) {
                Tr.t("Limite de lectures simultanées signalée par le serveur")
            } else {
                Tr.t("Lecture TV interrompue")
            }
        }
        // For example, a connection failure (code 2001) yields the connection label followed by "•
        // code 2001".
        return Tr.f("%1\$s • code %2\$s", label, code)
    }

    fun httpStatus(e: Throwable): Int? {
        var cause: Throwable? = e
        // The walk stops after 8 links, so a long or cyclic cause chain still ends. It returns
        // null at the end of the chain or when no InvalidResponseCodeException appears within that
        // depth.
        repeat(8) {
            val current = cause ?: return null
            if (current is InvalidResponseCodeException) {
                return current.responseCode
            }
            cause = current.cause
        }
        return null
    }

    fun retryAfterMs(e: Throwable, now: Long = System.currentTimeMillis()): Long? {
        var cause: Throwable? = e
        repeat(8) {
            val current = cause ?: return null
            if (current is InvalidResponseCodeException) {
                // The header name is matched case-insensitively and only its first value is used.
                // A missing header passes null on to RegleRefus.retryAfterMs together with now.
                val retryAfter = current.headerFields.entries
                    .firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
                    ?.value
                    ?.firstOrNull()
                return RegleRefus.retryAfterMs(retryAfter, now)
            }
            cause = current.cause
        }
        return null
    }

    fun isAccessRejection(e: Throwable): Boolean {
        // 503 and 509 count as a busy provider, not a rejection. A missing status is not in the
        // set, so the result is false.
        return httpStatus(e) in setOf(401, 403, 429, 456, 458)
    }
}
