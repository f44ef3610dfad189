/*
 * Runs metadata HTTP GETs through a fair four-permit semaphore and a per-provider pause table. get
 * refuses to start while playback is active, then polls for a permit every 200 ms so that
 * cancellation is noticed. Once it holds a permit, it rechecks pause, cancellation and playback,
 * and it always returns the permit in its outer finally. A 429 answer writes the provider's pause
 * deadline into pausedUntil, which later calls read through paused, and both sides lock on the map
 * itself.
 */
package com.quavolix.app.metadata

import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.provider.ProviderSessionModule
import java.net.HttpURLConnection
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Le client HTTP des appels de métadonnées :
 *
 *  - un sémaphore global, quatre appels au plus en parallèle ;
 *  - le respect du 429 : le provider est mis en pause le temps donné par
 *    Retry-After (borné entre 5 s et 1 h, 30 s sans en-tête lisible).
 */
internal object MetadataHttp {

    class Response(val code: Int, val body: String?)

    private const val MAX_PARALLEL = 4
    private const val SLOT_PAS_MS = 200L

    /**
     * Fair mode hands out permits in arrival order, so a waiting call is not overtaken by later
     * ones.
     */
    private val slots = Semaphore(MAX_PARALLEL, true)

    // Fin de pause de chaque provider, en millisecondes.
    private val pausedUntil = HashMap<String, Long>()

    // Une lecture est en cours : aucune requête de fond ne part.
    private fun lectureEnCours(): Boolean = ProviderSessionModule.snapshot().watchActive

    private fun paused(provider: String): Boolean = synchronized(pausedUntil) {
        System.currentTimeMillis() < (pausedUntil[provider] ?: 0L)
    }

    /**
     * Un appel, dès qu'un canal est libre. Null quand la lecture a repris le réseau,
     * quand le provider a demandé à souffler, quand l'appel est annulé ou en cas d'erreur.
     */
    fun get(provider: String,
            url: String,
            headers: Map<String, String> = emptyMap(),
            isCancelled: () -> Boolean = { false },
            onConnection: (HttpURLConnection?) -> Unit = { }): Response?
    {
        if (isCancelled() || lectureEnCours())
            return null

        // The wait is split into 200 ms tries so that isCancelled is checked between them instead
        // of blocking indefinitely.
        while(true)
        {
            try {
                if (slots.tryAcquire(SLOT_PAS_MS, TimeUnit.MILLISECONDS))
                    break
            }
            catch(_: InterruptedException) {
                // Restores the interrupt flag before giving up, and skips the release because no
                // permit was taken.
                Thread.currentThread().interrupt()
                return null
            }

            if (isCancelled())
                return null
        }

        try
        {
            if (paused(provider) || isCancelled() || lectureEnCours())
                return null

            var connection: HttpURLConnection? = null

            return try
            {
                connection = QuavoLixHttp.open(url, QuavoLixHttp.METADATA, headers).also(onConnection)

                val code = connection.responseCode

                if (code == 429) {
                    // Example: "Retry-After: 2" gives 5 s, "7200" gives 3600 s, and a missing or
                    // non-numeric value gives 30 s.
                    val secondes = connection.getHeaderField("Retry-After")
                        ?.trim()?.toLongOrNull()
                        ?.coerceIn(5L, 3600L)
                        ?: 30L

                    synchronized(pausedUntil) {
                        pausedUntil[provider] = System.currentTimeMillis() + secondes * 1000L
                    }
                }

                // Le corps n'est lu que pour un 2xx, et pas si l'appel est annulé.
                val body = if (code in 200..299 && !isCancelled()) QuavoLixHttp.readText(connection) else null

                Response(code, body)
            }
            catch(e: Exception)
            {
                null
            }
            finally
            {
                // The callback receives the connection right after opening and null here, so a
                // caller holding it can drop it.
                onConnection(null)
                QuavoLixHttp.disconnectQuietly(connection)
            }
        }
        finally
        {
            slots.release()
        }
    }

    /**
     * True while at least one permit is held, meaning some call is checking or using the network.
     */
    fun requeteEnCours(): Boolean = slots.availablePermits() < MAX_PARALLEL
}
