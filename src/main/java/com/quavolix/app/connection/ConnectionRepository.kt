/*
 * Validates an M3U playlist link or an Xtream login by fetching a size-bounded HTTP response. The
 * result is a ConnectionResult holding either a profile or a translated failure message. Each
 * validation takes a token from beginRequest and passes it down through httpGetText to
 * httpGetTextOnce, which checks the token around every blocking step. httpGetTextOnce also
 * publishes its open connection so that cancelActiveRequest can disconnect it from another thread.
 * requestLock guards the shared epoch, token and connection, and starting a request supersedes the
 * previous one. finishRequest must run in every finally. Provider limits and busy signals are
 * reported to ProviderNetworkGate.
 */
package com.quavolix.app.connection

import com.quavolix.app.i18n.Tr
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.RetryAfter
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONObject

/**
 * Validation et orchestration des connexions IPTV.
 *
 * Les mots de passe, adresses serveur et liens M3U sont des donnees sensibles. Ils ne doivent
 * ni etre journalises ni remontes dans des messages d'erreur, meme partiellement.
 */
class ConnectionRepository {

    /**
     * Every read and write of the three fields below happens inside synchronized(requestLock).
     */
    private val requestLock = Any()
    /**
     * Grows on every begin and every cancel, so any token issued earlier stops matching it.
     */
    private var requestEpoch = 0L
    /**
     * Token of the request currently running, or 0 when none; tokens start at 1, so 0 never
     * matches a live request.
     */
    private var activeToken = 0L
    /**
     * Kept so a cancel can disconnect the socket while the owning thread is blocked reading it.
     */
    private var activeConnection: HttpURLConnection? = null

    private companion object {
        /**
         * Bounds for a Retry-After delay: a 60 s header becomes 15_000 ms, and a value below 2 s
         * becomes 2_000 ms.
         */
        const val MAX_BUSY_WAIT_MS = 15_000L
        const val MIN_BUSY_WAIT_MS = 2_000L
        /**
         * Cap on the error body read when looking for saturation text.
         */
        const val MAX_ERROR_BODY_BYTES = 8_192
    }

    /**
     * Annule immediatement la requete de connexion en attente/cours.
     */
    fun cancelActiveRequest() {
        // Bumping the epoch makes isCancelled true for the running token; the connection is taken
        // out under the lock but disconnected outside it, so a slow close never holds the lock.
        val connection = synchronized(requestLock) {
            requestEpoch += 1L
            activeToken = 0L
            activeConnection.also { activeConnection = null }
        }
        try {
            connection?.disconnect()
        } catch (_: Throwable) {
            // Les fermetures natives peuvent lever apres le cycle de vie de la socket.
        }
    }

    fun validateM3u(name: String, url: String): ConnectionResult {
        // Rejected before beginRequest, so a malformed address does not supersede a request
        // already in flight.
        val normalized = normalizeHttpUrl(url) ?: return ConnectionResult.Failure(Tr.t("Adresse M3U invalide"))
        val token = beginRequest()
        try {
            // Lecture bornee a 128 Ko, suffisante pour reconnaitre l'en-tete de la playlist.
            val content = httpGetText(normalized, 131_072, token)
            // A cancel that arrives during the read throws here, and the catch turns it into the
            // cancellation message.
            checkActive(token)
            // Strips a byte-order mark and leading whitespace, so content starting with a BOM and
            // a newline before #EXTM3U still passes.
            val trimmed = content.trimStart('\uFEFF', ' ', '\r', '\n', '\t')
            // Either the header at the start or any #EXTINF entry within the bounded read is
            // accepted.
            if (!trimmed.startsWith("#EXTM3U", ignoreCase = true) && !trimmed.contains("#EXTINF", ignoreCase = true)) {
                return ConnectionResult.Failure(Tr.t("Le lien ne renvoie pas une playlist M3U reconnue"))
            }
            // Reinitialise les capacites connues du fournisseur.
            ProviderNetworkGate.updateProviderCapabilities(emptyList(), null, null)
            return ConnectionResult.Success(
                profile = ConnectionProfile(
                    type = ConnectionType.M3U,
                    name = name.ifBlank { "M3U" },
                    status = "Active",
                    playlistUrl = normalized
                ),
                message = Tr.t("Playlist M3U valid\u00e9e")
            )
        } catch (e: Exception) {
            // Cancellation is checked first because disconnecting a live socket surfaces as an
            // IOException, which would otherwise be reported as a network error.
            if (isCancelled(token)) return ConnectionResult.Failure(Tr.t("Connexion annul\u00e9e"))
            return ConnectionResult.Failure(humanizeNetworkError(e))
        } finally {
            finishRequest(token)
        }
    }

