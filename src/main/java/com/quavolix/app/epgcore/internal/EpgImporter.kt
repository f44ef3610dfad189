/*
 * Coordinates guide imports for a connection profile: external guide sources are refreshed one at
 * a time, and the provider's own guide separately. Each source refresh runs through bounded(),
 * which resets per-operation counters, arms an OperationBudget whose expiry calls
 * cancelActiveRequests, and clears listeners afterwards. Progress, phase history, timings and
 * bilans live in volatile fields that other threads read while an import runs. The companion maps
 * FAILED_UNTIL and INCHANGE_UNTIL hold retry-after times keyed by source key and are shared by
 * every instance in the process. rebuildWithSettings re-ranks stored sources after a settings
 * change, and a refresh also calls it at its end when choices changed.
 */
package com.quavolix.app.epgcore.internal

import android.os.SystemClock
import android.util.Log
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.concordance.Concordance
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.download.ResumableDownload
import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.epgcore.EpgSourceSettings
import com.quavolix.app.epgcore.LienGuide
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.ReplayArchiveCache
import com.quavolix.app.maintenance.OperationBudget
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import com.quavolix.app.epgcore.internal.BesoinsGuideKt.attendApresInchange
import com.quavolix.app.epgcore.internal.BesoinsGuideKt.guideFournisseurActif
import com.quavolix.app.epgcore.internal.BilanPaysKt.debutBilanPays
import com.quavolix.app.epgcore.internal.BilanPaysKt.finBilanPays
import com.quavolix.app.epgcore.internal.LogosGuidesKt.telechargerLogos

/**
 * Orchestration de l'import de guide.
 */
