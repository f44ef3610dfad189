/*
 * Downloads one guide file per key into a directory over HTTP, resuming a partial ".part" file
 * with Range/If-Range, and renames it to "<key>.gz" once complete. The validator (ETag, else
 * Last-Modified) and byte counters live in a DownloadStore that fetch reads at the start of every
 * attempt and rewrites as bytes arrive. Transient failures (5xx, 429, timeouts, IO errors, short
 * bodies) back off and retry, while cancellation is polled throughout. The other public methods
 * delete files or store entries, or compare the stored validator with the one recorded at import.
 */
package com.quavolix.app.download

import com.quavolix.app.arriereplan.ArrierePlan
import com.quavolix.app.arriereplan.RegleRythme
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.net.QuavoLixHttp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException

/** Télécharge un fichier avec reprise, puis le renomme en fichier final. */
class ResumableDownload(
    private val dir: File,
    private val store: DownloadStore
) {

    companion object {
        private val CONTENT_RANGE = Regex(
            "bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)", RegexOption.IGNORE_CASE
        )
        private val CONTENT_RANGE_UNSATISFIED = Regex(
            "bytes\\s+\\*/(\\d+)", RegexOption.IGNORE_CASE
        )

        /**
         * Décode `Content-Range: bytes a-b/total` : octets de la réponse et
         * taille totale quand elle est connue (`*` donne -1).
         */
        fun parseContentRange(value: String?): Triple<Long, Long, Long>? {
            val text = value?.trim() ?: return null
            val match = CONTENT_RANGE.matchEntire(text)
            return if (match == null) null else Triple(
                match.groupValues[1].toLong(),
                match.groupValues[2].toLong(),
                match.groupValues[3].toLongOrNull() ?: -1L
            )
        }

        /** Taille totale d'une réponse 416, en `Content-Range: bytes * /total`. */
        fun totalFromContentRange(value: String?): Long {
            val text = value?.trim().orEmpty()
            val match = CONTENT_RANGE_UNSATISFIED.matchEntire(text)
            return match?.groupValues?.get(1)?.toLong() ?: -1L
        }
    }

    /**
     * attempts counts the attempts that reached the network, and file is non-null only for DONE,
     * or for UNCHANGED when the final file exists.
     */
    data class Result(
        val status: Status,
        val file: File?,
        val bytes: Long,
        val detail: String,
        val resumed: Boolean,
        val attempts: Int
    )

    enum class Status { DONE, UNCHANGED, CANCELLED, FAILED }

    /**
     * total is -1 when the server gave no length, and resumedFrom is 0 when the body is written
     * from the start.
     */
    data class Progress(
        val bytes: Long,
        val total: Long,
        val resumedFrom: Long,
        val attempt: Int
    )

    fun fetch(
        key: String,
        url: String,
        shouldStop: () -> Boolean,
        onProgress: (Progress) -> Unit = {},
        idleTimeoutMs: Int = 25_000,
        maxAttempts: Int = 5,
        initialBackoffMs: Long = 1_000,
        allowImportedConditional: Boolean = false,
        enArrierePlan: Boolean = false
    ): Result {
        dir.mkdirs()
        val finalFile = finalFile(key)
        val tempFile = partFile(key)
        var resumedAtLeastOnce = false
        var lastDetail = "aucune tentative"
        // With maxAttempts at 0 or below, the loop never runs and the final return reports FAILED,
        // "aucune tentative", 0 attempts.
        attempts@ for (attempt in 1..maxAttempts) {
            if (shouldStop()) {
                // attempt - 1 because the cancelled attempt never contacted the server.
                return Result(Status.CANCELLED, null, partSize(tempFile), "annule", resumedAtLeastOnce, attempt - 1)
            }
            val state = store.get(key)
            // The ETag wins over Last-Modified, and the same value feeds both If-Range and the
            // import comparison.
            val validator = state.etag ?: state.lastModified
            var resumeFrom = if (tempFile.exists()) tempFile.length() else 0L
            if (resumeFrom > 0 && validator == null) {
                // Sans validateur, un fichier partiel ne peut pas être repris.
                tempFile.delete()
                resumeFrom = 0L
            }
            // A conditional request is sent only for a fresh download with a known validator, and
            // only when a non-empty final file exists or the caller accepts an import whose
            // recorded validator still matches.
            val hasFinal = finalFile.exists() && finalFile.length() > 0
            val imported = resumeFrom == 0L && validator != null &&
                (hasFinal || (allowImportedConditional && state.importedEtag == validator))
            val headers = hashMapOf<String, String>()
            if (resumeFrom > 0) {
                headers["Range"] = "bytes=$resumeFrom-"
                // The non-null assertion holds because a positive resumeFrom with no validator was
                // reset to 0 just above.
                headers["If-Range"] = validator!!
            } else if (imported) {
                if (state.etag != null) headers["If-None-Match"] = state.etag!! else headers["If-Modified-Since"] = state.lastModified!!
            }
            // Identity encoding keeps byte counts equal to the bytes on disk, so Range offsets
            // line up with the part file. The read timeout makes a stalled stream raise
            // SocketTimeoutException.
            val connection = QuavoLixHttp.open(url, QuavoLixHttp.EPG.copy(connectTimeoutMs = 15_000, readTimeoutMs = idleTimeoutMs, acceptEncoding = "identity"), headers)
            try {
                val code = connection.responseCode
                // A 304 counts only when a conditional header was sent. Otherwise it falls through
                // to the FAILED branch below.
                if (code == 304 && imported) {
                    return Result(Status.UNCHANGED, if (hasFinal) finalFile else null, if (hasFinal) finalFile.length() else 0L, "inchange", resumedAtLeastOnce, attempt)
                }
                if (code == 416) {
                    val complete = totalFromContentRange(connection.getHeaderField("Content-Range"))
                    if (resumeFrom > 0 && complete == resumeFrom) return finish(key, tempFile, finalFile, state, resumeFrom, resumedAtLeastOnce, attempt)
                    // Any other 416 drops the part and counters and retries at once from zero,
                    // without backoff.
                    tempFile.delete(); store.put(key, state.copy(receivedBytes = 0))
                    lastDetail = "reprise refusee (416)"; continue@attempts
                }
                if (code in 500..599 || code == 429) {
                    lastDetail = "HTTP $code"
                    // The backoff returns false only when a stop was requested during the wait.
                    if (sleepBackoff(attempt, initialBackoffMs, shouldStop)) continue else return Result(Status.CANCELLED, null, partSize(tempFile), "annule", resumedAtLeastOnce, attempt)
                }
                if (code != 200 && code != 206) return Result(Status.FAILED, null, partSize(tempFile), "HTTP $code", resumedAtLeastOnce, attempt)

                // Append only when the server confirms the range starts exactly at the part size.
                // A 200 reply to a ranged request means the resource changed, so the body is
                // written from scratch.
                val contentRange = if (code == 206 && resumeFrom > 0) parseContentRange(connection.getHeaderField("Content-Range")) else null
                val append = contentRange?.first == resumeFrom
                var declaredTotal = -1L
                // A 206 starting at another offset cannot be appended, so that attempt is dropped
                // and the next one starts from zero.
                if (code == 206 && resumeFrom > 0 && !append) {
                    tempFile.delete(); store.put(key, state.copy(receivedBytes = 0))
                    lastDetail = "reprise incoherente"; continue@attempts
                }
                var received = if (append) resumeFrom else 0L
                if (append) {
                    resumedAtLeastOnce = true
                    declaredTotal = contentRange!!.third
                } else {
                    declaredTotal = connection.getHeaderField("Content-Length")?.trim()?.toLongOrNull() ?: -1L
                    tempFile.delete()
                    resumeFrom = 0L
                }
                // On a fresh body a missing header yields null rather than the old validator, so a
                // stale validator is never kept for bytes it does not describe.
                val nextEtag = connection.getHeaderField("ETag") ?: if (append) state.etag else null
                val nextModified = connection.getHeaderField("Last-Modified") ?: if (append) state.lastModified else null
                val nextState = state.copy(etag = nextEtag, lastModified = nextModified, receivedBytes = received)
                // Saved before writing so the store already holds the new validator if the process
                // dies mid-stream.
                store.put(key, nextState)
                // Counters are committed at most once per MiB, and the check runs only when a
                // progress event is due, every 250 ms.
                val commitStepBytes = 1L shl 20
                val progressStepMs = 250L
                FileOutputStream(tempFile, append).use { output ->
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(64 * 1024)
                        var lastCommit = received
                        var lastProgress = 0L
                        var rateStarted = System.nanoTime()
                        var rateStartBytes = received
                        var lsuDebit = 0L
                        while (true) {
                            if (shouldStop()) {
                                output.flush()
                                store.put(key, nextState.copy(receivedBytes = received))
                                return Result(Status.CANCELLED, null, received, "annule", resumedAtLeastOnce, attempt)
                            }
                            // In background mode the loop waits its turn and takes that slice's
                            // maximum rate. Otherwise the rate is 0.
                            val debit = if (enArrierePlan) {
                                // Un changement de débit maximal relance la mesure du rythme.
                                val tranche = ArrierePlan.attendreSonTour(null, shouldStop)
                                // Going back to the top of the loop hits the stop check, which
                                // saves counters and returns CANCELLED.
                                if (shouldStop()) continue
                                val debitMax = tranche?.debitMax ?: 0L
                                if (debitMax != lsuDebit) {
                                    rateStarted = System.nanoTime()
                                    rateStartBytes = received
                                }
                                debitMax
                            } else {
                                0L
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            received += read
                            // The wait is computed from the bytes and elapsed milliseconds since
                            // the rate window began, against the current rate.
                            val attente = RegleRythme.attenteDebitMs(
                                received - rateStartBytes,
                                (System.nanoTime() - rateStarted) / 1_000_000L, debit
                            )
                            if (attente > 0) {
                                Thread.sleep(attente)
                            }
                            lsuDebit = debit
                            val now = System.nanoTime()
                            if (now - lastProgress > progressStepMs * 1_000_000) {
                                onProgress(Progress(received, declaredTotal, resumeFrom, attempt))
                                if (received - lastCommit >= commitStepBytes) {
                                    output.flush()
                                    store.put(key, nextState.copy(receivedBytes = received))
                                    lastCommit = received
                                }
                                lastProgress = now
                            }
                        }
                    }
                }
                onProgress(Progress(received, declaredTotal, resumeFrom, attempt))
                // An unknown or non-positive length accepts whatever arrived. Example: declared
                // 10000, received 6000, so the store keeps 6000 and the next attempt asks for
                // "bytes=6000-".
                return if (declaredTotal <= 0 || received == declaredTotal) finish(key, tempFile, finalFile, nextState, received, resumedAtLeastOnce, attempt) else {
                    // Flux terminé avant la taille annoncée : le compteur enregistré sert à la prochaine reprise.
                    store.put(key, nextState.copy(receivedBytes = received))
                    lastDetail = "connexion coupee apres $received sur $declaredTotal octets"
                    if (sleepBackoff(attempt, initialBackoffMs, shouldStop)) continue else return Result(Status.CANCELLED, null, received, "annule", resumedAtLeastOnce, attempt)
                }
            } catch (_: SocketTimeoutException) {
                // The actual part length is recorded, since the local counter is out of scope here
                // and may exceed what was flushed.
                persistPart(key, tempFile, store)
                lastDetail = "plus de donnees depuis ${idleTimeoutMs / 1_000} s"
                if (sleepBackoff(attempt, initialBackoffMs, shouldStop)) continue else return Result(Status.CANCELLED, null, partSize(tempFile), "annule", resumedAtLeastOnce, attempt)
            } catch (e: IOException) {
                persistPart(key, tempFile, store)
                lastDetail = "${e.javaClass.simpleName}${e.message?.let { " : $it" }.orEmpty()}"
                if (sleepBackoff(attempt, initialBackoffMs, shouldStop)) continue else return Result(Status.CANCELLED, null, partSize(tempFile), "annule", resumedAtLeastOnce, attempt)
            } finally { QuavoLixHttp.disconnectQuietly(connection) }
        }
        // Reached only when every attempt ended in a retry. The message is the last failure
        // recorded.
        return Result(Status.FAILED, null, partSize(tempFile), lastDetail, resumedAtLeastOnce, maxAttempts.coerceAtLeast(0))
    }

    fun finalFile(key: String): File = File(dir, "$key.gz")

    /** Efface les fichiers des guides dont la clé n'est pas dans [keep]. */
    fun garderSeulement(keep: Set<String>) {
        // The key is the name up to the first dot, so "abc.part" and "abc.gz" both belong to key
        // "abc".
        dir.listFiles()?.forEach { file ->
            if ((file.name.endsWith(".gz") || file.name.endsWith(".part")) &&
                file.name.substringBefore('.') !in keep
            ) {
                runCatching { file.delete() }.onFailure { Erreurs.noter("download", "effacer le fichier d'un guide qui n'est plus lu", it) }
            }
        }
    }

    /**
     * Clearing the store removes the validator too, so the next fetch sends no conditional or
     * range header.
     */
    fun invalidate(key: String) {
        runCatching { finalFile(key).delete() }.onFailure { Erreurs.noter("download", "supprimer le fichier terminé", it) }
        runCatching { partFile(key).delete() }.onFailure { Erreurs.noter("download", "supprimer le fichier partiel", it) }
        store.clear(key)
    }

    /**
     * Keeping the state means a later fetch can still get 304 if allowImportedConditional is set
     * and the imported validator matches.
     */
    fun liberer(key: String) {
        // Seul le fichier est effacé ; l'état enregistré dans le store est conservé.
        runCatching { finalFile(key).delete() }.onFailure { Erreurs.noter("download", "effacer le fichier lu", it) }
    }

    /**
     * Records the current validator as imported. isAlreadyImported and fetch's conditional path
     * compare against it.
     */
    fun markImported(key: String) {
        val state = store.get(key)
        store.put(key, state.copy(importedEtag = state.etag ?: state.lastModified))
    }

    /**
     * With trustFileMissing true, a matching validator suffices even if the final file is gone or
     * empty.
     */
    fun isAlreadyImported(key: String, trustFileMissing: Boolean = false): Boolean {
        val state = store.get(key)
        val validator = state.etag ?: state.lastModified ?: return false
        return state.importedEtag == validator && (trustFileMissing || finalFile(key).let { it.exists() && it.length() > 0 })
    }

    /**
     * The old final file is deleted before the rename so renameTo has no target to collide with.
     * On success, receivedBytes resets to 0 and totalBytes holds the final size.
     */
    private fun finish(
        key: String, temp: File, final: File, state: DownloadState, bytes: Long, resumed: Boolean, attempts: Int
    ): Result {
        if (final.exists() && !final.delete()) return Result(Status.FAILED, null, bytes, "ancien fichier non remplace", resumed, attempts)
        if (!temp.renameTo(final)) return Result(Status.FAILED, null, bytes, "fichier non finalise", resumed, attempts)
        store.put(key, state.copy(receivedBytes = 0, totalBytes = bytes))
        return Result(Status.DONE, final, bytes, "termine", resumed, attempts)
    }
    private fun partFile(key: String) = File(dir, "$key.part")
    private fun partSize(file: File) = if (file.exists()) file.length() else 0L

    private fun persistPart(key: String, file: File, store: DownloadStore) {
        store.put(key, store.get(key).copy(receivedBytes = partSize(file)))
    }

    /**
     * The delay doubles from initialMs up to a shift of 4 and is capped at 8000 ms. With 1000 it
     * gives 1000, 2000, 4000, 8000, 8000. The wait is polled in 50 ms steps so a stop request ends
     * it within about 50 ms.
     */
    private fun sleepBackoff(attempt: Int, initialMs: Long, shouldStop: () -> Boolean): Boolean {
        var remaining = (initialMs shl Math.min(8_000, (attempt - 1).coerceAtMost(4))).coerceAtMost(8_000)
        while (remaining > 0) {
            if (shouldStop()) return false
            val step = remaining.coerceAtMost(50L)
            Thread.sleep(step)
            remaining -= step
        }
        return !shouldStop()
    }

}
