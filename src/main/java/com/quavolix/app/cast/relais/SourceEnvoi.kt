/*
 * Wraps an upstream DataSource used for casting. Each open first takes a ProviderNetworkGate
 * permit, which is held until close, and HTTP refusals met while opening are reported back to the
 * gate. Reads pass straight through. Factory wraps every source the upstream factory creates and
 * gives each one the same cancellation check.
 */
package com.quavolix.app.cast.relais

import android.net.Uri
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import com.quavolix.app.playback.PlaybackFailure
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.RetryAfter
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSource.Factory as DataSourceFactory
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * La source Cast montante. Le permis de ProviderNetworkGate vit de l'open au close :
 * il borne la connexion, pas les octets en vol. Un refus 429 ou un fournisseur saturé
 * est signalé à la porte.
 *
 * close() est idempotent : seul le premier appel qui trouve le permis ferme l'amont.
 */
class SourceEnvoi private constructor(
    private val amont: DataSource,
    private val annule: () -> Boolean,
) : DataSource {

    /**
     * Holds the permit between open and close; close swaps it to null, so the permit is released
     * at most once however many times close runs.
     */
    private val permis = AtomicReference<ProviderNetworkGate.MediaPermit?>(null)

    override fun addTransferListener(transferListener: TransferListener) =
        amont.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        // Acquisition receives the cancel check. The permit is stored before the upstream open so
        // that close can release it on failure.
        val permit = ProviderNetworkGate.acquireEnvoiPermit(annule)
        permis.set(permit)
        try {
            return amont.open(dataSpec)
        } catch (e: IOException) {
            val status = PlaybackFailure.httpStatus(e)
            when {
                status == 429 -> {
                    val entetes = (e as? InvalidResponseCodeException)?.headerFields ?: emptyMap()
                    // Header names are matched case-insensitively and only the first value is
                    // used. When the exception carries no headers or lacks this one, null goes to
                    // RetryAfter.millis.
                    val retryAfter = entetes.entries
                        .firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
                        ?.value?.firstOrNull()
                    ProviderNetworkGate.reportRateLimit(RetryAfter.millis(retryAfter))
                }
                // These statuses count as a busy provider; any other failure is only rethrown
                // after the permit is released.
                status == 456 || status == 458 || status == 503 || status == 509 ->
                    ProviderNetworkGate.reportProviderBusy()
            }
            close() // libère le permis (un open échoué ne doit pas le garder acquis)
            throw e
        }
    }

    // La lecture passe telle quelle : seul l'accès à la connexion est borné.
    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int =
        amont.read(buffer, offset, readLength)

    override fun getUri(): Uri? = amont.getUri()

    /**
     * Always returns an empty map, whatever the upstream received.
     */
    override fun getResponseHeaders(): Map<String, List<String>> = emptyMap()

    override fun close() {
        // A second close, or a close without an open, finds null and does nothing. The finally
        // block releases the permit even when closing upstream throws.
        val p = permis.getAndSet(null) ?: return
        try {
            amont.close()
        } finally {
            ProviderNetworkGate.releaseMediaPermit(p)
        }
    }

    class Factory(
        private val amont: DataSourceFactory,
        private val annule: () -> Boolean,
    ) : DataSourceFactory {
        override fun createDataSource(): DataSource =
            SourceEnvoi(amont.createDataSource(), annule)
    }
}