class EpgImporter(
    internal val catalogStore: CatalogStore,
    internal val epgStore: EpgStore,
    internal val sourceSettings: EpgSourceSettings? = null,
    internal val downloader: ResumableDownload? = null,
    internal val tempDir: File? = null,
    internal val configStore: ConfigGuidesStore? = null,
    internal val petiteBox: () -> Boolean = { false },
    internal val dossierReplay: File? = null,
) {
    /** L'import attend la fin du préchargement en cours (latch). */
    @Volatile internal var prechargement: CountDownLatch? = null

    @Volatile internal var apresLotGuide: () -> Unit = { }

    internal val cachePasBon = CachePasBon()

    /** -1 : aucune fusion en cours. */
    @Volatile
    var mergeFraction = -1f
        internal set

    @Volatile
    var candidatsEnCours: Pair<*, *>? = null
        internal set

    /** Un bilan par source essayée pendant la passe en cours. */
    internal val bilans = CopyOnWriteArrayList<BilanSource>()

    // Written at the end of refreshAlternativesOnly from every bilan of the pass and the
    // ignored-name counts; stays empty until a pass completes.
    @Volatile
    var dernierBilanJson: String = ""
        internal set

    // Newline-joined lines appended by note(); refreshAlternativesOnly clears it at the start of
    // each pass.
    @Volatile
    var lastTimings = ""
        internal set

    // Latest label set by noterPhase; refreshProviderOnly blanks it inside the bounded block
    // before the provider refresh runs.
    @Volatile var phaseFournisseur: String = ""

    /** Historique horodaté des phases depuis le début de l'import. */
    internal val phasesFournisseur = CopyOnWriteArrayList<String>()
    // Elapsed-realtime origin set by nouvellesPhases; while it is zero, noterPhase stamps every
    // phase at 0 s.
    @Volatile private var debutPhasesMs = 0L

    /** Résumé des chaînes reliées aux sources d'origine, posé par [noterLigneOrigines]. */
    @Volatile
    var ligneOrigines = ""
        internal set

    // Set by providerFailure only when its record flag is true, or to MESSAGE_SCHEMA when the
    // schema check fails; cleared at the start of each bounded provider refresh.
    @Volatile
    var lastProviderErrorDetail: String? = null
        internal set

    // Elapsed-realtime time of the last received byte; silenceMs treats zero as no data yet.
    @Volatile internal var dernierOctetMs = 0L

    // Reset to zero by refreshProviderOnly at the start of each provider refresh.
    @Volatile internal var octetsCopieComplete = 0L

    // Cleared at the start of each provider refresh.
    @Volatile internal var raisonArret = ""

    @Volatile internal var rangementAncien = false

    @Volatile internal var secondesTelechargementFournisseur = 0L

    @Volatile internal var texteTelechargementFournisseur = ""

    // Reset to zero by bounded() for each operation, shown in progress text and exposed through
    // importingProgramCount.
    @Volatile internal var importedPrograms = 0

    // Throttle marker for progress(); bounded() resets it to zero at the start of each operation.
    internal var lastProgressNanos = 0L

    // Byte counter shown in megabytes by progress(), reset by bounded().
    internal var receivedBytes = 0L

    @Volatile internal var infosCopie: InfosCopie? = null

    @Volatile internal var paysCache: Pair<Long, List<String>>? = null

    @Volatile internal var abonnementImport: String? = null

    @Volatile internal var abonnementActuel: String? = null

    // rebuildWithSettings sets it back to null after re-ranking.
    @Volatile internal var planGarde: Triple<String, Long, PlanLiens>? = null

    // Set from passeDuGuide before matching in both refresh paths; the download-only provider
    // phase leaves it unchanged.
    @Volatile internal var passeImport: PasseGuide? = null

    @Volatile
    var messageBarre: MessageBarre? = null
        internal set

    @Volatile
    var logosEnCours = false
        internal set

    // Reset at the start of bounded() and set in its finally from the budget, so after bounded
    // returns it tells whether that operation ran out of time.
    @Volatile
    var lastOperationTimedOut = false
        internal set

    // Cleared before each external source runs; when set, the retry delay is computed as for a
    // timeout.
    @Volatile internal var lastFailureTransient = false

    @Volatile internal var lastMergeAttemptAt = 0L

    // Set by cancelActiveRequests and cleared at the start of bounded(), refreshAlternativesOnly
    // and refreshProviderInternal.
    @Volatile internal var cancelled = false
    @Volatile internal var importedAny = false
    // Cleared before the source loop; when true at the end, refreshAlternativesOnly calls
    // rebuildWithSettings.
    @Volatile internal var choixChanges = false

    // Optional second receiver of each progress text, besides progressListener.
    @Volatile internal var statusSink: ((String) -> Unit)? = null

    internal var progressListener: (String) -> Unit = { }

    // Installed by bounded() for one operation and reset to never-cancelled in its finally.
    @Volatile internal var externalCancellation: () -> Boolean = { false }

    // Thread running the current bounded() block; cancelActiveRequests interrupts it unless called
    // from that same thread.
    @Volatile internal var activeThread: Thread? = null
    // Connection in use, if any; cancelActiveRequests disconnects it on CLOSE_WORKER.
    @Volatile internal var activeConnection: HttpURLConnection? = null

    val importingProgramCount: Int get() = importedPrograms

    // True when cancelActiveRequests ran, the installed cancellation check fires, or the current
    // thread is interrupted; isInterrupted reads the interrupt flag without clearing it.
    internal fun baseCancelled(): Boolean =
        cancelled || externalCancellation() ||
            Thread.currentThread().isInterrupted

    // Runs block under an OperationBudget of timeoutMillis whose expiry calls
    // cancelActiveRequests. Before block runs, the cancel flag, timeout flag, counters and
    // listener are reset. In finally, the budget is closed before timedOut() is read, then the
    // thread, listener and cancellation hook are cleared, so none of them carries into the next
    // call. Exceptions from block propagate after this cleanup.
    internal fun <T> bounded(
        timeoutMillis: Long,
        listener: (String) -> Unit,
        externalCancellation: () -> Boolean,
        block: () -> T,
    ): T {
        this.externalCancellation = externalCancellation
        activeThread = Thread.currentThread()
        cancelled = false
        lastOperationTimedOut = false
        progressListener = listener
        receivedBytes = 0L
        importedPrograms = 0
        lastProgressNanos = 0L
        val budget = OperationBudget(timeoutMillis) { cancelActiveRequests() }
        try {
            return block()
        } finally {
            budget.close()
            lastOperationTimedOut = budget.timedOut()
            activeThread = null
            progressListener = { }
            this.externalCancellation = { false }
        }
    }

    // Cancels the current operation from any thread. It sets the flag polled by baseCancelled,
    // interrupts the worker thread and disconnects the active connection. The calling thread is
    // never interrupted, so a self-cancel does not leave the caller's own interrupt flag set.
    fun cancelActiveRequests() {
        cancelled = true
        activeThread?.takeIf { it !== Thread.currentThread() }?.interrupt()
        // Read once into a local so a concurrent change to activeConnection cannot swap it between
        // the null check and the disconnect.
        val response = activeConnection
        if (response != null) {
            // La fermeture se fait hors du thread appelant.
            CLOSE_WORKER.execute {
                try {
                    // Errors from disconnect are ignored; cancellation has already been signalled
                    // by the flag and the interrupt.
                    response.disconnect()
                } catch (_: Throwable) {
                }
            }
        }
    }

    // Passes the stored status to GuideSansChaine.enPause: whether it is in ERROR state, its
    // detail, when it was saved, and the current time. A missing status, or a read error (which is
    // logged), counts as not paused.
    internal fun enPauseSansObjet(providerKey: String, sourceKey: String): Boolean {
        val status = runCatching { epgStore.status(providerKey, sourceKey) }
            .onFailure { Erreurs.noter("epgcore", "lire l'état d'un guide", it) }
            .getOrNull() ?: return false
        return GuideSansChaine.INSTANCE.enPause(
            status.state == STATE_ERROR,
            status.detail,
            status.savedAtMillis,
            System.currentTimeMillis(),
        )
    }

    // Form-style UTF-8 URL encoding, so a space becomes a plus sign.
    internal fun enc(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    // Removes the process-wide retry-after entry, so the failure backoff no longer skips this
    // source.
    fun forgetFailure(sourceKey: String) {
        FAILED_UNTIL.remove(sourceKey)
    }

    fun hasAnyPublished(profile: ConnectionProfile): Boolean =
        epgStore.hasAnyPublished(catalogStore.providerKey(profile))

    // Guide links from the settings; empty when no settings object was given.
    internal fun liens(): List<LienGuide> =
        sourceSettings?.liensFournisseurs() ?: emptyList()

    // Current guide links for one catalog item, looked up by the item's guide key and the keys of
    // the active sources.
    fun liensPublics(profile: ConnectionProfile, item: CatalogItem): List<String> =
        epgStore.liensCourants(
            tempDir,
            catalogStore.providerKey(profile),
            epgKeyOf(item),
            activeSources().map { it.key },
        )

    // Reads every live catalog item in pages of 1000 at growing offsets, and a short or empty page
    // ends the read. If cancel fires between pages, the partial list is dropped and an empty list
    // is returned, which callers handle like an empty catalog. Example: 2500 channels are read as
    // pages of 1000, 1000 and 500 at offsets 0, 1000 and 2000, and the short third page ends the
    // loop.
    internal fun loadAllLive(
        providerKey: String,
        cancel: () -> Boolean = this::baseCancelled,
    ): List<CatalogItem> {
        val items = ArrayList<CatalogItem>()
        var offset = 0
        // Lecture du catalogue par pages de 1000 chaînes.
        while (!cancel()) {
            val page = catalogStore.items(providerKey, CatalogKind.LIVE, null, 1000, offset, true)
            if (page.isEmpty()) return items
            items.addAll(page)
            if (page.size < 1000) return items
            offset += page.size
        }
        return emptyList()
    }

    // Appends one line to lastTimings and logs it under the quavolix-epg tag.
    internal fun note(line: String) {
        lastTimings = if (lastTimings.isEmpty()) line else "$lastTimings\n$line"
        Log.i("quavolix-epg", line)
    }

    // Builds ligneOrigines from two sets of channels: those whose guide key is among the chosen
    // keys, and those targeted by fusion links. These are counted against the total channel count
    // and the per-channel origins. Any failure is logged and leaves the previous line unchanged.
    internal fun noterLigneOrigines(providerKey: String) {
        runCatching {
            val choisies = choixParCle(providerKey).keys
            // With no chosen key, the store's channel-key pairs are not read at all.
            val chainesChoisies = if (choisies.isEmpty()) {
                emptySet()
            } else {
                epgStore.chainesEtCles(providerKey)
                    .filter { it.second in choisies }
                    .map { it.first }
                    .toSet()
            }
            val chaines = chainesChoisies +
                LiensFusion.INSTANCE.cibles(liens(), providerKey, epgStore.channelNames(providerKey)).keys
            ligneOrigines = OriginesGuide.ligne(
                OriginesGuide.compter(
                    epgStore.nombreChaines(providerKey),
                    epgStore.originesParChaine(providerKey),
                    chaines,
                ),
            )
        }.onFailure { Erreurs.noter("epgcore", "compter les origines du guide", it) }
    }

    // Sets the current label. When horodaterEtape is true, it also appends "phase à N s", where N
    // is the whole seconds since nouvellesPhases, and drops the oldest entries beyond PHASES_MAX.
    // Example: a phase noted 12.7 s after the start is recorded as 12 s.
    internal fun noterPhase(phase: String, horodaterEtape: Boolean = true) {
        phaseFournisseur = phase
        if (horodaterEtape) {
            val s = if (debutPhasesMs == 0L) 0L else (SystemClock.elapsedRealtime() - debutPhasesMs) / 1000
            phasesFournisseur += "$phase à $s s"
            phasesFournisseur.let {
                while (it.size > PHASES_MAX) it.removeAt(0)
            }
        }
    }

    // Starts a new phase history; refreshProviderOnly calls it before its first noterPhase so that
    // the first stamp reads 0 s.
    internal fun nouvellesPhases() {
        phasesFournisseur.clear()
        debutPhasesMs = SystemClock.elapsedRealtime()
    }

    // Per-source offsets keyed by source key; rebuildWithSettings treats a missing key as 0.
    internal fun offsets(): Map<String, Long> =
        sourceSettings?.offsets() ?: emptyMap()

    fun oublierPays() {
        paysCache = null
    }

    // Builds the PasseGuide from the store's channel-key pairs and the saved replay archive, which
    // is read only for Xtream profiles with a replay folder and is otherwise null. It also uses
    // the current time, local midnight today, each provider channel's key normalised by
    // ChannelVariants.key, and the donor IDs of links whose donor provider is this one.
    internal fun passeDuGuide(profile: ConnectionProfile, providerKey: String): PasseGuide {
        val now = System.currentTimeMillis()
        val archive = if (profile.type == ConnectionType.XTREAM && dossierReplay != null) {
            // Lecture seule du cache d'archive déjà enregistré.
            ReplayArchiveCache.pour(dossierReplay, profile).read()?.archive
        } else null
        // Local midnight in the default time zone: the hour, minute, second and millisecond fields
        // of now are zeroed.
        val aujourdhuiMin = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // associate keeps the last pair for a repeated channel identifier.
        val providerGuideIdentifiers = epgStore.channelNames(providerKey)
            .associate { it.first to ChannelVariants.key(it.second) }
        // Identifiants donneurs des liens dont ce fournisseur est la source.
        val cibles = liens().filter { it.donneurFournisseur == providerKey }
            .map { it.donneurId }
            .toSet()
        return PasseGuide.depuis(
            epgStore.chainesEtCles(providerKey),
            archive,
            now,
            aujourdhuiMin,
            providerGuideIdentifiers,
            cibles,
        )
    }

    // Sends label, megabytes read and imported programs to progressListener and statusSink.
    // Megabytes are receivedBytes divided twice by 1024 in integers, so 5,500,000 bytes shows as
    // 5.
    internal fun progress(label: String, force: Boolean = false) {
        val now = System.nanoTime()
        // Au plus une mise à jour par seconde, sauf si elle est forcée.
        if (force || now - lastProgressNanos >= 1_000_000_000L) {
            lastProgressNanos = now
            val text = Tr.f(
                "%1\$s \u2022 %2\$d Mo lus \u2022 %3\$d programmes",
                label,
                receivedBytes / 1024L / 1024L,
                importedPrograms,
            )
            progressListener(text)
            statusSink?.invoke(text)
        }
    }

    // Provider transfers also stop when ProviderNetworkGate reports that playback has reserved the
    // network.
    internal fun providerCancelled(): Boolean =
        baseCancelled() || ProviderNetworkGate.isPlaybackReserved()

    internal fun providerFailure(record: Boolean, url: String, error: String) {
        if (record) {
            lastProviderErrorDetail = "Adresse : $url\nErreur : $error"
        }
    }

    // Returns "<label> (<first 24 characters of key>) : <reason>". A timeout of the last bounded
    // operation takes precedence over the stored status. An ERROR status with a detail adds
    // programs read and channels matched when programs were read. Any other non-blank detail is
    // used as is; otherwise the reason is unknown. A status read failure is logged and handled as
    // no status.
    internal fun raisonEchec(providerKey: String, sourceKey: String): String {
        val status = runCatching { epgStore.status(providerKey, sourceKey) }
            .onFailure { Erreurs.noter("epgcore", "lire l'état d'un guide", it) }
            .getOrNull()
        val raison = when {
            lastOperationTimedOut -> "délai dépassé"
            status != null && status.state == STATE_ERROR && !status.detail.isBlank() ->
                status.detail + if (status.programCount > 0) {
                    " (${status.programCount} programmes lus, " +
                        "${status.matchedChannelCount} chaînes reliées au catalogue)"
                } else ""
            status != null && !status.detail.isBlank() -> status.detail
            else -> "raison inconnue"
        }
        return EpgSourceSettingsLabel.of(sourceKey) + " : " + raison
    }

    // Reapplies settings to stored guides without downloading. Each prioritised source whose
    // recorded applied offset differs from the configured one (missing meaning 0) is marked to
    // re-read, sources without a recorded offset are skipped, then sources are re-ranked by
    // priority, planGarde is cleared and apresLecture runs. It returns without doing anything if
    // the schema cannot be ensured or cancel already fires.
    fun rebuildWithSettings(profile: ConnectionProfile, cancel: () -> Boolean = { false }) {
        if (!epgStore.assurerSchema() || cancel()) return
        val providerKey = catalogStore.providerKey(profile)
        val priority = priority()
        val offsets = offsets()
        // Les sources lues avec un autre décalage que celui des réglages sont à relire.
        for (sourceKey in priority) {
            val appliedOffset = epgStore.decalageApplique(providerKey, sourceKey) ?: continue
            if (appliedOffset.toLong() != (offsets[sourceKey] ?: 0L)) {
                epgStore.aRelire(providerKey, sourceKey)
            }
        }
        epgStore.reclasserSiBesoin(
            providerKey,
            RangsGuide.INSTANCE.rangs(priority),
        )
        planGarde = null
        apresLecture(providerKey)
    }

    // Refreshes external guide sources one at a time and returns what changed, plus failure,
    // no-channel and pause lines. It waits for any running preload, ensures the schema, resets
    // pass state and loads the live catalog; an empty catalog or an early cancel returns a result
    // with nothing updated. After the loop, logos, old-source cleanup, download pruning, the
    // choice check, the rebuild and the country summary run only if nothing cancelled.
    // providerUpdated and mergeDone are always false here.
    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    fun refreshAlternativesOnly(
        profile: ConnectionProfile,
        force: Boolean = false,
        minIntervalMillis: Long,
        timeoutMillis: Long = 180_000L,
        cancel: () -> Boolean = { false },
        singleSourceKey: String? = null,
    ): Result {
        attendrePrechargement(this, cancel)
        if (!epgStore.assurerSchema()) return Result(
            providerUpdated = false,
            publicUpdated = false,
            echecs = listOf(MESSAGE_SCHEMA),
        )
        cancelled = false
        lastTimings = ""
        bilans.clear()
        val debutEpoch = System.currentTimeMillis()
        rafraichirConfiguration()
        Concordance.INSTANCE.pays(activeSources().flatMap { it.countries })
        // Intervals below six hours are raised to six hours.
        val effectiveInterval = minIntervalMillis.coerceAtLeast(MIN_REFRESH_INTERVAL_MS)
        val providerKey = catalogStore.providerKey(profile)
        val liveItems = loadAllLive(providerKey)
        if (liveItems.isEmpty() || cancel()) return Result(
            providerUpdated = false,
            publicUpdated = false,
        )
        passeImport = passeDuGuide(profile, providerKey)
        reconcilierChoix(
            this,
            providerKey,
            liveItems,
            profile.type == ConnectionType.XTREAM,
        )
        val choix = choixDe(providerKey)
        val ignoredSignature = sourceSettings?.signatureNoms(providerKey).orEmpty()
        // Rattacheur construit une seule fois, à la première source qui en a besoin.
        var rattacheurCree: RattacheurGuide? = null
        // If every source is skipped, the matcher is never built; when it is built, verifierChoix
        // reuses it at the end.
        val matcher = {
            rattacheurCree
                ?: rattacheurAvecIdentifiants(this, providerKey, liveItems, choix, ignoredSignature)
                    .also { rattacheurCree = it }
        }
        val messages = ArrayList<String>()
        val sansObjet = ArrayList<String>()
        val pauses = ArrayList<String>()
        var publicUpdated = false
        importedAny = false
        val debutPays = debutBilanPays(this, providerKey)
        choixChanges = false
        // With singleSourceKey set, only that source runs, and the download pruning and country
        // summary that need a full pass are skipped.
        val sources = activeSources().filter { singleSourceKey == null || it.key == singleSourceKey }
        for (source in sources) {
            // A timed-out source clears cancelled below, so only a real cancel stops the loop
            // here.
            if (cancel() || cancelled) break
            // Without force, a source is skipped when it is fresh with up-to-date choices, its
            // failure backoff has not expired, it is in an unchanged wait, or it is paused for
            // having no channels.
            if (!force &&
                epgStore.isFresh(providerKey, source.key, effectiveInterval) &&
                choixAJour(providerKey, source.key)
            ) continue
            if (!force && System.currentTimeMillis() < (FAILED_UNTIL[source.key] ?: 0L)) continue
            if (!force && attendApresInchange(this, providerKey, source)) continue
            if (!force && enPauseSansObjet(providerKey, source.key)) continue
            // A missing temp directory counts as unlimited space. When space is short, the source
            // is listed in pauses and backed off for 7,200,000 ms, which is two hours.
            val libre = tempDir?.usableSpace ?: Long.MAX_VALUE
            if (!PlaceGuide.INSTANCE.assez(libre, epgStore.hasPublished(providerKey, source.key))) {
                pauses.add(PlaceGuide.INSTANCE.ligne(EpgManager.guideSourceLabel(source.key), libre))
                FAILED_UNTIL[source.key] = System.currentTimeMillis() + 2L * 60 * 60 * 1000
                continue
            }
            val dl = downloader
            // With a downloader, the budget is at least EXTERNAL_SOURCE_MAX_MS, so the default
            // 180,000 ms becomes 1,200,000 ms.
            val budget = if (dl != null) maxOf(timeoutMillis, EXTERNAL_SOURCE_MAX_MS) else timeoutMillis
            lastFailureTransient = false
            // matcher() is called inside the budget, so building the matcher counts against this
            // source's time; no progress is forwarded.
            val good = bounded(budget, { }, cancel) {
                syncExternal(providerKey, source, matcher())
            }
            if (lastOperationTimedOut) {
                // Le dépassement du budget de cette source ne doit pas annuler la suivante.
                cancelled = false
            }
            // Success clears the backoff. A failure sets one from failureRetryDelayMs unless the
            // caller cancelled, so a user cancel never marks the source as failed.
            if (good) {
                FAILED_UNTIL.remove(source.key)
            } else if (!cancel()) {
                FAILED_UNTIL[source.key] =
                    failureRetryDelayMs(lastFailureTransient || lastOperationTimedOut) +
                        System.currentTimeMillis()
            }
            // For a good source, the last bilan with its key decides whether the public guide
            // counts as updated and whether to hold the source back two hours as unchanged. The
            // joined URLs are then stored as the applied address.
            if (good) {
                val issue = bilans.lastOrNull { it.cle == source.key }?.issue
                if (AttenteGuideInchange.INSTANCE.estUneMiseAJour(issue)) publicUpdated = true
                if (AttenteGuideInchange.INSTANCE.aAttendre(
                        issue,
                        epgStore.isFresh(providerKey, source.key, effectiveInterval),
                    )
                ) {
                    INCHANGE_UNTIL[source.key] = System.currentTimeMillis() + 2L * 60 * 60 * 1000
                } else {
                    INCHANGE_UNTIL.remove(source.key)
                }
                epgStore.setAdresseAppliquee(providerKey, source.key, source.urls.joinToString("|"))
                continue
            }
            // Reasons are collected only when nothing cancelled. A source whose status detail
            // means no channel, and that did not time out, goes to sansObjet with a seven-day
            // pause of 604,800,000 ms. Other failures go to messages with the normal retry delay.
            // PauseGuide.doitDire decides whether the pause is listed.
            if (!cancel() && !cancelled) {
                val raison = raisonEchec(providerKey, source.key)
                val detail = runCatching { epgStore.status(providerKey, source.key)?.detail }
                    .onFailure { Erreurs.noter("epgcore", "lire l'état d'un guide", it) }
                    .getOrNull()
                val estSansObjet = !lastOperationTimedOut && GuideSansChaine.INSTANCE.estSansObjet(detail)
                if (estSansObjet) sansObjet.add(raison) else messages.add(raison)
                val pause = if (estSansObjet) {
                    7L * 24 * 60 * 60 * 1000
                } else {
                    failureRetryDelayMs(lastFailureTransient || lastOperationTimedOut)
                }
                if (PauseGuide.INSTANCE.doitDire(pause)) {
                    pauses.add(PauseGuide.INSTANCE.ligne(EpgManager.guideSourceLabel(source.key), pause))
                }
            }
        }

        // Each step after the loop rechecks cancellation, so a cancel during the loop skips all of
        // them. Logo errors are logged and do not fail the pass.
        if (!cancel() && !cancelled) {
            runCatching { telechargerLogos(this, cancel) }
                .onFailure { Erreurs.noter("epgcore", "télécharger les logos des chaînes de guide", it) }
        }
        if (!cancel() && !cancelled) oublierSourcesAnciennes(providerKey)
        // Rangement des téléchargements seulement après une passe sur toutes les sources.
        if (!cancel() && !cancelled && singleSourceKey == null) {
            // Keeps only downloads whose keys derive from the active sources' URLs.
            downloader?.garderSeulement(
                activeSources().flatMap { it.urls }.map { downloadKey(it) }.toSet(),
            )
        }
        if (!cancel() && !cancelled) {
            // Uses the matcher built during the loop, or a new one if no source needed it.
            verifierChoix(
                providerKey,
                rattacheurCree ?: rattacheur(liveItems, choix, ignoredSignature, providerKey),
            )
        }
        // Rebuild errors are logged, not thrown, so the result is still returned.
        if (choixChanges && !cancel()) runCatching { rebuildWithSettings(profile, cancel) }
            .onFailure { Erreurs.noter("epgcore", "appliquer les guides choisis changés", it) }
        // The country summary is finished only for a full pass with no failure messages, when
        // debutBilanPays returned a start.
        if (debutPays != null && singleSourceKey == null && messages.isEmpty() && !cancel() && !cancelled) {
            finBilanPays(this, providerKey, debutPays, liveItems)
        }
        // The reading times of fallback sources are summed into one timing note.
        val secours = bilans.filter { SourcesRangees.INSTANCE.estSecours(it.cle) }
        if (secours.isNotEmpty()) {
            val secondes = secours.sumOf { it.dureeS.toLong() }
            note("Guides de secours : ${secours.size} lu(s), $secondes s de plus")
        }
        val nomsIgnores = rattacheurCree?.nomsIgnores
        val finEpoch = System.currentTimeMillis()
        // Ignored-name count and examples are zero and empty when no matcher was built.
        dernierBilanJson = BilanImport(
            debutEpoch,
            finEpoch,
            bilans.toList(),
            null,
            nomsIgnores?.nombre ?: 0,
            nomsIgnores?.exemples?.toList() ?: emptyList(),
        ).versJson()
        return Result(
            providerUpdated = false,
            publicUpdated = publicUpdated,
            mergeDone = false,
            echecs = messages,
            sansObjet = sansObjet,
            pauses = pauses,
        )
    }

    // Refreshes the provider's own guide, for Xtream profiles only. It returns false without work
    // when the provider guide is inactive or, unless forced, its provider source is still fresh
    // with the interval raised to at least six hours. The TELECHARGER phase only downloads, with
    // an empty matcher and no catalog read or pass. Otherwise an empty catalog returns false, and
    // a non-empty one builds the pass and hands syncProvider a matcher over the live items.
    internal fun refreshProviderInternal(
        profile: ConnectionProfile,
        force: Boolean = false,
        minIntervalMillis: Long,
        phase: PhaseGuide = PhaseGuide.TOUT,
    ): Boolean {
        cancelled = false
        if (profile.type != ConnectionType.XTREAM) return false
        val effectiveInterval = minIntervalMillis.coerceAtLeast(MIN_REFRESH_INTERVAL_MS)
        val providerKey = catalogStore.providerKey(profile)
        if (!guideFournisseurActif(this, providerKey)) return false
        if (!force && epgStore.isFresh(providerKey, "PROVIDER_DIRECT_0358", effectiveInterval)) return false
        // Téléchargement seul : sans catalogue ni passe.
        if (phase == PhaseGuide.TELECHARGER) {
            return syncProvider(
                profile,
                providerKey,
                rattacheur(emptyList()),
                phase,
            )
        }
        val liveItems = loadAllLive(providerKey)
        if (liveItems.isEmpty()) return false
        passeImport = passeDuGuide(profile, providerKey)
        return syncProvider(
            profile,
            providerKey,
            rattacheur(liveItems, fournisseur = providerKey),
            phase,
        )
    }

    // Resets the stop reason, copied bytes, timeout flag and phase history, then checks the
    // schema, failing with MESSAGE_SCHEMA. It then runs refreshProviderInternal inside bounded()
    // with the caller's timeout, listener and cancellation. mergeFraction returns to -1 in every
    // case, including when an exception propagates.
    internal fun refreshProviderOnly(
        profile: ConnectionProfile,
        force: Boolean = false,
        minIntervalMillis: Long,
        timeoutMillis: Long = 180_000L,
        listener: (String) -> Unit = { },
        externalCancellation: () -> Boolean = { false },
        phase: PhaseGuide = PhaseGuide.TOUT,
    ): Boolean {
        raisonArret = ""
        octetsCopieComplete = 0
        lastOperationTimedOut = false
        nouvellesPhases()
        noterPhase("vérification de la base du guide")
        if (!epgStore.assurerSchema()) {
            lastProviderErrorDetail = MESSAGE_SCHEMA
            return false
        }
        noterPhase("base vérifiée")
        try {
            val refreshed = bounded(timeoutMillis, listener, externalCancellation) {
                lastProviderErrorDetail = null
                phaseFournisseur = ""
                refreshProviderInternal(profile, force, minIntervalMillis, phase)
            }
            if (!refreshed) return false
            // Efface l'interruption laissée par le dépassement du budget.
            if (lastOperationTimedOut) Thread.interrupted()
        } finally { mergeFraction = -1f }
        // Reached only when refreshProviderInternal reported success, even if the budget ran out
        // afterwards.
        return true
    }

    // Milliseconds since the last byte on the elapsed-realtime clock, or 0 when no byte has been
    // recorded.
    internal fun silenceMs(): Long {
        val dernierOctet = dernierOctetMs
        if (dernierOctet == 0L) return 0L
        return SystemClock.elapsedRealtime() - dernierOctet
    }

    data class ProgrammeEssai(
        val debut: Long,
        val fin: Long,
        val titre: String,
    )

    // Outcome of a refresh: the update flags plus user-facing lines for failures, sources with no
    // channel, and pauses.
    data class Result(
        val providerUpdated: Boolean,
        val publicUpdated: Boolean,
        val mergeDone: Boolean = false,
        val echecs: List<String> = emptyList(),
        val sansObjet: List<String> = emptyList(),
        val pauses: List<String> = emptyList(),
    ) {
        /**
         * True when any of the three update flags is set.
         */
        val anyUpdated: Boolean get() = providerUpdated || publicUpdated || mergeDone
    }

    companion object {
        /**
         * 1,200,000 ms, which is 20 minutes.
         */
        const val EXTERNAL_SOURCE_MAX_MS = 20L * 60 * 1000L
        /**
         * 432,000,000 ms, which is 120 hours.
         */
        const val FUTURE_WINDOW_MS = 120L * 60 * 60 * 1000L
        const val MIN_EXTERNAL_MATCHED_CHANNELS = 3
        /**
         * 21,600,000 ms, which is six hours, the floor for every refresh interval.
         */
        const val MIN_REFRESH_INTERVAL_MS = 6L * 60 * 60 * 1000L
        /**
         * 604,800,000 ms, which is seven days.
         */
        const val PAST_WINDOW_MS = 7L * 24 * 60 * 60 * 1000L
        /**
         * Cap on the phase history entries kept by noterPhase.
         */
        private const val PHASES_MAX = 40
        const val STATE_CANCELLED = "CANCELLED"
        const val STATE_ERROR = "ERROR"
        const val STATE_OK = "OK"
        const val STATE_RUNNING = "RUNNING"

        /**
         * Shared cached pool of daemon threads named quavoLix-close; being daemon threads, they
         * never keep the process alive.
         */
        val CLOSE_WORKER: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "quavoLix-close").apply { isDaemon = true }
        }

        /** Heure avant laquelle une source en échec n'est pas réessayée. */
        val FAILED_UNTIL = ConcurrentHashMap<String, Long>()

        /** Heure avant laquelle une source inchangée n'est pas relue. */
        val INCHANGE_UNTIL = ConcurrentHashMap<String, Long>()

        /**
         * Rebuilt on every read, so the translation and settings path are current.
         */
        val MESSAGE_SCHEMA: String
            get() = Tr.f(
                "Le guide n'a pas pu être mis à jour (base de données). " +
                    "Réessayer ou Réinitialiser le guide dans %1\$s.",
                CheminReglages.ici(DestinationReglage.GUIDE),
            )

        /**
         * Guide label followed by at most the first 24 characters of the source key.
         */
        object EpgSourceSettingsLabel {
            fun of(sourceKey: String): String =
                EpgManager.guideSourceLabel(sourceKey) + " (" + sourceKey.take(24) + ")"
        }
    }
}
