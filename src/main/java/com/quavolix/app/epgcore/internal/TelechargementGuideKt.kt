/*
 * Gets the programme guide for EpgImporter in four ways: it streams a remote guide into a caller's
 * block, fetches public files through the resumable downloader, copies a provider file to disk, or
 * reads a local file. Provider-host paths take a maintenance permit from ProviderNetworkGate,
 * attach the connection to it and release it in finally. Public paths instead require the app to
 * be in the foreground. Every path shares importer state: activeConnection is set only while a
 * connection is live, receivedBytes grows as data arrives, and progress is reported with a forced
 * update before reading starts.
 */
package com.quavolix.app.epgcore.internal

import android.os.SystemClock
import com.quavolix.app.download.ResumableDownload
import com.quavolix.app.i18n.Tr
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.net.ListDownload
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.RetryAfter
import com.quavolix.app.provider.ProviderSessionModule
import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.Locale

/**
 * Hashes the UTF-8 bytes of the URL with SHA-1, writes each byte as two lowercase hex digits and
 * keeps the first 16 characters, which is the first 8 bytes of the digest.
 */
internal fun EpgImporter.downloadKey(url:String):String=MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString(""){ "%02x".format(it) }.take(16)

/**
 * Divides by 1,048,576 and keeps one decimal, with Locale.US forcing a dot as separator, so
 * 3,145,728 bytes gives "3.0".
 */
internal fun megabytes(importer: EpgImporter, bytes: Long): String = "%.1f".format(Locale.US, bytes / 1_048_576.0)

/** Ouvre le guide distant et passe au bloc le flux décodé, compté au fil de la lecture. */
internal fun <T> EpgImporter.withReader(
    url: String,
    credentialHost: Boolean,
    block: (InputStream) -> T,
): T {
    // Provider hosts need the gate's network authorization, while other hosts need the app in the
    // foreground; either way cancellation is checked against the flag that matches the host kind.
    if (credentialHost && !ProviderNetworkGate.isNetworkAllowed()) throw InterruptedException("Network not authorized")
    if (!credentialHost && !ProviderSessionModule.snapshot().foreground) throw InterruptedException("App in background")
    if (if (credentialHost) providerCancelled() else baseCancelled()) throw InterruptedException("EPG cancelled")
    // Le permis fournisseur est gardé jusqu'à la fin de la lecture du flux.
    val apiPermit = if (credentialHost) ProviderNetworkGate.acquireMaintenancePermit("guide_fournisseur")
        ?: throw InterruptedException("EPG gate unavailable") else null
    var connection: HttpURLConnection? = null
    try {
        // Cancellation is checked again after the permit is taken, so a cancel that arrives
        // meanwhile stops before any connection opens.
        if (if (credentialHost) providerCancelled() else baseCancelled()) throw InterruptedException("EPG cancelled")
        connection = QuavoLixHttp.open(url, QuavoLixHttp.epg(url))
        // If the gate refuses the connection, the call aborts and the finally block still
        // disconnects and releases the permit.
        if (credentialHost && apiPermit != null && !ProviderNetworkGate.attachConnection(apiPermit, connection)) {
            throw InterruptedException("EPG gate unavailable")
        }
        activeConnection = connection
        val code = connection.responseCode
        // A 429 is reported to the gate with Retry-After in milliseconds before the status check
        // below throws, so the rate limit is recorded even though the call fails.
        if (credentialHost && code == 429) {
            ProviderNetworkGate.reportRateLimit(
                RetryAfter.millis(connection.getHeaderField("Retry-After"))
            )
        }
        if (code !in 200..299) error("EPG HTTP $code")
        // The body is handed to FluxGuide.ouvrir with gzip decoding on when Content-Encoding is
        // gzip in any case or the URL ends in ".gz".
        val counted = object : FilterInputStream(
            FluxGuide.ouvrir(
                BufferedInputStream(connection.inputStream),
                connection.contentEncoding.equals("gzip", true) || url.lowercase().endsWith(".gz"),
            )
        ) {
            // Every read checks base cancellation, adds only positive counts to receivedBytes and
            // reports progress, so a cancel stops the stream at the next read inside the block.
            private fun count(bytes: Int): Int {
                if (baseCancelled()) throw InterruptedException("EPG cancelled")
                if (bytes > 0) receivedBytes += bytes
                progress(Tr.t("Lecture du guide"))
                return bytes
            }
            // End of stream (-1) is counted as 0 so receivedBytes is never reduced.
            override fun read(): Int = super.read().also { count(if (it < 0) 0 else 1) }
            override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
                count(super.read(buffer, offset, length))
        }
        progress(Tr.t("Connexion au guide"), true)
        // use closes the counting stream once the block returns or throws, before finally
        // disconnects.
        return counted.use(block)
    } finally {
        activeConnection = null
        QuavoLixHttp.disconnectQuietly(connection)
        if (credentialHost && apiPermit != null) ProviderNetworkGate.releaseApiPermit(apiPermit, connection)
    }
}

