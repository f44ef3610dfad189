/*
 * Wraps an upstream data source so that each open first takes a media permit from
 * ProviderNetworkGate for the session and each close returns it. During open, progress goes to an
 * optional SuiviTransferts and onOpened receives the upstream. On failure, the HTTP status decides
 * whether the gate hears of a rejection, a rate limit or a busy provider; the source then closes
 * itself and rethrows. The permit held in PermisUnique doubles as the open state: open requires
 * that none is held, and close acts only when one is present.
 */
package com.quavolix.app.playback

import android.net.Uri
import android.os.SystemClock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.datasource.TransferListener
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.surveillance.CompteurOctets
import com.quavolix.app.vod.player.TolerantHttpDataSource
import java.io.IOException
import java.util.Collections

/**
 * DataSource qui obtient explicitement le permis média global
 * avant d'ouvrir une connexion réseau.
 */
internal class ProviderDataSource private constructor(
    private val upstream: DataSource,
    private val session: Long,
    private val onOpened: ((DataSource) -> Unit)? = null,
    private val suivi: SuiviTransferts? = null,
    private val surFermetureEtablie: (() -> Unit)? = null,
) : DataSource {
    private val permit = PermisUnique<ProviderNetworkGate.MediaPermit>()
    /**
     * Set by a failing open or read. At close it selects the "erreur" reason and a 2,000 ms
     * delayed permit release.
     */
    private var failed = false
    /**
     * True only once the upstream open has succeeded. Close passes it to DerniereFermetureFlux,
     * then resets it.
     */
    private var etabli = false
    private var octetsRecus = 0L

    class Factory(
        private val upstream: DataSource.Factory,
        private val session: Long,
        private val onOpened: ((DataSource) -> Unit)? = null,
        private val suivi: SuiviTransferts? = null,
        private val surFermetureEtablie: (() -> Unit)? = null,
    ) : DataSource.Factory {
        /**
         * Each created source wraps a fresh upstream source but shares the session and callbacks.
         */
        override fun createDataSource(): DataSource =
            ProviderDataSource(upstream.createDataSource(), session, onOpened, suivi, surFermetureEtablie)
    }

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        // Opening twice without a close in between throws IllegalArgumentException before any
        // permit is taken.
        require(!permit.estPose()) { "DataSource already open" }
        val acquired = try {
            ProviderNetworkGate.acquireMediaPermit(session)
        } catch (e: IOException) {
            suivi?.refuse(dataSpec.position, e.javaClass.simpleName)
            throw e
        }
        permit.poser(acquired)
        // Per-open state is reset because the same instance can be opened again after a close.
        failed = false
        etabli = false
        octetsRecus = 0
        suivi?.permisAccorde(acquired.attenteMs, acquired.pauseMs)
        return try {
            upstream.open(dataSpec).also {
                etabli = true
                suivi?.ouvert(dataSpec.position, acquired.attenteMs, acquired.pauseMs, codeReponse(), null)
                // A failing onOpened callback is only logged and never fails the open.
                onOpened?.let { notify ->
                    runCatching { notify(upstream) }
                        .onFailure { Erreurs.noter("playback", "détecter une liste HLS", it) }
                }
            }
        } catch (error: Throwable) {
            failed = true
            val status = PlaybackFailure.httpStatus(error)
            suivi?.ouvert(dataSpec.position, acquired.attenteMs, acquired.pauseMs, status, error.javaClass.simpleName)
            // Only IOException access rejections (401, 403, 429, 456, 458) mark the whole session
            // as rejected.
            if (error is IOException &&
                PlaybackFailure.isAccessRejection(error)
            ) {
                ProviderNetworkGate.rejectMediaSession(session, error)
            }
            // A 429 also reports the server's Retry-After delay, after going through the rejection
            // above. 456, 458, 503 and 509 report a busy provider without a delay.
            if (status == 429) {
                val headers = (error as? InvalidResponseCodeException)?.headerFields.orEmpty()
                val retryAfter = headers.entries
                    .firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
                    ?.value?.firstOrNull()
                ProviderNetworkGate.reportRateLimit(RetryAfter.millis(retryAfter))
            } else if (status in setOf(456, 458, 503, 509)) {
                ProviderNetworkGate.reportProviderBusy()
            }
            // The permit is released here, since the caller may not call close after open throws.
            // A close failure is attached as suppressed so the original error is the one that
            // propagates.
            runCatching { close() }.onFailure { error.addSuppressed(it) }
            throw error
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return try {
            upstream.read(buffer, offset, length).also { n ->
                if (n > 0) {
                    octetsRecus += n
                    // Only positive counts are recorded, so an end-of-input result or zero adds
                    // nothing.
                    CompteurOctets.noter(n, SystemClock.elapsedRealtime())
                }
            }
        } catch (error: IOException) {
            failed = true
            throw error
        }
    }

    override fun getUri(): Uri? = upstream.uri

    override fun close() {
        // retirer yields null when no permit is held, so a second close, or a close before open,
        // does nothing.
        val acquired = permit.retirer() ?: return
        val reason = when {
            failed -> "erreur"
            // An interrupted thread is reported as a cancellation rather than a normal end of
            // transfer.
            Thread.currentThread().isInterrupted -> "lecteur (annulation)"
            else -> "lecteur (fin du transfert)"
        }
        var closeFailure: Throwable? = null
        try {
            upstream.close()
        } catch (error: Throwable) {
            closeFailure = error
        } finally {
            // Running in finally returns the permit even if upstream.close throws. A failed
            // transfer delays the release by 2,000 ms.
            ProviderNetworkGate.releaseMediaPermit(acquired, if (failed) 2_000L else 0L)
            if (DerniereFermetureFlux.aNoter(etabli)) {
                // A failure of this callback is logged and never stops the rest of the cleanup.
                runCatching { surFermetureEtablie?.invoke() }.onFailure {
                    Erreurs.noter("playback", "noter la fermeture d'une connexion", it)
                }
            }
            etabli = false
            suivi?.ferme(octetsRecus, reason)
        }
        // The upstream close error is rethrown only after all the bookkeeping has run.
        if (closeFailure != null) throw closeFailure
    }

    /**
     * Always empty, whatever headers the upstream received.
     */
    override fun getResponseHeaders(): Map<String, List<String>> = Collections.emptyMap()

    // Code HTTP de la source sous-jacente, ignoré s'il n'est pas positif.
    private fun codeReponse(): Int? {
        // The positive code from an HttpDataSource upstream comes first. Otherwise the code
        // falls back to the code kept by a TolerantHttpDataSource, and is null for any other
        // upstream.
        return (upstream as? HttpDataSource)?.responseCode?.takeIf { it > 0 }
            ?: (upstream as? TolerantHttpDataSource)?.codeReponse
    }
}
