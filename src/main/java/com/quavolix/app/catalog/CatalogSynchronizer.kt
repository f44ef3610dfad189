/*
 * Streams a provider's live catalogue, either an M3U playlist read line by line or Xtream JSON
 * read token by token, into CatalogStore in batches of at most 350 rows, all tagged with a fresh
 * generation id. sync() is the entry point: it takes a token from cancelEpoch, lets the store open
 * the generation, and runs the M3U or Xtream path. It then commits with completeSync, or on error
 * calls cancelSync or failSync. Every loop, write and progress callback first calls
 * checkCancelled(token), so cancelActiveSync or a newer sync makes the running one stop at its
 * next step. Each HTTP request goes through openTrackedConnection, which takes a
 * ProviderNetworkGate permit and records the connection so that a cancel can disconnect it;
 * clearTrackedConnection releases the permit afterwards. When depuis is set, the same parsers read
 * local files instead of the network.
 */
package com.quavolix.app.catalog

import android.os.Looper
import android.util.JsonReader
import android.util.JsonToken
import com.quavolix.app.connection.ClesApprises
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.ReplayArchiveCache
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.net.ListDownload
import com.quavolix.app.net.ListeCompressee
import com.quavolix.app.net.RegleCompression
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.RetryAfter
import com.quavolix.app.titres.NomsApresCatalogue
import java.io.File
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import unnamed.FichiersTelecharges

/**
 * Synchronisation streaming Xtream/M3U.
 *
 * Les catégories et les flux sont lus au fil de l'eau et persistés par lots ;
 * cette classe ne conserve aucun catalogue complet dans des listes Kotlin. Les
 * entrées M3U reçoivent des identifiants déterministes (SHA-1).
 */