    fun validateXtream(name: String, serverUrl: String, username: String, password: String): ConnectionResult {
        val server = normalizeServerUrl(serverUrl)
            ?: return ConnectionResult.Failure(Tr.t("Adresse serveur invalide"))
        // Checked before beginRequest, so a blank credential never cancels a running request.
        if (username.isBlank() || password.isBlank()) {
            return ConnectionResult.Failure(Tr.t("Identifiant et mot de passe requis"))
        }
        val token = beginRequest()
        // Credentials are form-encoded, so a password such as "a b&c" is sent as "a+b%26c" and
        // cannot split the query.
        val requestUrl = server + "/player_api.php?username=" + enc(username) + "&password=" + enc(password)
        try {
            // Lecture bornee de la reponse JSON du fournisseur.
            val body = httpGetText(requestUrl, 1_000_000, token)
            checkActive(token)
            // A body that is not JSON throws here and ends in the catch below.
            val root = JSONObject(body)
            val userInfo = root.optJSONObject("user_info")
                ?: return ConnectionResult.Failure(Tr.t("R\u00e9ponse Xtream non reconnue"))
            val auth = userInfo.optInt("auth", 0)
            val status = userInfo.optString("status", "")
            when (val account = XtreamAccountStatus.evaluate(auth, status)) {
                is XtreamAccountStatus.Decision.Refused ->
                    return ConnectionResult.Failure(account.message)
                XtreamAccountStatus.Decision.Accepted -> Unit
            }
            // Values of 0, negative or non-numeric give null, meaning no known expiry.
            val expiry = userInfo.optString("exp_date", "").toLongOrNull()?.takeIf { it > 0L }
            // The text form is tried first; a value such as 2.0 fails toIntOrNull and is taken by
            // optInt, while a missing or unparsable value falls to -1 and then to null.
            val maxConnections = userInfo.optString("max_connections", "").toIntOrNull()
                ?: userInfo.optInt("max_connections", -1).takeIf { it >= 0 }
            val activeConnections = userInfo.optString("active_cons", "").toIntOrNull()
                ?: userInfo.optInt("active_cons", -1).takeIf { it >= 0 }
            // Entries like " .M3U8" normalize to "m3u8"; blanks are dropped, and distinct removes
            // repeats.
            val outputFormats = buildList {
                val formats = userInfo.optJSONArray("allowed_output_formats") ?: return@buildList
                for (index in 0 until formats.length()) {
                    val normalizedFormat = formats.optString(index, "").trim().trimStart('.').lowercase()
                    if (normalizedFormat.isNotBlank()) add(normalizedFormat)
                }
            }.distinct()
            // Capabilities are published before the success profile is built, so later playback
            // sees this provider's limits.
            ProviderNetworkGate.updateProviderCapabilities(
                outputFormats,
                maxConnections,
                activeConnections
            )
            // The stored username is trimmed and the password is kept exactly as entered.
            return ConnectionResult.Success(
                profile = ConnectionProfile(
                    type = ConnectionType.XTREAM,
                    name = name.ifBlank { "Xtream" },
                    serverUrl = server,
                    username = username.trim(),
                    password = password,
                    expiresAtEpochSeconds = expiry,
                    status = status.ifBlank { "Active" },
                    maxConnections = maxConnections,
                    activeConnections = activeConnections
                ),
                message = Tr.t("Connexion Xtream valid\u00e9e")
            )
        } catch (e: Exception) {
            if (isCancelled(token)) return ConnectionResult.Failure(Tr.t("Connexion annul\u00e9e"))
            return ConnectionResult.Failure(humanizeNetworkError(e))
        } finally {
            finishRequest(token)
        }
    }