/** Les fichiers publics passent par le service de reprise, l'application étant au premier plan. */
internal fun EpgImporter.fetchPublicFile(outputName: String, urlText: String, interactive: Boolean = false): Fetched? {
    // With no downloader, the problem is reported and null is returned instead of throwing.
    val currentDownloader = downloader ?: run {
        error("module de téléchargement absent")
        return null
    }
    if (!ProviderSessionModule.snapshot().foreground) throw InterruptedException("App in background")
    if (baseCancelled()) throw InterruptedException("EPG cancelled")
    val started = SystemClock.elapsedRealtime()
    // Status text is throttled to at most one update per second, measured from the last update
    // shown.
    var lastStateAtMs = 0L
    val result = currentDownloader.fetch(
        key = outputName,
        url = urlText,
        shouldStop = ::baseCancelled,
        onProgress = { progress ->
            val now = SystemClock.elapsedRealtime()
            if (now - lastStateAtMs >= 1_000L) {
                lastStateAtMs = now
                // With 5,242,880 of 10,485,760 bytes this gives " 50 %"; when the total is unknown
                // (≤ 0), both the percentage and the total are left out.
                val percent = if (progress.total > 0) " ${progress.bytes * 100L / progress.total} %" else ""
                val total = if (progress.total > 0) " / ${megabytes(this, progress.total)}" else ""
                statusSink?.invoke(
                    "${Tr.t("Téléchargement")}$percent · ${megabytes(this, progress.bytes)}$total Mo" +
                        if (progress.resumedFrom > 0) " · ${Tr.t("repris")}" else ""
                )
            }
        },
        allowImportedConditional = interactive,
    )
    // The duration is in whole seconds, and the state is REPRIS when the download resumed a
    // partial file.
    val bilan = TelechargementBilan(
        etat = if (result.resumed) TelechargementBilan.Etat.REPRIS else TelechargementBilan.Etat.TELECHARGE,
        secondes = (SystemClock.elapsedRealtime() - started) / 1000L,
        octets = result.bytes,
        essais = result.attempts,
    )
    return when (result.status) {
        ResumableDownload.Status.DONE -> Fetched(result.file, false, bilan)
        // An unchanged file is returned with true and a bare INCHANGE record, with no timing or
        // byte count.
        ResumableDownload.Status.UNCHANGED ->
            Fetched(result.file, true, TelechargementBilan(TelechargementBilan.Etat.INCHANGE))
        // Cancellation becomes an InterruptedException, as on the other paths.
        ResumableDownload.Status.CANCELLED -> throw InterruptedException("EPG cancelled")
        ResumableDownload.Status.FAILED -> {
            error("téléchargement impossible : ${result.detail}")
            null
        }
    }
}

/**
 * Copies the provider's file into output and returns the number of bytes copied, holding the gate
 * permit for the whole transfer.
 */