class CatalogSynchronizer(
    private val store: CatalogStore,
    private val archiveDir: File? = null,
    // Dossier où la liste des chaînes est copiée avant lecture (voir lireCopie).
    private val cacheDir: File? = null,
    private val noter: (String) -> Unit = {}
) {
    // Rows are flushed to the store as soon as a list reaches this size, which bounds memory
    // however large the provider's list is.
    private val batchSize = 350
    // Guards cancelEpoch, activeToken, activeConnection, activeProviderKey and activeGeneration,
    // which are read and written both by the sync thread and by whichever thread calls
    // cancelActiveSync.
    private val cancelLock = Any()
    // Remembers the permit taken for each open connection, so clearTrackedConnection can release
    // exactly that permit, and only once, because the entry is removed as it is read.
    private val permitByConnection = ConcurrentHashMap<HttpURLConnection, ProviderNetworkGate.ApiPermit>()
    // Incremented by every beginSync and every cancelActiveSync; a sync's token equals the epoch
    // at its start, so any later increment makes that token stale.
    private var cancelEpoch = 0L
    // 0 means no sync owns the state; real tokens start at 1 because the epoch is incremented
    // before being assigned.
    private var activeToken = 0L
    private var activeConnection: HttpURLConnection? = null
    private var activeProviderKey: String? = null
    private var activeGeneration: String? = null
    // Set before each request and reset at the start of every sync, so technicalDetail reports the
    // address of the request that was last attempted.
    @Volatile private var lastRequestUrl: String? = null
    // Replaced on each sync call and polled by checkCancelled alongside the token test.
    private var externalCancellation: () -> Boolean = { false }
    // When non-null, withJsonReader reads these local files and never opens a connection or takes
    // a permit.
    @Volatile private var depuis: FichiersTelecharges? = null

    // Bumping the epoch makes the running sync's token stale. Example: a sync started at epoch 4
    // holds token 4, and after this call the epoch is 5, so its next checkCancelled throws.
    fun cancelActiveSync() {
        val (connection, providerKey, generation) = synchronized(cancelLock) {
            cancelEpoch += 1
            val snapshot = Triple(activeConnection, activeProviderKey, activeGeneration)
            activeToken = 0L
            activeConnection = null
            activeProviderKey = null
            activeGeneration = null
            snapshot
        }
        // Disconnecting outside the lock unblocks a read that the sync thread may be stuck in,
        // without holding cancelLock while the network call runs; any error from it is discarded.
        connection?.runCatching { disconnect() }
        // The store's generation is cancelled here only when RegleAnnulationCatalogue agrees,
        // given whether a provider and generation were captured and whether the caller runs on the
        // main looper.
        val annuler = RegleAnnulationCatalogue.INSTANCE.ecrireIci(
            providerKey != null && generation != null, filDeLEcran()
        )
        if (annuler) {
            // A failure here is logged and not rethrown, so cancelling never throws to the caller.
            runCatching { store.cancelSync(providerKey!!, generation!!) }
                .onFailure {
                    Erreurs.noter("catalog", "annuler la synchronisation", it)
                }
        }
    }

    fun sync(
        profile: ConnectionProfile,
        externalCancellation: () -> Boolean = { false },
        // Fichiers déjà téléchargés : chaque lecture rouvre ces fichiers locaux
        // au lieu d'interroger le réseau.
        depuis: FichiersTelecharges? = null,
        progress: (SyncProgress) -> Unit
    ): CatalogSyncResult {
        // These two fields are read by checkCancelled and withJsonReader for the whole run, so
        // they must be set before any request is made.
        this.externalCancellation = externalCancellation
        this.depuis = depuis
        lastRequestUrl = null
        val providerKey = store.providerKey(profile)
        // Counts from before this run are returned with Cancelled and Failure results and feed the
        // plausibility guard; if reading them fails, empty counts are used instead.
        val previous = try {
            store.counts(providerKey)
        } catch (e: Exception) {
            CatalogCounts()
        }
        // Every row written in this run carries this id, so the store can commit or drop the whole
        // run as one unit.
        val generation = UUID.randomUUID().toString()
        val token = beginSync(providerKey, generation)
        return try {
            // A cancel that lands between beginSync and here stops the run before the store opens
            // a generation.
            checkCancelled(token)
            store.beginSync(providerKey, generation)
            val counter = MutableCounter()
            when (profile.type) {
                ConnectionType.M3U -> syncM3u(profile, providerKey, generation, counter, progress, token)
                ConnectionType.XTREAM -> syncXtream(profile, providerKey, generation, counter, progress, token)
            }
            checkCancelled(token)
            val counts = CatalogCounts(counter.categories, counter.live, counter.movies, counter.series)
            // Garde-fou : une liste de chaînes trop courte par rapport aux décomptes
            // précédents n'écrase pas l'ancienne.
            if (profile.type == ConnectionType.XTREAM) {
                // Only Xtream runs are checked, using liveVues, which counts channels before
                // ignored categories are dropped. This is compared with the previous live count
                // and with the count the store recorded after the last successful run.
                checkLiveCountPlausible(counter.liveVues, previous.live, store.chainesVuesAvant(providerKey))
            }
            // A refused commit is treated like a cancel: the catch calls cancelSync and returns
            // the previous counts.
            if (!store.completeSync(providerKey, generation, counts)) {
                throw SyncCancelledException()
            }
            // Nombre de chaînes vues, référence du prochain garde-fou.
            if (profile.type == ConnectionType.XTREAM && counter.liveVues > 0) {
                // Recorded only after a successful commit and only when non-zero, so a failed or
                // empty run never lowers the reference for the next guard.
                store.noterChainesVues(providerKey, counter.liveVues)
            }
            apresListeTv(profile, providerKey)
            emitProgress(token, progress, counter.progress(Tr.t("Catalogue local prêt")))
            // The result re-reads the counts from the store instead of using the in-memory
            // counter.
            CatalogSyncResult.Success(store.counts(providerKey))
        } catch (cancelled: Throwable) {
            // Any throwable counts as a cancellation once the token is stale, because a disconnect
            // from cancelActiveSync usually surfaces as an I/O error inside the reader. For
            // example, a socket error after a cancel gives Cancelled, not Failure.
            if (cancelled is SyncCancelledException || isCancelled(token)) {
                runCatching { store.cancelSync(providerKey, generation) }
                    .onFailure {
                        Erreurs.noter("catalog", "annuler la synchronisation", it)
                    }
                CatalogSyncResult.Cancelled(previous)
            } else {
                // Only Exceptions go through humanizeError; Errors and other throwables get the
                // generic message.
                val message = if (cancelled is Exception) {
                    humanizeError(cancelled)
                } else {
                    Tr.t("Synchronisation impossible")
                }
                runCatching { store.failSync(providerKey, generation, message) }
                    .onFailure {
                        Erreurs.noter("catalog", "noter l'échec de la synchronisation", it)
                    }
                CatalogSyncResult.Failure(message, previous, technicalDetail(cancelled))
            }
        } finally {
            // finishSync clears the shared state only if this token still owns it, so a newer sync
            // that has already taken over is left untouched.
            finishSync(token)
        }
    }

    // Sur une source Xtream, indique en plus si le fournisseur n'a encore aucun film.
    private fun apresListeTv(profile: ConnectionProfile, providerKey: String) {
        val m3u = profile.type == ConnectionType.M3U
        var sansFilms = false
        if (!m3u) {
            // If counting fails, the error is logged and the provider is treated as already having
            // films (false).
            sansFilms = runCatching { store.counts(providerKey).movies <= 0 }
                .onFailure {
                    Erreurs.noter("titres", "compter les films du fournisseur", it)
                }
                .getOrDefault(false)
        }
        val context = store.appContext
        NomsApresCatalogue.apresListeTv(context, providerKey, m3u, sansFilms)
    }

    // Refuse une liste de chaînes que CatalogFilter juge incomplète face aux
    // décomptes précédents ; l'ancienne liste est alors conservée.
    private fun checkLiveCountPlausible(liveVues: Int, anterieur: Int, hierVues: Int) {
        if (!CatalogFilter.INSTANCE.looksComplete(liveVues, anterieur, hierVues)) {
            // The exception carries the received count and the larger of the two references;
            // technicalDetail shows both.
            throw ListeTvTropCourte(liveVues, maxOf(anterieur, hierVues))
        }
    }

    // Checking before every callback means a stale sync never reports progress, and each progress
    // point is also a cancellation point.
    private fun emitProgress(token: Long, progress: (SyncProgress) -> Unit, value: SyncProgress) {
        checkCancelled(token)
        progress(value)
    }

    private fun syncM3u(
        profile: ConnectionProfile,
        providerKey: String,
        generation: String,
        counter: MutableCounter,
        progress: (SyncProgress) -> Unit,
        token: Long
    ) {
        // A missing address throws IllegalStateException, which sync turns into a Failure carrying
        // this message.
        val m3uUrl = profile.playlistUrl ?: error("Adresse M3U manquante")
        emitProgress(token, progress, counter.progress(Tr.t("Lecture de la playlist M3U…")))
        val connection = openTrackedConnection(m3uUrl, token)
        try {
            ensureSuccess(connection)
            ListeCompressee.ouvrir(connection.inputStream.buffered()).flux.reader(Charsets.UTF_8).buffered(65_536).use { reader ->
                val channels = ArrayList<CatalogStore.ItemRow>(batchSize)
                val categories = ArrayList<CatalogStore.CategoryRow>()
                val seenCategories = HashSet<String>()
                // The last #EXTINF line waits here until the next non-comment line, which is taken
                // as the stream URL that the metadata describes.
                var pendingMeta: M3uMeta? = null
                var lineNumber = 0
                var categoryPosition = 0
                var position = 0
                while (true) {
                    checkCancelled(token)
                    val line = reader.readLine() ?: break
                    lineNumber += 1
                    // The byte-order mark is stripped after trimming, so a BOM on the first line
                    // does not hide its #EXTM3U or #EXTINF prefix.
                    val clean = line.trim().trimStart('\uFEFF')
                    // A second #EXTINF line before any URL replaces the first; only the latest
                    // metadata is kept.
                    if (clean.startsWith("#EXTINF", ignoreCase = true)) {
                        pendingMeta = parseExtInf(clean)
                    } else if (clean.isNotBlank() && !clean.startsWith("#")) {
                        // A URL with no preceding #EXTINF gets a numbered default name; with 3
                        // channels already read it becomes "Chaîne 4".
                        val meta = pendingMeta ?: M3uMeta(name = "Chaîne ${counter.live + 1}")
                        pendingMeta = null
                        // Channels with no or a blank group-title are all placed in "Autres".
                        val group = meta.groupTitle?.takeIf { it.isNotBlank() } ?: "Autres"
                        // The category id is the SHA-1 of the group title, so the same group keeps
                        // the same id across runs.
                        val categoryId = stableId(group)
                        // A category row is added only on the group's first appearance, and its
                        // position follows the order in which groups first appear.
                        if (seenCategories.add(categoryId)) {
                            categories += CatalogStore.CategoryRow(providerKey, generation, CatalogKind.LIVE, categoryId, group, categoryPosition++)
                            counter.categories += 1
                        }
                        // The id hashes tvg-id plus the URL line, so an unchanged entry keeps its
                        // id between syncs, and one URL listed under two tvg-ids gives two items.
                        val streamId = stableId("${meta.tvgId.orEmpty()}|$clean")
                        val name = meta.name.ifBlank { "Chaîne ${counter.live + 1}" }
                        channels += CatalogStore.ItemRow(
                            providerKey, generation, CatalogKind.LIVE, streamId, categoryId,
                            name, meta.logo, clean, meta.tvgId, sourceOrder = position++
                        )
                        counter.live += 1
                        if (channels.size >= batchSize) {
                            checkCancelled(token)
                            // Pending categories are flushed together with the channels, so each
                            // channel's category is written in the same batch or an earlier one.
                            store.writeBatch(categories, channels)
                            categories.clear()
                            channels.clear()
                            emitProgress(token, progress, counter.progress(Tr.f("Import M3U • %1\$d entrées", counter.live)))
                        }
                    }
                }
                checkCancelled(token)
                // Writes the last partial batch, which may be empty.
                store.writeBatch(categories, channels)
                // A playlist with no URL lines fails with this message after the final write, and
                // the generation is then marked failed.
                check(lineNumber > 0 && counter.live > 0) { Tr.t("Playlist M3U vide ou non reconnue") }
            }
        } finally {
            // Runs on success, error or cancel, so the connection is always closed and its permit
            // released.
            connection.disconnect()
            clearTrackedConnection(token, connection)
        }
    }

    private fun syncXtream(
        profile: ConnectionProfile,
        providerKey: String,
        generation: String,
        counter: MutableCounter,
        progress: (SyncProgress) -> Unit,
        token: Long
    ) {
        val server = profile.serverUrl?.trimEnd('/') ?: error(Tr.t("Serveur Xtream manquant"))
        val username = profile.username ?: error(Tr.t("Identifiant Xtream manquant"))
        val password = profile.password ?: error(Tr.t("Mot de passe Xtream manquant"))
        // Credentials are URL-encoded into the query string shared by both actions.
        val base = "$server/player_api.php?username=${enc(username)}&password=${enc(password)}"
        checkCancelled(token)
        // Categories are fetched first, so the store has this generation's categories when it is
        // asked below which ones to skip.
        syncXtreamCategories("$base&action=get_live_categories", providerKey, generation, CatalogKind.LIVE, counter, progress, token)
        // The ignored category ids come from the store for this generation, and the shared
        // identity from ClesApprises keys the replay-duration cache.
        syncXtreamItems("$base&action=get_live_streams", providerKey, generation, CatalogKind.LIVE, counter, progress, token, ignored = store.skippedCategories(providerKey, generation, CatalogKind.LIVE), identitePartagee = ClesApprises.identite(profile))
    }

    private fun syncXtreamCategories(
        url: String,
        providerKey: String,
        generation: String,
        kind: CatalogKind,
        counter: MutableCounter,
        progress: (SyncProgress) -> Unit,
        token: Long
    ) {
        emitProgress(token, progress, counter.progress(Tr.f("Catégories %1\$s…", label(kind))))
        withJsonReader(url, token) { reader ->
            val rows = ArrayList<CatalogStore.CategoryRow>(batchSize)
            var position = 0
            // A response that is not a JSON array, such as an error object, fails the sync with
            // this message.
            reader.expectArray()
            while (reader.hasNext()) {
                checkCancelled(token)
                var id: String? = null
                var name: String? = null
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "category_id" -> id = nextString(reader)
                        "category_name" -> name = nextString(reader)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                // Entries with a blank id or name are dropped and consume no position, so
                // positions stay dense.
                id = id?.takeIf(String::isNotBlank)
                name = name?.takeIf(String::isNotBlank)
                if (id != null && name != null) {
                    rows += CatalogStore.CategoryRow(providerKey, generation, kind, id, name, position++)
                    counter.categories += 1
                    if (rows.size >= batchSize) {
                        checkCancelled(token)
                        store.writeBatch(rows)
                        rows.clear()
                        emitProgress(token, progress, counter.progress(Tr.f("Catégories %1\$s…", label(kind))))
                    }
                }
            }
            reader.endArray()
            checkCancelled(token)
            store.writeBatch(rows)
        }
    }

    private fun syncXtreamItems(
        url: String,
        providerKey: String,
        generation: String,
        kind: CatalogKind,
        counter: MutableCounter,
        progress: (SyncProgress) -> Unit,
        token: Long,
        ignored: Set<String> = emptySet(),
        // Identité sous laquelle les durées de rediffusion sont rangées.
        identitePartagee: String? = null
    ) {
        emitProgress(token, progress, counter.progress(Tr.f("Catalogue %1\$s…", label(kind))))
        // Called with the byte count during the copy made by lireCopie; because it goes through
        // emitProgress, it can also throw a cancellation mid-download.
        val onDownload: (Long) -> Unit = { sizeBytes ->
            emitProgress(
                token,
                progress,
                counter.progress(
                    Tr.f(
                        "Téléchargement de la liste des chaînes : %1\$s",
                        ListDownload.megabytes(sizeBytes)
                    )
                )
            )
        }
        withJsonReader(
            url, token, nomEntree = "Liste TV", progress = onDownload
        ) { reader ->
            val rows = ArrayList<CatalogStore.ItemRow>(batchSize)
            var inputPosition = 0
            // Maps stream id to archive days in input order; a repeated stream id overwrites its
            // earlier value.
            val replayPrefixes = LinkedHashMap<String, Int>()
            reader.expectArray()
            while (reader.hasNext()) {
                checkCancelled(token)
                var streamId: String? = null
                var name: String? = null
                var categoryId: String? = null
                var icon: String? = null
                var containerExtension: String? = null
                var epgChannelId: String? = null
                var tvArchive = false
                var tvArchiveDurationDays = 0
                var num: Int? = null
                var rating: String? = null
                var year: String? = null
                var releaseDate: String? = null
                var added: String? = null
                var lastModified: String? = null
                var actorText: String? = null
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "stream_id", "series_id" -> streamId = nextString(reader)
                        "name", "title" -> name = nextString(reader)
                        "category_id" -> categoryId = nextString(reader)
                        "stream_icon", "cover" -> icon = nextString(reader)
                        "container_extension" -> containerExtension = nextString(reader)
                        "epg_channel_id" -> epgChannelId = nextString(reader)
                        "tv_archive" -> {
                            val value = nextString(reader)?.trim()
                            // Only "1" or "true" in any case enables the archive; a missing or
                            // other value leaves it false.
                            tvArchive = value == "1" || value.equals("true", ignoreCase = true)
                        }
                        "tv_archive_duration" -> tvArchiveDurationDays =
                            nextString(reader)?.trim()?.toIntOrNull() ?: 0
                        "num" -> num = nextString(reader)?.toIntOrNull()
                        "rating", "rating_5based" -> if (rating.isNullOrBlank()) {
                            rating = nextString(reader)
                        } else {
                            reader.skipValue()
                        }
                        "year" -> year = nextString(reader)
                        "releaseDate", "releasedate", "release_date" -> {
                            // Only a four-digit prefix is kept as a year: "2019-05-01" gives
                            // "2019", while "19/05/2019" gives null.
                            releaseDate = nextString(reader)?.take(4)?.takeIf { candidate ->
                                candidate.length == 4 && candidate.all(Char::isDigit)
                            }
                        }
                        "added" -> added = nextString(reader)
                        "last_modified" -> lastModified = nextString(reader)
                        "cast", "actors", "actor" -> actorText = reader.nextActorText()
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                streamId = streamId?.takeIf { it.isNotBlank() }
                name = name?.takeIf { it.isNotBlank() }
                // Counted before the category filter, so channels in ignored categories still
                // count toward the plausibility guard.
                if (kind == CatalogKind.LIVE && streamId != null && name != null) {
                    counter.liveVues += 1
                }
                // An empty ignored set short-circuits the membership test.
                if ((ignored.isEmpty() || categoryId !in ignored) && streamId != null && name != null) {
                    // An explicit year wins over one taken from a release date.
                    val releaseYear = year?.takeIf { it.isNotBlank() } ?: releaseDate
                    // Live channels always keep input order; films and series use the provider's
                    // num when present. Example: a film with num 12 gets position 12 whatever its
                    // place in the response.
                    val ordreAffichage = if (kind == CatalogKind.LIVE) inputPosition else (num ?: inputPosition)
                    rows += CatalogStore.ItemRow(
                        providerKey = providerKey,
                        generation = generation,
                        kind = kind,
                        externalId = streamId,
                        categoryExternalId = categoryId,
                        name = name,
                        imageUrl = icon,
                        epgId = epgChannelId,
                        containerExtension = containerExtension,
                        year = releaseYear,
                        rating = rating,
                        added = added,
                        lastModified = lastModified,
                        actors = actorText,
                        sourceOrder = ordreAffichage
                    )
                    // Only kept rows advance the counter, so live positions run 0 to n-1 with no
                    // gaps.
                    inputPosition += 1
                    if (kind == CatalogKind.LIVE && tvArchive) {
                        // A channel flagged for archive but with no or a negative duration is
                        // recorded with 0 days.
                        replayPrefixes[streamId] = tvArchiveDurationDays.coerceAtLeast(0)
                    }
                    when (kind) {
                        CatalogKind.LIVE -> counter.live += 1
                        CatalogKind.MOVIE -> counter.movies += 1
                        CatalogKind.SERIES -> counter.series += 1
                    }
                    if (rows.size >= batchSize) {
                        checkCancelled(token)
                        store.writeBatch(items = rows)
                        rows.clear()
                        emitProgress(token, progress, counter.progress(Tr.f("Catalogue %1\$s…", label(kind))))
                    }
                }
            }
            reader.endArray()
            checkCancelled(token)
            // Writes the last partial batch, which may be empty.
            store.writeBatch(items = rows)
            // Durées de rediffusion par chaîne, écrites dans le cache d'archives.
            if (kind == CatalogKind.LIVE && identitePartagee != null && archiveDir != null && replayPrefixes.isNotEmpty()) {
                // The duration map is written once, after every row has been read, and only when
                // an archive directory and an identity are available.
                ReplayArchiveCache(archiveDir, identitePartagee).write(replayPrefixes)
            }
        }
    }

    /**
     * Lit la liste via [ListeTvCopiee], qui la copie dans [cacheDir] avant de la
     * passer au lecteur JSON, puis note la ligne de compression obtenue.
     */
    private fun lireCopie(
        url: String, token: Long, nomEntree: String, cacheDir: File,
        progress: (Long) -> Unit,
        reader: (JsonReader) -> Unit
    ) {
        // ListeTvCopiee drives the transfer through these callbacks: open a tracked connection,
        // check the status and cancellation, disconnect and release the permit, test for
        // cancellation, and build the exception to throw. A download it stops therefore ends the
        // same way as one that sync cancels.
        val copie = ListeTvCopiee.INSTANCE.lire(
            cacheDir, nomEntree,
            { openTrackedConnection(url, token) },
            { connection: HttpURLConnection ->
                ensureSuccess(connection)
                checkCancelled(token)
            },
            { connection: HttpURLConnection ->
                connection.disconnect()
                clearTrackedConnection(token, connection)
            },
            { isCancelled(token) },
            { SyncCancelledException() },
            progress,
            reader
        )
        // The compression line built from the copy's result is passed to noter.
        noter(RegleCompression.ligne(copie))
    }

    // Picks one of three sources in priority order: the local files in depuis, a cached copy when
    // the entry is named and cacheDir is set, or a direct stream from the connection.
    private fun withJsonReader(
        url: String,
        token: Long,
        nomEntree: String? = null,
        progress: (Long) -> Unit = {},
        reader: (JsonReader) -> Unit
    ) {
        checkCancelled(token)
        depuis?.let { ancien ->
            val fichier = (if (nomEntree != null) ancien.cacheFile else ancien.archiveFile)
                .inputStream().buffered(65_536)
            fichier.use { stream ->
                JsonReader(ListeCompressee.ouvrir(stream).flux.reader(Charsets.UTF_8)).use { json ->
                    json.isLenient = true
                    reader(json)
                }
            }
            return
        }
        val dossier = cacheDir
        // Only requests that pass nomEntree are copied to disk first; categories always stream
        // directly.
        if (nomEntree != null && dossier != null) {
            lireCopie(url, token, nomEntree, dossier, progress, reader)
            return
        }
        val connection = openTrackedConnection(url, token)
        try {
            ensureSuccess(connection)
            checkCancelled(token)
            JsonReader(ListeCompressee.ouvrir(connection.inputStream.buffered()).flux.reader(Charsets.UTF_8)).use { json ->
                json.isLenient = true
                reader(json)
            }
        } finally {
            connection.disconnect()
            clearTrackedConnection(token, connection)
        }
    }

    private fun openTrackedConnection(url: String, token: Long): HttpURLConnection {
        // Recorded before any check, so even a failure while opening shows the attempted address
        // in technicalDetail.
        lastRequestUrl = url
        checkCancelled(token)
        // A refused permit is reported as a cancellation, not as a failure.
        val currentPermit = ProviderNetworkGate.acquireApiPermit("tv_catalogue")
            ?: throw SyncCancelledException()
        var connection: HttpURLConnection? = null
        try {
            checkCancelled(token)
            val newConnection = QuavoLixHttp.open(url, QuavoLixHttp.CATALOG)
            connection = newConnection
            if (!ProviderNetworkGate.attachConnection(currentPermit, newConnection)) {
                throw SyncCancelledException()
            }
            synchronized(cancelLock) {
                // Checking again under the lock after the connection exists closes the gap where a
                // cancel arrives between the earlier check and registration. Without it, the
                // connection would stay open and untracked, so cancelActiveSync could not
                // disconnect it.
                if (activeToken != token || cancelEpoch != token) {
                    newConnection.disconnect()
                    throw SyncCancelledException()
                }
                activeConnection = newConnection
                permitByConnection[newConnection] = currentPermit
            }
            return newConnection
        } catch (exception: Exception) {
            QuavoLixHttp.disconnectQuietly(connection)
            ProviderNetworkGate.releaseApiPermit(currentPermit, connection)
            throw exception
        }
    }

    private fun clearTrackedConnection(token: Long, connection: HttpURLConnection) {
        val permit = synchronized(cancelLock) {
            // Clears the active slot only if it still holds this connection, since a later request
            // may already have replaced it.
            if (activeConnection === connection) activeConnection = null
            permitByConnection.remove(connection)
        }
        if (permit != null) {
            // The permit is released outside the lock; a second call for the same connection finds
            // no permit and does nothing.
            ProviderNetworkGate.releaseApiPermit(permit, connection)
        }
    }

    private fun ensureSuccess(connection: HttpURLConnection) {
        val responseCode = connection.responseCode
        // A 429 passes the Retry-After delay to the gate before the check below fails with "HTTP
        // 429".
        if (responseCode == 429) {
            val retryMillis = RetryAfter.millis(connection.getHeaderField("Retry-After"))
            ProviderNetworkGate.reportRateLimit(retryMillis)
        }
        // The "HTTP code" message is what humanizeError matches on; for example, 404 becomes the
        // "catalogue not found" text.
        check(responseCode in 200 until 300) { "HTTP $responseCode" }
    }

    // Taking a new epoch also invalidates any earlier sync still running on another thread, since
    // its token no longer matches.
    private fun beginSync(providerKey: String, generation: String): Long = synchronized(cancelLock) {
        cancelEpoch += 1
        activeToken = cancelEpoch
        activeProviderKey = providerKey
        activeGeneration = generation
        activeConnection = null
        cancelEpoch
    }

    private fun finishSync(token: Long) {
        synchronized(cancelLock) {
            if (activeToken == token) {
                activeToken = 0L
                activeConnection = null
                activeProviderKey = null
                activeGeneration = null
            }
        }
        // Clears the thread's interrupt flag, so an interrupt aimed at this sync does not carry
        // over into the caller's later work.
        Thread.interrupted()
    }

    private fun isCancelled(token: Long): Boolean {
        // An interrupt counts as a cancel, as does any change of activeToken or cancelEpoch since
        // this token was issued.
        return Thread.currentThread().isInterrupted || synchronized(cancelLock) {
            activeToken != token || cancelEpoch != token
        }
    }

    private fun checkCancelled(token: Long) {
        if (externalCancellation() || isCancelled(token)) {
            throw SyncCancelledException()
        }
    }

    // Reports whether the caller is on the main looper; if the Looper call throws, the answer is
    // false.
    private fun filDeLEcran(): Boolean = runCatching {
        Looper.myLooper() == Looper.getMainLooper()
    }.getOrDefault(false)

    private fun stableId(value: String): String {
        // Gives a 40-character lowercase hex string; masking with 0xFF formats each signed byte as
        // two hex digits.
        val digest = java.security.MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    }

    // Uses form encoding, so a space becomes '+'.
    private fun enc(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    private fun JsonReader.expectArray() {
        if (peek() == JsonToken.BEGIN_ARRAY) {
            beginArray()
            return
        }
        error(Tr.t("Réponse fournisseur inattendue"))
    }

    /** Lit une valeur scalaire en texte ; null, tableaux et objets donnent null. */
    private fun nextString(reader: JsonReader): String? = when (reader.peek()) {
        JsonToken.NULL -> {
            reader.nextNull()
            null
        }
        JsonToken.STRING,
        JsonToken.NUMBER -> reader.nextString()
        JsonToken.BOOLEAN -> reader.nextBoolean().toString()
        else -> {
            // skipValue consumes a whole array or object, keeping the reader on the next name.
            reader.skipValue()
            null
        }
    }

    /** Lit une valeur JSON de distribution et rend ses noms d'acteurs distincts, séparés par « | ». */
    private fun JsonReader.nextActorText(): String? {
        val actors = mutableListOf<String>()

        /** Ajoute un nom d'acteur si la valeur JSON contient du texte réellement affichable. */
        fun add(source: String?) {
            val clean = source?.trim().orEmpty()
            // A literal "null" string counts as no name.
            if (clean.isBlank() || clean.equals("null", ignoreCase = true)) return
            actors += clean
        }

        // Parcours générique des textes, nombres, tableaux et objets : seuls les
        // champs de nom et les listes `actors`/`cast` imbriquées sont retenus.
        fun readValue() {
            when (peek()) {
                JsonToken.NULL -> nextNull()
                JsonToken.STRING,
                JsonToken.NUMBER -> add(nextString())
                JsonToken.BOOLEAN -> nextBoolean()
                JsonToken.BEGIN_ARRAY -> {
                    beginArray()
                    // Arrays are walked recursively, so nested lists of names or objects are all
                    // collected.
                    while (hasNext()) readValue()
                    endArray()
                }
                JsonToken.BEGIN_OBJECT -> {
                    beginObject()
                    while (hasNext()) {
                        // Keys are compared in lowercase, so "Name" and "name" are treated alike.
                        when (nextName().lowercase(Locale.ROOT)) {
                            "name", "actor", "full_name", "original_name" ->
                                add(this@CatalogSynchronizer.nextString(this))
                            "actors", "cast" -> readValue()
                            else -> skipValue()
                        }
                    }
                    endObject()
                }
                else -> skipValue()
            }
        }

        readValue()
        // Example: ["Tom Hanks, Meg Ryan", {"name": "tom hanks"}] gives "Tom Hanks | Meg Ryan",
        // because the first spelling wins over later case variants; no names at all gives null.
        return actors
            // Chaque valeur peut elle-même lister plusieurs noms séparés par , ; ou |.
            .flatMap { value -> value.split(",", ";", "|") }
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinctBy { value -> value.lowercase(Locale.ROOT) }
            .joinToString(" | ")
            .takeIf(String::isNotEmpty)
    }

    // Splits at the first comma: attributes on the left, display name on the right. For example,
    // #EXTINF:-1 tvg-id="a" group-title="News",Channel One gives name "Channel One", group "News"
    // and tvg-id "a".
    private fun parseExtInf(line: String): M3uMeta {
        /**
         * Lit un attribut [attribute] dans la portion métadonnées d'une ligne `#EXTINF`.
         * L'expression exige une bordure avant le nom, ce qui évite de confondre
         * `logo` avec `tvg-logo`.
         */
        fun attr(info: String, attribute: String): String? {
            // Pattern.quote makes the attribute name match literally, so its hyphen is never read
            // as regex syntax.
            val pattern = "(?:^|\\s)${Pattern.quote(attribute)}=\"([^\"]*)\"".toRegex(RegexOption.IGNORE_CASE)
            return pattern.find(info)?.groupValues?.getOrNull(1)?.trim()
        }

        val commaIndex = line.indexOf(',')
        val info = if (commaIndex >= 0) line.substring(0, commaIndex) else line
        // With no comma the name is empty, and syncM3u then gives the channel its numbered default
        // name.
        val name = if (commaIndex >= 0) line.substring(commaIndex + 1).trim() else ""
        return M3uMeta(
            name = name,
            groupTitle = attr(info, "group-title"),
            tvgId = attr(info, "tvg-id"),
            logo = attr(info, "tvg-logo")
        )
    }

    // Joins the non-null lines with newlines: the last request address, the error class and
    // message, the counts for a too-short list, and the direct cause.
    private fun technicalDetail(error: Throwable): String = listOfNotNull(
        lastRequestUrl?.let { "Adresse : $it" },
        "Erreur : ${error::class.java.simpleName}${error.message?.takeIf { it.isNotBlank() }?.let { " : $it" }.orEmpty()}",
        (error as? ListeTvTropCourte)?.let {
            "Chaînes reçues : ${it.recues} · avant : ${it.avant} (pays et catégories masqués compris)"
        },
        error.cause?.let { "Cause : ${it::class.java.simpleName}${it.message?.let { message -> " : $message" }.orEmpty()}" }
    ).joinToString("\n")

    // Order matters: 401/403 and 404 are tested before the generic "HTTP " branch. For example,
    // "HTTP 500" becomes "Erreur fournisseur : HTTP 500", and any other non-blank message is shown
    // as it is.
    private fun humanizeError(e: Exception): String {
        val message = e.message.orEmpty()
        return when {
            "HTTP 401" in message || "HTTP 403" in message -> Tr.t("Accès fournisseur refusé")
            "HTTP 404" in message -> Tr.t("Catalogue fournisseur introuvable")
            message.contains("timed out", ignoreCase = true) -> Tr.t("Délai de synchronisation dépassé")
            message.contains("Unable to resolve host", ignoreCase = true) -> Tr.t("Serveur fournisseur introuvable")
            message.startsWith("HTTP ") -> Tr.f("Erreur fournisseur : %1\$s", message)
            message.isBlank() -> Tr.t("Synchronisation impossible")
            else -> message
        }
    }

    private fun label(kind: CatalogKind): String = when (kind) {
        // The live label is the same in every language, while the other two go through Tr.
        CatalogKind.LIVE -> "TV"
        CatalogKind.MOVIE -> Tr.t("films")
        CatalogKind.SERIES -> Tr.t("séries")
    }

    /** Métadonnées minimales portées par une ligne `#EXTINF`. */
    data class M3uMeta(
        val name: String,
        val groupTitle: String? = null,
        val tvgId: String? = null,
        val logo: String? = null
    )

    // Plain mutable counts, updated only by the sync thread and copied into each progress
    // snapshot.
    class MutableCounter {
        var categories: Int = 0
        var live: Int = 0
        /** Chaînes Xtream portant un flux et un nom non vides, avant filtres d'usage. */
        var liveVues: Int = 0
        var movies: Int = 0
        var series: Int = 0

        fun progress(message: String): SyncProgress = SyncProgress(
            message,
            categories,
            live,
            movies,
            series
        )
    }

    /** Erreur interne utilisée pour convertir une annulation volontaire en résultat `Cancelled`. */
    class SyncCancelledException : RuntimeException()

    /** Liste de chaînes reçue jugée trop courte face aux décomptes précédents. */
    class ListeTvTropCourte(val recues: Int, val avant: Int) : IllegalStateException(
        Tr.t("Le fournisseur a envoyé une liste de chaînes vide ou trop courte : l’ancienne liste est conservée.")
    )
}