    private fun normalizeHttpUrl(raw: String): String? {
        if (raw.isBlank()) return null
        val candidate = raw.trim().let { trimmed ->
            if (trimmed.contains("://")) trimmed else "http://$trimmed"
        }
        return try {
            val uri = URI(candidate)
            if ((uri.scheme != "http" && uri.scheme != "https") || uri.host.isNullOrBlank()) null
            else candidate
        } catch (_: Exception) {
            null
        }
    }

    private fun normalizeServerUrl(raw: String): String? {
        val candidate = normalizeHttpUrl(raw) ?: return null
        // Retirer les barres finales evite les URL avec double slash lors de la concatenation Xtream.
        return candidate.trimEnd('/')
    }

    private fun enc(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * The new token is epoch + 1, which invalidates whatever token was running. The old request's
     * own finally still disconnects its connection.
     */
    private fun beginRequest(): Long = synchronized(requestLock) {
        val token = requestEpoch + 1L
        requestEpoch = token
        activeToken = token
        activeConnection = null
        token
    }

    /**
     * A request counts as cancelled if the thread is interrupted or if either field has moved past
     * its token.
     */
    private fun isCancelled(token: Long): Boolean =
        Thread.currentThread().isInterrupted || synchronized(requestLock) {
            activeToken != token || requestEpoch != token
        }

    private fun checkActive(token: Long) {
        if (isCancelled(token)) throw RequestCancelledException()
    }

    /**
     * The slot is cleared only when this token still owns it, so a newer request's connection is
     * left alone.
     */
    private fun finishRequest(token: Long) {
        synchronized(requestLock) {
            if (activeToken == token) {
                activeToken = 0L
                activeConnection = null
            }
        }
        // Clears the thread's interrupt status so it does not carry into later work on the same
        // thread.
        Thread.interrupted()
    }

    private fun httpGetText(url: String, maxBytes: Int, cancellationToken: Long): String {
        checkActive(cancellationToken)
        return httpGetTextOnce(url, maxBytes, cancellationToken)
    }

    private fun httpGetTextOnce(url: String, maxBytes: Int, cancellationToken: Long): String {
        checkActive(cancellationToken)
        // With no permit, a remaining quiet period becomes a busy error carrying that delay;
        // otherwise the request is treated as cancelled.
        val permit = ProviderNetworkGate.acquireApiPermit("connexion_test") ?: run {
            val remaining = ProviderNetworkGate.remainingQuietPeriodMs()
            if (remaining > 0L) throw ProviderBusyException(remaining)
            throw RequestCancelledException()
        }
        var connection: HttpURLConnection? = null
        try {
            checkActive(cancellationToken)
            connection = QuavoLixHttp.open(url, QuavoLixHttp.CONNECTION)
            if (!ProviderNetworkGate.attachConnection(permit, connection)) throw RequestCancelledException()
            // Re-checked under the lock before publishing, so a cancel that lands between opening
            // and publishing still closes this connection.
            synchronized(requestLock) {
                if (activeToken != cancellationToken || requestEpoch != cancellationToken) {
                    connection.disconnect()
                    throw RequestCancelledException()
                }
                activeConnection = connection
            }
            // Blocks until the server answers; a cancel meanwhile disconnects the socket from the
            // other thread.
            val status = connection.responseCode
            checkActive(cancellationToken)
            // Saturation is detected either by status code or by phrases in the error body; any
            // other non-2xx status becomes HttpStatusException.
            if (status !in 200..299) {
                val body = readErrorText(connection, cancellationToken)
                val retryAfter = retryAfterMillis(connection)
                // Codes et messages signalant un fournisseur sature.
                if (status == 429 ||
                    status == 503 ||
                    status == 456 ||
                    status == 458 ||
                    status == 509 ||
                    looksLikeTooManyConnections(body)
                ) {
                    val waitMillis = retryAfter.coerceIn(MIN_BUSY_WAIT_MS, MAX_BUSY_WAIT_MS)
                    ProviderNetworkGate.reportProviderBusy(waitMillis)
                    throw ProviderBusyException(waitMillis)
                }
                throw HttpStatusException(status)
            }
            // The check passed to readUpTo lets a cancellation abort the body read.
            return QuavoLixHttp.readUpTo(connection.inputStream, maxBytes) {
                checkActive(cancellationToken)
            }
        } finally {
            // Runs on success and failure alike, so the connection is always disconnected and the
            // permit always returned to the gate.
            synchronized(requestLock) {
                if (activeToken == cancellationToken && activeConnection === connection) activeConnection = null
            }
            QuavoLixHttp.disconnectQuietly(connection)
            ProviderNetworkGate.releaseApiPermit(permit, connection)
        }
    }

    /**
     * Every error is swallowed into an empty string so status-code handling still runs; a
     * cancellation here is still reported, because callers test isCancelled before humanizing.
     */
    private fun readErrorText(connection: HttpURLConnection, cancellationToken: Long): String {
        return try {
            // Le corps d'erreur sert uniquement a detecter un message de saturation du
            // fournisseur. Lecture bornee a 8 Ko.
            connection.errorStream?.let { errorStream ->
                QuavoLixHttp.readUpTo(errorStream, MAX_ERROR_BODY_BYTES) {
                    checkActive(cancellationToken)
                }
            }.orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    private fun retryAfterMillis(connection: HttpURLConnection): Long {
        return RetryAfter.millis(connection.getHeaderField("Retry-After"))
    }

    /**
     * Case-insensitive substring test on the error body.
     */
    private fun looksLikeTooManyConnections(message: String): Boolean {
        val normalized = message.lowercase()
        return "too many connections" in normalized ||
            "too many connection" in normalized ||
            "max connections" in normalized ||
            "maximum connections" in normalized ||
            "connection limit" in normalized ||
            "connections limit" in normalized ||
            "line is busy" in normalized
    }

    /**
     * Branches are tried in order: busy first, then specific codes, then timeout and
     * host-resolution text from the exception message. Any other "HTTP nnn", such as a 500, falls
     * to the generic provider message. Statuses 429 and 503 never reach these branches, because
     * they are thrown as ProviderBusyException.
     */
    private fun humanizeNetworkError(error: Exception): String = when {
        error is ProviderBusyException -> Tr.t("Le fournisseur est occup\u00e9. R\u00e9essayez dans un instant.")
        error.message.orEmpty().contains("HTTP 401") -> Tr.t("Acc\u00e8s refus\u00e9 par le serveur")
        error.message.orEmpty().contains("HTTP 403") -> Tr.t("Acc\u00e8s refus\u00e9 par le serveur")
        error.message.orEmpty().contains("HTTP 404") -> Tr.t("Le fournisseur ne reconna\u00eet pas cette adresse. V\u00e9rifiez l\u2019adresse saisie.")
        error.message.orEmpty().contains("timed out", ignoreCase = true) -> Tr.t("D\u00e9lai de connexion d\u00e9pass\u00e9")
        error.message.orEmpty().contains("Unable to resolve host", ignoreCase = true) -> Tr.t("Serveur introuvable")
        error.message.orEmpty().startsWith("HTTP ") -> Tr.t("Le serveur du fournisseur ne r\u00e9pond pas correctement. R\u00e9essayez plus tard.")
        else -> Tr.t("Connexion impossible")
    }

    /**
     * A RuntimeException, so the validators' catch (Exception) still handles it.
     */
    class RequestCancelledException : RuntimeException()

    class ProviderBusyException(val retryAfterMillis: Long) : IOException()

    /**
     * The "HTTP nnn" message is the text that humanizeNetworkError matches.
     */
    class HttpStatusException(val status: Int) : IOException("HTTP $status")
}
