/*
 * Fetches an external image URL over HTTP(S), following redirects by hand and checking each hop
 * before any connection is opened. read normalizes the URL through ImageSet.normalizeUrl, then
 * loops at most six times. On each pass the hop must pass the scheme, credential, host, allow-list
 * and no-revisit checks before QuavoLixHttp opens it. A 2xx body goes to readOk, a redirect replaces
 * the current URI, and anything else ends with null. host gives the lowercase, trailing-dot-free
 * host that those checks compare.
 */
package com.quavolix.app.tv

import com.quavolix.app.net.QuavoLixHttp
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/**
 * Shared low-level HTTP reader for external image requests.
 *
 * Accepts only HTTP(S) URLs without credentials, follows up to five redirects (never from HTTPS to
 * HTTP), closes every response, and returns null for cancelled or unsuccessful requests.
 */
internal object ExternalImageHttp {
    fun host(url: String): String? = runCatching {
        URI(ImageSet.normalizeUrl(url)).host?.trimEnd('.')?.lowercase(Locale.ROOT)
    }.getOrNull()

    @Throws(java.io.IOException::class, URISyntaxException::class)
    inline fun <T> read(
        inputUrl: String,
        sameHostOnly: String?,
        followPermanentRedirects: Boolean,
        cancelled: () -> Boolean,
        configure: (HttpURLConnection) -> Unit,
        storeConnection: (HttpURLConnection) -> Unit,
        readOk: (InputStream) -> T?,
        hostAllowed: (String) -> Boolean = { true },
    ): T? {
        var current = URI(ImageSet.normalizeUrl(inputUrl))
        // Holds every URI already requested, so a redirect loop ends in null instead of a refetch.
        val visited = HashSet<URI>()
        // Six passes means the first request plus at most five redirects; on the pass with index 5
        // a further redirect returns null.
        repeat(6) {
            // Checked before every hop, so cancellation or a thread interrupt stops a redirect
            // chain without opening another connection.
            if (cancelled() || Thread.currentThread().isInterrupted) return null
            val scheme = current.scheme?.lowercase(Locale.ROOT)
            // Applied to redirect targets as well, so a Location header cannot lead to a non-HTTP
            // scheme, embedded credentials or a host-less URL.
            if (scheme !in setOf("http", "https") || current.rawUserInfo != null || host(current.toString()) == null) return null
            // A URL whose host equals this value is not fetched.
            if (sameHostOnly != null && host(current.toString()) == sameHostOnly) return null
            // hostAllowed receives the same lowercase host used above.
            if (!hostAllowed(host(current.toString()).orEmpty()) || !visited.add(current)) return null

            val connection = QuavoLixHttp.open(current, QuavoLixHttp.EXTERNAL_IMAGE)
            try {
                // Runs before responseCode is read, which is when the request is sent, so request
                // settings made here take effect.
                configure(connection)
                if (cancelled()) return null
                val code = connection.responseCode
                // The five redirect codes continue the loop. Any other code outside 200..299
                // returns null, and a 2xx body goes to readOk inside use, which closes the stream
                // afterwards.
                when (code) {
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    307,
                    308 -> {
                        // This flag gates every listed redirect code, temporary ones included.
                        if (!followPermanentRedirects || it == 5) return null
                        val location = connection.getHeaderField("Location") ?: return null
                        // Location is normalized and then resolved against the current URI, so
                        // relative targets such as "../b.jpg" work.
                        val next = current.resolve(ImageSet.normalizeUrl(location))
                        // Stops a downgrade from HTTPS to HTTP; an upgrade from HTTP to HTTPS is
                        // followed.
                        if (current.scheme.equals("https", true) && !next.scheme.equals("https", true)) return null
                        current = next
                    }
                    else -> if (code !in 200..299 || cancelled()) return null else return connection.inputStream.use(readOk)
                }
            } finally {
                // Runs on every exit, the returns inside try included, so each connection is
                // disconnected before storeConnection receives it.
                QuavoLixHttp.disconnectQuietly(connection)
                storeConnection(connection)
            }
        }
        return null
    }
}
