/*
 * Streams a response body to a file in 64 KiB blocks, reporting progress and checking for
 * cancellation between blocks. tempFile names the destination and prunes stale ones. copy fills it
 * and, on success, records its size and duration with SpeedHistory. Interrupted and describe
 * render failures as French text for display, with megabytes formatting byte counts.
 */
package com.quavolix.app.net

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

/**
 * Réception d'une liste vers un fichier temporaire, par blocs (aucun buffer géant), avec
 * progression et annulation. La durée et le volume de chaque réception alimentent [SpeedHistory].
 */
object ListDownload {

    private const val BUFFER = 64 * 1024
    private const val PREFIX = "quavolix-list-"
    private const val REPORT_STEP = 1024 * 1024L

    /**
     * Copie [input] vers [destination] ; rappelle [onProgress] tous les Mio reçus, puis à la fin.
     * [shouldCancel] est consulté avant chaque bloc. Toute autre panne devient une [Interrupted]
     * au lieu de l'exception nue.
     * @return les octets reçus.
     */
    fun copy(
        input: InputStream,
        destination: File,
        shouldCancel: () -> Boolean,
        onProgress: (Long) -> Unit = {}
    ): Long {
        val startNanos = System.nanoTime()
        var receivedBytes = 0L
        var nextReport = REPORT_STEP
        try {
            // use closes the file before either catch runs. On cancellation or failure, the partly
            // written destination is left on disk.
            FileOutputStream(destination).let { BufferedOutputStream(it, BUFFER) }.use { output ->
                val buffer = ByteArray(BUFFER)
                while (true) {
                    // Checked before each read, so a cancel takes effect only after the current
                    // blocking read returns.
                    if (shouldCancel()) throw InterruptedException("Liste annulée")
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    receivedBytes += read
                    // The next threshold counts from the actual total, not from a fixed 1 MiB
                    // grid. After 1,050,000 bytes, the next report waits for 2,098,576.
                    if (receivedBytes >= nextReport) {
                        nextReport = receivedBytes + REPORT_STEP
                        onProgress(receivedBytes)
                    }
                }
            }
        } catch (cancelled: InterruptedException) {
            // This clause must stay before the Exception one, because InterruptedException is an
            // Exception and would otherwise be wrapped as a lost connection. Errors such as
            // OutOfMemoryError pass through both clauses unwrapped.
            throw cancelled
        } catch (connectionLost: Exception) {
            // Wraps the failure with the bytes written so far. This gives a message such as
            // "connexion coupée après 1,5 Mo reçus (SocketTimeoutException : …)".
            throw Interrupted(receivedBytes, connectionLost)
        }
        // Always sends the final total, even if the last threshold report already carried the same
        // number.
        onProgress(receivedBytes)
        // La mesure ne doit jamais casser une réception.
        runCatching {
            // Only successful copies are measured, and the elapsed nanoseconds are converted to
            // milliseconds.
            SpeedHistory.recordDownload(receivedBytes, (System.nanoTime() - startNanos) / 1_000_000L)
        }
        return receivedBytes
    }

    /**
     * Locale.FRANCE gives a decimal comma, so 1,572,864 bytes becomes "1,5 Mo".
     */
    fun megabytes(bytes: Long): String = "%.1f Mo".format(Locale.FRANCE, bytes / 1_048_576.0)

    /** Réception coupée en cours de route — message destiné à l'affichage. */
    class Interrupted(val bytes: Long, cause: Throwable) : IOException(
        "connexion coupée après ${megabytes(bytes)} reçus " +
            "(${cause.javaClass.simpleName}${cause.message?.let { " : $it" }.orEmpty()})",
        cause
    )

    /**
     * Ouvre un fichier temporaire neuf dans [dir], en supprimant au passage les anciens fichiers
     * temporaires de plus d'une heure.
     */
    fun tempFile(dir: File, name: String): File {
        // listFiles returns null when dir is not a readable directory, which skips pruning. Any
        // file with the prefix that is older than one hour (3,600,000 ms) is deleted, whatever its
        // name.
        dir.listFiles()
            ?.filter { file ->
                file.name.startsWith(PREFIX) && System.currentTimeMillis() - file.lastModified() > 60 * 60 * 1000L
            }
            ?.forEach { file ->
                runCatching { file.delete() }
            }
        // Only a File path is built here; nothing is created on disk. The nanoTime suffix keeps
        // repeated names distinct, giving paths like quavolix-list-<name>-<nanos>.json.
        return File(dir, "$PREFIX$name-${System.nanoTime()}.json")
    }

    /**
     * Traduit une erreur technique en message lisible pour l'usager.
     */
    fun describe(error: Throwable): String = when (error) {
        is Interrupted -> error.message ?: "connexion coupée"
        is SocketTimeoutException -> "délai dépassé (serveur sans réponse)"
        is UnknownHostException -> "serveur introuvable (réseau ?)"
        is ConnectException -> "connexion au serveur impossible"
        is OutOfMemoryError -> "mémoire de la TV insuffisante"
        else -> listOfNotNull(error.javaClass.simpleName, error.message)
            .joinToString(" : ")
    }
}
