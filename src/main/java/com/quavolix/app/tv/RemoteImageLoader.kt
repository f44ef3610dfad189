/*
 * Loads remote poster images into ImageViews on a small worker pool, checking a shared in-memory
 * LRU cache, then a hashed on-disk cache, then the network. load() builds an ordered list of
 * candidate URLs and stamps the view's tag; the background task tries each candidate in turn and
 * posts the first decoded bitmap back, but only if the tag still matches. Downloads from the
 * provider host go one at a time through a process-wide semaphore and ProviderNetworkGate. While
 * playback is running they are deferred, and the watch listener resubmits them when playback
 * stops. release() must be called to stop the workers, drop connections and unregister the
 * listener.
 */
package com.quavolix.app.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.LruCache
import android.view.ViewGroup
import android.widget.ImageView
import com.quavolix.app.maintenance.DeviceClass
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.provider.ProviderSessionModule
import com.quavolix.app.settings.SettingsStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Every constructor option is fixed for the loader's lifetime; threads is clamped to 1..3, so
 * asking for 8 gives a 3-thread pool.
 */
class RemoteImageLoader constructor(
    providerServer: String? = null,
    private val skipProviderHost: Boolean = false,
    threads: Int = 3,
    private val followRedirects: Boolean = true,
    private val retainCache: Boolean = false,
    private val maxDecodePx: Int = 0,
    private val recadrageExact: Boolean = false
) {

    /**
     * Blank or whitespace-only server strings become null, which turns off all provider-host
     * special handling below.
     */
    private val providerServerBase: String? = providerServer?.trim()?.takeIf { it.isNotBlank() }
    private val providerHost: String? = providerServerBase?.let { ExternalImageHttp.host(it) }
    /**
     * Core and maximum sizes are equal, so the pool never grows past its clamped size. New tasks
     * land in LatestFirstQueue, which always accepts them, so the executor never rejects work
     * while it is running.
     */
    private val worker: ExecutorService = ThreadPoolExecutor(
        threads.coerceIn(1, 3), threads.coerceIn(1, 3), 30L, TimeUnit.SECONDS, LatestFirstQueue(MAX_PENDING))
    @Volatile private var released = false
    /**
     * Both caches live in the companion object, so every loader of the same kind shares one memory
     * budget.
     */
    private val cache: LruCache<String, Bitmap> =
        if (retainCache) searchCache else sharedCache
    @Volatile private var appContext: Context? = null
    @Volatile private var lightModeCached: Boolean? = null
    private val activeConnections = Collections.newSetFromMap(ConcurrentHashMap<HttpURLConnection, Boolean>())
    /**
     * Tasks deferred because of playback, newest first; guarded by synchronizing on the deque
     * itself.
     */
    private val enAttenteDeLecture = ArrayDeque<Runnable>()
    private val ecouteurLecture = ProviderSessionModule.WatchListener { enLecture, _ ->
        if (!enLecture) relancerApresLecture()
    }

    init { ProviderSessionModule.addWatchListener(ecouteurLecture) }

    /**
     * Setting the tag first makes any earlier task still running for this recycled view see a
     * mismatch and stop. Clearing the drawable keeps the old image from showing meanwhile.
     */
    fun load(url: String?, view: ImageView, onShown: (() -> Unit)? = null) {
        val key = url?.trim().orEmpty()
        view.tag = key
        view.setImageDrawable(null)
        val candidateKeys = ImageSet.split(key)
            .map { ImageSet.normalizeUrl(it, providerServerBase) }
        if (candidateKeys.isEmpty()) {
            (view as? ImageEchec)?.imageIndisponible()
            return
        }
        if (released) return
        val appContext = view.context.applicationContext
        val lowEnd = lightMode(appContext)
        val rawPx = targetSizePx(view)
        // Light mode decodes at three quarters of the size, e.g. a 400 px target decodes at 300
        // px, while the URL is still sized from rawPx.
        val decodePx = if (lowEnd) rawPx * 3 / 4 else rawPx
        val exact = if (lowEnd) null else tailleExacte(view)
        // A candidate is dropped when its host can't be parsed, when it is on the provider host
        // and skipProviderHost is set, or when it looks like a stream. The memory key joins the
        // sized URL with either the exact frame, e.g. "...@300x450", or the decode size, e.g.
        // "...@400".
        val candidates = candidateKeys.mapNotNull { candidateKey ->
            val host = ExternalImageHttp.host(candidateKey) ?: return@mapNotNull null
            if (!skipProviderHost || providerHost == null || host != providerHost) {
                val effectiveKey = if (ImageSet.looksLikeStream(candidateKey)) null
                    else ImageSizing.tmdbSized(candidateKey, rawPx, lowEnd)
                effectiveKey?.let { sized ->
                    Candidate(
                        fetchUrl = sized,
                        memoryKey = if (exact != null) {
                            "$sized@${exact.first}x${exact.second}"
                        } else "$sized@$decodePx",
                        host = host
                    )
                }
            } else null
        }
        if (candidates.isEmpty()) {
            (view as? ImageEchec)?.imageIndisponible()
            return
        }
        // Only the first candidate is looked up synchronously; a hit is shown at once without
        // touching the worker pool.
        val cached = cache.get(candidates[0].memoryKey)
        if (cached != null) {
            if (view.tag == key) {
                view.setImageBitmap(cached)
                onShown?.invoke()
            }
            return
        }
        this.appContext = appContext
        val task = object : Runnable {
            // Candidates are tried in order, each one checking memory, then disk, then network,
            // and the first bitmap that decodes wins. The tag check at the top of each pass
            // abandons the work as soon as the view is reused for another URL.
            override fun run() {
                for (candidate in candidates) {
                    if (released || view.tag != key) return
                    var result = cache.get(candidate.memoryKey)
                    if (result == null) {
                        var bytes = loadFromDisk(appContext, candidate.fetchUrl, decodePx)
                        if (bytes == null) {
                            try {
                                bytes = downloadGated(appContext, candidate, decodePx)
                            } catch (e: DifereeParLecture) {
                                differer(this)
                                if (!released) view.post { showUnavailableIfCurrent(view, key) }
                                return
                            }
                        }
                        result = bytes?.let { ajuster(it, exact) }
                    }
                    if (result != null) {
                        val bitmap: Bitmap = result
                        if (!released) {
                            cache.put(candidate.memoryKey, bitmap)
                            // The cache put happens on the worker thread, while display is posted
                            // to the UI thread, which checks the tag again.
                            view.post { showBitmap(view, key, bitmap, onShown) }
                        }
                        return
                    }
                }
                if (!released) view.post { showUnavailableIfCurrent(view, key) }
            }
        }
        // execute throws once the pool has been shut down by release(); that failure is swallowed.
        runCatching { worker.execute(task) }
    }

    /**
     * The first result is kept for the loader's whole life; if reading settings fails, full
     * quality is used.
     */
    private fun lightMode(context: Context): Boolean {
        lightModeCached?.let { return it }
        val computed = runCatching {
            when (SettingsStore(context).imageQuality()) {
                SettingsStore.ImageQuality.LIGHT -> true
                SettingsStore.ImageQuality.HIGH -> false
                SettingsStore.ImageQuality.AUTO -> DeviceClass.isLowEnd(context)
            }
        }.getOrDefault(false)
        lightModeCached = computed
        return computed
    }

    /**
     * An exact frame is used only for center-cropped views with exact cropping enabled and no
     * fixed decode size. Layout-param sizes win over measured ones, minus padding: width 200 with
     * 8 px padding on each side gives 184.
     */
    private fun tailleExacte(view: ImageView): Pair<Int, Int>? {
        if (!recadrageExact) return null
        if (maxDecodePx > 0) return null
        if (view.scaleType != ImageView.ScaleType.CENTER_CROP) return null
        val params = view.layoutParams
        val w = (if (params == null || params.width <= 0) view.width else params.width) -
            view.paddingLeft - view.paddingRight
        val h = (if (params == null || params.height <= 0) view.height else params.height) -
            view.paddingTop - view.paddingBottom
        return if (w > 0 && h > 0) Pair(w, h) else null
    }

    /**
     * A fixed maxDecodePx overrides view measurement; if neither side can be determined, a quarter
     * of the screen width is used, e.g. 480 px on a 1920 px screen.
     */
    private fun targetSizePx(view: ImageView): Int {
        if (maxDecodePx > 0) return maxDecodePx
        val screen = view.resources.displayMetrics
        val params = view.layoutParams
        val width = sideSizePx(params?.width, view.width, screen.widthPixels)
        val height = sideSizePx(params?.height, view.height, screen.heightPixels)
        val largest = maxOf(width, height)
        return if (largest > 0) largest else screen.widthPixels / 4
    }

    /**
     * The bitmap is cropped to the region chosen by ImageSizing.recadrage and scaled with
     * filtering. The source is returned unchanged when there is no frame, when no crop applies, or
     * when creating the bitmap fails, in which case the failure is logged.
     */
    internal fun ajuster(source: Bitmap, cadre: Pair<Int, Int>?): Bitmap {
        if (cadre == null) return source
        val crop = ImageSizing.recadrage(
            source.width, source.height, cadre.first, cadre.second) ?: return source
        val matrice = Matrix().apply { setScale(crop.echelle, crop.echelle) }
        val ajustee = runCatching {
            Bitmap.createBitmap(
                source, crop.x, crop.y, crop.largeur, crop.hauteur, matrice, true)
        }.onFailure { Erreurs.noter("tv", "ramener une affiche à sa taille", it) }
            .getOrNull()
        return ajustee ?: source
    }

    /**
     * A null result means a full-size decode. Otherwise configure runs a bounds-only decode to
     * read the dimensions without allocating pixels, and the second Options picks a power-of-two
     * sample size from them.
     */
    private fun decodeOptions(maxPx: Int, configure: (BitmapFactory.Options) -> Unit): BitmapFactory.Options? {
        if (maxPx <= 0) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { configure(bounds) }
        return BitmapFactory.Options().apply {
            inSampleSize = ImageSizing.sampleSize(bounds.outWidth, bounds.outHeight, maxPx)
            if (bounds.outMimeType == "image/jpeg") {
                // RGB_565 halves memory; JPEG has no alpha to lose
                inPreferredConfig = Bitmap.Config.RGB_565
            }
        }
    }

    /**
     * Non-provider hosts download directly. Provider downloads are serialized by providerGate
     * across all loaders, and then must wait up to ATTENTE_FERMETURE_MS for playback to end and
     * obtain an image permit. Failing either step, or a failed download that the gate reports as
     * cut, raises DifereeParLecture so the caller can defer. The finally blocks release the permit
     * before the semaphore.
     */
    private fun downloadGated(
        context: Context,
        candidate: Candidate,
        maxPx: Int
    ): Bitmap? {
        val key = candidate.fetchUrl
        if (providerHost == null || candidate.host != providerHost) {
            val downloaded = loadImage(key, maxPx, null)
            if (downloaded != null) storeOnDisk(context, key, downloaded.bytes)
            return downloaded?.bitmap
        }
        try {
            providerGate.acquire()
        } catch (e: InterruptedException) {
            return null
        }
        try {
            if (released) return null
            val gate = ProviderNetworkGate
            if (!gate.attendreFinDeLecture(ATTENTE_FERMETURE_MS, { !released })) {
                throw DifereeParLecture()
            }
            val permit = gate.acquireImagePermit()
                ?: throw DifereeParLecture()
            try {
                val downloaded = loadImage(key, maxPx, permit)
                if (downloaded != null) {
                    storeOnDisk(context, key, downloaded.bytes)
                    return downloaded.bitmap
                }
                if (gate.imageCoupee(permit)) {
                    throw DifereeParLecture()
                }
                return null
            } finally {
                gate.releaseImagePermit(permit)
            }
        } finally {
            providerGate.release()
        }
    }

    /**
     * At the 64-entry limit the oldest deferred tasks are dropped from the tail before the new one
     * goes in at the head.
     */
    private fun differer(runnable: Runnable) {
        synchronized(enAttenteDeLecture) {
            while (enAttenteDeLecture.size >= MAX_EN_ATTENTE) enAttenteDeLecture.removeLast()
            enAttenteDeLecture.addFirst(runnable)
        }
    }

    /**
     * The deque is copied and cleared under the lock, and the tasks are resubmitted outside it so
     * the worker queue is never fed while holding it.
     */
    private fun relancerApresLecture() {
        val apres = synchronized(enAttenteDeLecture) {
            val liste = ArrayList(enAttenteDeLecture)
            enAttenteDeLecture.clear()
            liste
        }
        if (apres.isEmpty() || released) return
        for (tache in apres) {
            runCatching { worker.execute(tache) }
        }
        appContext?.let { contexte ->
            runCatching {
                ActivityLog(contexte).record(
                    ActivityLog.Event.LECTURE_PRIORITE,
                    "images du fournisseur : " + apres.size + " en attente pendant la lecture, redemandées")
            }
        }
    }

    /**
     * Thrown only to signal that a provider image should wait for playback to finish.
     */
    class DifereeParLecture : RuntimeException()

    /**
     * Every connection is recorded in activeConnections so release() can disconnect it, and
     * removed when done. With skipProviderHost, the last callback rejects the provider host. Any
     * exception, including one raised in the connection callback, ends in null, after which
     * downloadGated consults the gate.
     */
    private fun loadImage(url: String, maxPx: Int, permit: ProviderNetworkGate.ImagePermit?): DownloadedImage? {
        return try {
            val bytes = ExternalImageHttp.read(
                url,
                if (skipProviderHost) providerHost else null,
                followRedirects,
                { released },
                { connection: HttpURLConnection ->
                    activeConnections.add(connection)
                    if (permit != null && !ProviderNetworkGate.attachImageConnection(permit, connection)) {
                        throw DifereeParLecture()
                    }
                },
                { connection: HttpURLConnection -> activeConnections.remove(connection) },
                { stream: InputStream -> readImageBytes(stream) },
                { host: String -> !(skipProviderHost && providerHost != null && host == providerHost) }
            ) ?: return null
            val bitmap = BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size, decodeOptions(maxPx) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) })
            if (bitmap != null) DownloadedImage(bitmap, bytes) else null
        } catch (e: Exception) {
            null
        }
    }

    // Reads the whole body, giving up when released, interrupted or over MAX_IMAGE_BYTES
    private fun readImageBytes(stream: InputStream): ByteArray? {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16384)
        var total = 0
        // The loop also stops on thread interruption, which shutdownNow in release() triggers. The
        // size check comes before the write, so the buffer never grows beyond MAX_IMAGE_BYTES.
        while (!released && !Thread.currentThread().isInterrupted) {
            val read = stream.read(buffer)
            if (read < 0) return output.toByteArray()
            total += read
            if (total > MAX_IMAGE_BYTES) return null
            output.write(buffer, 0, read)
        }
        return null
    }

    class Candidate(val fetchUrl: String, val memoryKey: String, val host: String)

    data class DownloadedImage(val bitmap: Bitmap, val bytes: ByteArray)

    /**
     * A file that fails to decode is deleted under diskLock so it isn't tried again. A successful
     * read refreshes the modification time, which keeps recently used entries marked as recent for
     * pruning.
     */
    private fun loadFromDisk(context: Context, key: String, maxPx: Int): Bitmap? {
        val file = diskFile(context, key)
        if (!file.isFile || file.length() <= 0L) return null
        val bitmap = runCatching {
            BitmapFactory.decodeFile(
                file.absolutePath,
                decodeOptions(maxPx) { BitmapFactory.decodeFile(file.absolutePath, it) })
        }.getOrNull()
        if (bitmap == null) {
            synchronized(diskLock) { runCatching { file.delete() } }
            return null
        }
        runCatching { file.setLastModified(System.currentTimeMillis()) }
        return bitmap
    }

    /**
     * Bytes go to a temp file in the same directory and are then renamed into place, so a reader
     * never sees a partial image. An existing file is left as is and only touched. A failed rename
     * is tolerated if another writer already produced the file.
     */
    private fun storeOnDisk(context: Context, key: String, bytes: ByteArray) {
        if (bytes.isEmpty() || bytes.size > MAX_IMAGE_BYTES) return
        synchronized(diskLock) {
            val directory = diskCacheDir(context)
            if (!directory.exists() && !directory.mkdirs()) return
            val file = diskFile(context, key)
            if (!file.exists()) {
                val temporary = runCatching {
                    File.createTempFile("${file.name}.", ".tmp", directory)
                }.getOrNull() ?: return
                try {
                    temporary.outputStream().use {
                        it.write(bytes)
                        it.flush()
                    }
                    if (!temporary.renameTo(file)) {
                        temporary.delete()
                        if (!file.exists()) return
                    }
                } catch (e: Exception) {
                    temporary.delete()
                    return
                }
            }
            runCatching { file.setLastModified(System.currentTimeMillis()) }
            // Post-increment under diskLock means pruning runs on the first store and then every
            // 25th.
            if (diskWrites++ % PRUNE_EVERY == 0) pruneDiskCacheLocked(directory)
        }
    }

    private fun pruneDiskCacheLocked(directory: File) {
        runCatching {
            // Temp files are left out so an in-progress write is never removed.
            val files = directory.listFiles()?.filter { it.isFile && !it.name.endsWith(".tmp") }
                ?: return@runCatching
            NettoyageCacheDisque.nettoyer(files, MAX_DISK_CACHE_BYTES)
        }.onFailure { Erreurs.noter("tv", "nettoyer le cache d'images", it) }
    }

    private fun diskCacheDir(context: Context): File =
        File(context.cacheDir, DISK_CACHE_DIRECTORY)

    /**
     * The file name is the SHA-256 of the fetch URL as 64 lowercase hex characters plus ".img", so
     * any URL maps to a fixed-length, filesystem-safe name.
     */
    private fun diskFile(context: Context, key: String): File =
        File(diskCacheDir(context), "${key.sha256()}.img")

    private fun String.sha256(): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(toByteArray(StandardCharsets.UTF_8))
        return buildString(bytes.size * 2) {
            for (value in bytes) {
                // Masking with 0xff turns the signed byte into 0..255, and the high and low
                // nibbles then index HEX.
                val byte = value.toInt() and 0xff
                append(HEX[byte ushr 4])
                append(HEX[byte and 0x0f])
            }
        }
    }

    private fun showBitmap(view: ImageView, key: String, bitmap: Bitmap, onShown: (() -> Unit)?) {
        if (released || view.tag != key) return
        view.setImageBitmap(bitmap)
        onShown?.invoke()
    }

    private fun showUnavailableIfCurrent(view: ImageView, key: String) {
        if (released || view.tag != key) return
        (view as? ImageEchec)?.imageIndisponible()
    }

    /**
     * The flag is set first so running tasks and posted callbacks bail out. Disconnecting the
     * tracked connections unblocks pending reads, and shutdownNow interrupts the workers.
     */
    fun release() {
        released = true
        ProviderSessionModule.removeWatchListener(ecouteurLecture)
        synchronized(enAttenteDeLecture) { enAttenteDeLecture.clear() }
        for (connection in activeConnections.toList()) {
            runCatching { connection.disconnect() }
        }
        activeConnections.clear()
        worker.shutdownNow()
    }

    // Newest request first; when full, the oldest queued requests are dropped
    class LatestFirstQueue(private val capacity: Int) : LinkedBlockingDeque<Runnable>() {
        /**
         * The executor offers new work here and takes from the head, so the most recently
         * requested image runs first. Because offerFirst on this unbounded deque succeeds, the
         * call always returns true after dropping from the tail to stay within capacity.
         */
        override fun offer(e: Runnable): Boolean = synchronized(this) {
            while (size >= capacity) pollLast()
            offerFirst(e)
        }
    }

    companion object {
        const val MAX_PENDING = 400

        const val MAX_EN_ATTENTE = 64

        private const val ATTENTE_FERMETURE_MS = 3_000L

        /**
         * An eighth of the maximum heap in KB, clamped to 12–48 MB: a 256 MB heap gives 32768 KB,
         * and a 512 MB heap is clamped to 49152 KB.
         */
        private val MEMORY_CACHE_KB =
            (Runtime.getRuntime().maxMemory() / 1024L / 8L).toInt().coerceIn(12 * 1024, 48 * 1024)
        private val sharedCache = object : LruCache<String, Bitmap>(MEMORY_CACHE_KB) {
            // Sizes are counted in KB to match the cache budget, with at least 1 per entry so tiny
            // bitmaps still count.
            override fun sizeOf(key: String, value: Bitmap): Int =
                (value.byteCount / 1024).coerceAtLeast(1)
        }

        private val searchCache = object : LruCache<String, Bitmap>(MEMORY_CACHE_KB / 2) {
            override fun sizeOf(key: String, value: Bitmap): Int =
                (value.byteCount / 1024).coerceAtLeast(1)
        }

        private const val MAX_IMAGE_BYTES = 24 * 1024 * 1024

        private const val DISK_CACHE_DIRECTORY = "quavolix-remote-images-v1"

        private const val MAX_DISK_CACHE_BYTES = 128L * 1024L * 1024L

        private const val PRUNE_EVERY = 25

        private val diskLock = Any()

        private const val HEX = "0123456789abcdef"

        /**
         * A single permit shared by all loaders, so at most one provider image download runs in
         * the process at a time.
         */
        internal val providerGate = Semaphore(1)

        /**
         * A full clear empties both caches; otherwise each is trimmed to half its maximum size.
         */
        fun trimMemory(fullClear: Boolean) {
            if (fullClear) {
                sharedCache.evictAll()
                searchCache.evictAll()
            } else {
                sharedCache.trimToSize(sharedCache.maxSize() / 2)
                searchCache.trimToSize(searchCache.maxSize() / 2)
            }
        }

        private var diskWrites = 0
    }

    /**
     * Resolution order is a positive layout size, then the measured size, then the screen size for
     * MATCH_PARENT; an unmeasured WRAP_CONTENT yields 0.
     */
    private fun sideSizePx(size: Int?, viewSize: Int, screenSize: Int): Int = when {
        size != null && size > 0 -> size
        viewSize > 0 -> viewSize
        size == ViewGroup.LayoutParams.MATCH_PARENT -> screenSize
        else -> 0
    }
}