internal fun EpgImporter.downloadProviderFile(urlText: String, output: File): Long {
    val startedAt = SystemClock.elapsedRealtime()
    var announcedAtSecond = -1L
    // Note la phase avec le temps écoulé ; en mode état, au plus une fois par seconde.
    fun phase(description:String,stateOnly:Boolean){
        val seconds=(SystemClock.elapsedRealtime()-startedAt)/1000L
        // State calls at 2.3 s and 2.8 s both compute second 2, so the second is dropped;
        // non-state calls always go through and also set the second they were announced in.
        if(stateOnly&&seconds==announcedAtSecond) return
        announcedAtSecond=seconds
        noterPhase("$description (${seconds} s)",!stateOnly)
    }
    phase("attente de la connexion au fournisseur",false)
    // L'autorisation du fournisseur se prend ici et couvre tout le flux.
    if (!ProviderNetworkGate.isNetworkAllowed()) throw InterruptedException("Network not authorized")
    if (providerCancelled()) throw InterruptedException("EPG cancelled")
    val apiPermit = ProviderNetworkGate.acquireMaintenancePermit("guide_fournisseur")
        ?: throw InterruptedException("EPG gate unavailable")
    // Horodatage du dernier octet reçu, remis à jour à chaque morceau du flux.
    dernierOctetMs = SystemClock.elapsedRealtime()
    var connection: HttpURLConnection? = null
    try {
        if (providerCancelled()) throw InterruptedException("EPG cancelled")
        phase("connexion au serveur du fournisseur",false)
        connection = QuavoLixHttp.open(urlText, QuavoLixHttp.epg(urlText))
        if (!ProviderNetworkGate.attachConnection(apiPermit, connection)) throw InterruptedException("EPG gate unavailable")
        activeConnection = connection
        val code = connection.responseCode
        phase("réponse HTTP $code reçue",false)
        if (code == 429) ProviderNetworkGate.reportRateLimit(
            RetryAfter.millis(connection.getHeaderField("Retry-After"))
        )
        if (code !in 200..299) error("EPG HTTP $code")
        // Codage, ETag et Last-Modified de la réponse, gardés avec la copie.
        infosCopie = InfosCopie(
            connection.contentEncoding,
            connection.getHeaderField("ETag"),
            connection.getHeaderField("Last-Modified"),
        )
        phase("connexions ouvertes au fournisseur : ${ProviderNetworkGate.connexionsOuvertes()}",false)
        progress(Tr.t("Connexion au guide"), true)
        // The advertised length is used only when the response has no Content-Encoding; otherwise
        // -1 is passed to the completeness check.
        val advertisedLength = if (connection.contentEncoding.isNullOrBlank()) connection.contentLengthLong else -1L
        val bytes = connection.inputStream.use {
            ListDownload.copy(it, output, shouldCancel = ::providerCancelled, onProgress = { received ->
                dernierOctetMs = SystemClock.elapsedRealtime()
                receivedBytes = received
                phase("téléchargement : ${received / 1_024L} Ko reçus",true)
                progress(Tr.t("Téléchargement"))
            })
        }.also { phase("téléchargement terminé : ${it / 1_024L} Ko",false) }
        // A copy that FinGuide judges incomplete is raised as ListDownload.Interrupted carrying
        // the byte count and an EOFException.
        if (!FinGuide.fichierComplet(output, advertisedLength)) {
            throw ListDownload.Interrupted(bytes, EOFException())
        }
        return bytes
    } catch (error: IOException) {
        // La fiche a préempté la connexion au fournisseur.
        if (ProviderNetworkGate.wasPreempted(apiPermit)) throw InterruptedException("EPG cut by fiche")
        // Arrêt décidé pour silence du fournisseur : l'erreur est marquée comme telle.
        if (raisonArret == ReglesGuideDemarrage.Raison.SILENCE.texte) throw SilenceFournisseur(error)
        throw error
    } finally {
        // Clearing the last-byte timestamp to 0 marks that no provider transfer is running.
        dernierOctetMs = 0
        activeConnection = null
        QuavoLixHttp.disconnectQuietly(connection)
        ProviderNetworkGate.releaseApiPermit(apiPermit, connection)
    }
}

/** Lit un fichier local du guide en comptant les octets lus. */
internal fun <T> EpgImporter.withLocalFile(file: File, block: (InputStream) -> T): T {
    if (baseCancelled()) throw InterruptedException("EPG cancelled")
    // Counts and cancels exactly as the remote reader does, reading through a 64 KiB buffer and
    // letting FluxGuide.ouvrir work out the format with no gzip hint.
    val counted = object : java.io.FilterInputStream(
        FluxGuide.ouvrir(file.inputStream().buffered(65_536))
    ) {
        private fun count(bytes: Int): Int {
            if (baseCancelled()) throw InterruptedException("EPG cancelled")
            if (bytes > 0) receivedBytes += bytes
            progress(Tr.t("Lecture du guide"))
            return bytes
        }
        override fun read(): Int = super.read().also { count(if (it < 0) 0 else 1) }
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            count(super.read(buffer, offset, length))
    }
    // The forced progress update happens before the block runs, so a file that reads as empty
    // still shows the reading phase.
    progress(Tr.t("Lecture du guide"), true)
    return counted.use(block)
}
