/*
 * Coordinates every network use of the provider account: one API permit at a time, counted stream
 * transfers, image downloads, and a watch session that preempts the others. All mutable state is
 * guarded by the single state monitor. Waiters loop on short wait slices, and every change ends
 * with notifyAll so they recheck at once. Decisions are delegated to ReglePermisFournisseur, fed
 * from values read under the lock; disconnects, logging and listener calls happen after leaving
 * it. Callers call enterForeground then authorizeRequests, open a watch session to get the id that
 * acquireMediaLease needs, and release each lease they obtain.
 */
package com.quavolix.app.provider

import com.quavolix.app.messages.Erreurs
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

object ProviderSessionModule {
    /**
     * Wait slices bound how long a waiter sleeps before rechecking, even if no notifyAll arrives.
     */
    private const val API_WAIT_SLICE_MS = 50L
    private const val DEFAULT_BUSY_RETRY_MS = 5000L
    private const val DEFAULT_RATE_LIMIT_MS = 60000L
    const val DEMANDE_IMAGE = "image_fournisseur"
    const val DEMANDE_TRANSFERT = "transfert_flux"
    private const val FIN_LECTURE_WAIT_SLICE_MS = 250L
    private const val MAX_BUSY_RETRY_MS = 15000L
    /**
     * Upper bound for a reported cooldown, one day in milliseconds.
     */
    private const val MAX_RATE_LIMIT_MS = 24 * 60 * 60 * 1000L
    private const val MEDIA_DRAIN_WAIT_SLICE_MS = 25L
    private const val MIN_BUSY_RETRY_MS = 2000L
    private const val MIN_RATE_LIMIT_MS = 5000L
    const val STREAM_REOPEN_GAP_MS = 2000L
    private const val STREAM_WAIT_SLICE_MS = 100L

    /**
     * Permit for one API request, valid only on the thread that acquired it and only within the
     * lifecycle epoch it was issued in; attach and release both check these.
     */
    class ApiLease(
        internal val ownerThread: Thread,
        internal val lifecycleEpoch: Long,
        internal val id: Long,
        internal val demande: String,
        internal val maintenance: Boolean = false,
    ) {
        /**
         * Flags are volatile because wasPreempted and the owner thread read them without taking
         * the state lock.
         */
        @Volatile
        internal var coupeParFiche = false

        @Volatile
        internal var preemptedByPlayback = false
    }

    /**
     * Image download permit; kept in imageLeases so that suspendRequests and openWatchSession can
     * mark it cut and disconnect its connection.
     */
    class ImageLease(
        internal val lifecycleEpoch: Long,
    ) {
        @Volatile
        internal var connection: HttpURLConnection? = null

        @Volatile
        internal var coupee = false
    }

    /**
     * Media transfer permit; session is the watch session id, or -1 for a send lease. attenteMs is
     * total time spent waiting and pauseMs the part spent in reopen pauses.
     */
    class MediaLease internal constructor(
        internal val session: Long,
        val attenteMs: Long = 0L,
        val pauseMs: Long = 0L,
    )

    /**
     * Consistent copy of the shared state, read under one lock acquisition.
     */
    data class Snapshot internal constructor(
        val foreground: Boolean,
        val authorized: Boolean,
        val watchActive: Boolean,
        val watchSession: Long,
        val apiActive: Boolean,
        val mediaTransfers: Int,
        val cooldownMs: Long,
    )

    data class ProviderCapabilities(
        val allowedOutputFormats: List<String> = emptyList(),
        val maxConnections: Int? = null,
        val activeConnections: Int? = null,
    )

    fun interface WatchListener {
        fun onWatchSessionChanged(active: Boolean, session: Long)
    }

    /**
     * Monitor for every mutable field below and for wait/notifyAll between acquirers and
     * releasers.
     */
    private val state = Object()
    /**
     * Copy-on-write, so notifyWatch iterates a snapshot and listeners may be added or removed
     * outside the lock, even during a notification.
     */
    private val listeners = CopyOnWriteArrayList<WatchListener>()
    private val imageLeases = hashSetOf<ImageLease>()

    /** Plafond local des démarrages de flux par fenêtre glissante. */
    const val STREAM_START_WINDOW_MS = 60_000L
    const val MAX_STREAM_STARTS_PER_WINDOW = 15

    /** Démarrages récents de flux ; une session ne compte qu'une fois. */
    private val streamStartsNanos = ArrayDeque<Long>()
    /**
     * Sessions already counted as a stream start, so that reacquiring a transfer for the same
     * session does not count again.
     */
    private val startedSessions = hashSetOf<Long>()

    private var providerCapabilities = ProviderCapabilities()

    private var foreground: Boolean = false
    private var authorized: Boolean = false
    private var watchActive: Boolean = false
    private var watchSession: Long = 0L
    /**
     * Incremented by suspendRequests; a lease from an older epoch fails every attach check
     * afterwards.
     */
    private var lifecycleEpoch: Long = 0L
    private var apiLease: ApiLease? = null
    private var apiConnection: HttpURLConnection? = null
    private var apiSequence: Long = 0L
    /**
     * Number of media and send leases currently held; releaseMediaLease never lets it go below
     * zero.
     */
    private var mediaTransfers: Int = 0
    /**
     * Meaningful only while cooldownAbonnement matches the active subscription.
     */
    private var cooldownUntilNanos: Long = 0L
    private var teleOccupe: Boolean = false
    /**
     * Zero means no stream has been closed yet; msDepuisFermetureLocked then returns null.
     */
    private var lastStreamClosedNanos: Long = 0L
    /**
     * First transfer failure recorded for a watch session; cleared whenever the session changes.
     */
    private var rejectedMedia: Pair<Long, IOException>? = null

    private var abonnementActif: String? = null
    /**
     * Subscription that was active when the cooldown was set.
     */
    private var cooldownAbonnement: String? = null
    /**
     * The nanoTime fields below use zero as "none" and are converted to elapsed milliseconds, or
     * null, before being passed to the rules.
     */
    private var derniereFicheNanos: Long = 0L
    private var ficheEnAttenteDepuisNanos: Long = 0L
    private var coupureFermeeNanos: Long = 0L

    /** Libère le fournisseur occupé par la télévision et note la fermeture du flux. */
    fun libererTele() {
        // The close time is stamped only on a real release, but waiters are woken either way.
        synchronized(state) {
            if (teleOccupe) {
                teleOccupe = false
                lastStreamClosedNanos = System.nanoTime()
            }
            state.notifyAll()
        }
    }

    /**
     * La lecture a besoin du compte : accès à l’app ET session active, avec
     * l’API libre et aucun cooldown en cours.
     */
    val isPlaybackReady: Boolean
        get() {
            // Every condition is read under one lock, so they describe a single moment.
            return synchronized(state) {
                foreground &&
                    authorized &&
                    watchActive &&
                    apiLease == null &&
                    remainingCooldownMsLocked() == 0L
            }
        }

    /** Vrai tant qu’une maintenance serait refusée à cause d’une fiche récente. */
    fun calmeApresFiche(): Boolean = synchronized(state) {
        // Null when no fiche was ever recorded, otherwise the milliseconds since the last one,
        // e.g. 1500 ms ago gives 1500.
        !ReglePermisFournisseur.maintenanceAccordee(
            derniereFicheNanos.takeIf { it != 0L }?.let { (System.nanoTime() - it) / 1_000_000L },
        )
    }

    /**
     * Null when no fiche request is waiting; otherwise the milliseconds since the oldest waiting
     * one started.
     */
    fun attenteFicheMs(): Long? = synchronized(state) {
        ficheEnAttenteDepuisNanos.takeIf { it != 0L }?.let { (System.nanoTime() - it) / 1_000_000L }
    }

    fun abonnementActif(): String? = synchronized(state) { abonnementActif }

    /** Change d’abonnement (Xtream). */
    fun changerAbonnement(id: String?) {
        // Choosing the same id again keeps the fiche timestamps. A real change clears the last
        // fiche time and the pause after a cut; an older cooldown is then ignored by
        // remainingCooldownMsLocked when memeAbonnement reports a different subscription.
        synchronized(state) {
            if (id == abonnementActif) return@synchronized
            abonnementActif = id
            derniereFicheNanos = 0L
            coupureFermeeNanos = 0L
            state.notifyAll()
        }
    }

    /** Extensions à essayer pour un flux en direct, filtrées par les formats annoncés. */
    fun liveExtensionCandidates(requested: String, actual: String): List<String> = synchronized(state) {
        // Same normalization as updateProviderCapabilities, so values compare directly with the
        // stored formats.
        fun normalize(value: String) = value.trim().trimStart('.').lowercase(Locale.ROOT)
        // A blank request falls back to "ts", and a blank actual value falls back to the request.
        val safeRequested = normalize(requested).ifBlank { "ts" }
        val safeActual = normalize(actual).ifBlank { safeRequested }
        val allowed = providerCapabilities.allowedOutputFormats
        val candidates = mutableListOf<String>()
        fun add(value: String) {
            val safe = normalize(value)
            if (safe.isNotBlank() && safe !in candidates) candidates += safe
        }
        // Without announced formats, the request then the actual value are tried, duplicates
        // removed.
        if (allowed.isEmpty()) {
            add(safeRequested)
            add(safeActual)
        } else {
            if (safeRequested in allowed) add(safeRequested)
            if (safeActual in allowed) add(safeActual)
            allowed.forEach(::add)
            // Reached only when every announced format normalizes to blank; the unfiltered values
            // are used instead.
            if (candidates.isEmpty()) {
                add(safeRequested)
                add(safeActual)
            }
        }
        candidates
    }

    fun isNetworkAllowed(): Boolean = synchronized(state) { foreground && authorized }

    fun occupeParTele(): Boolean = synchronized(state) { teleOccupe }

    /** Occupe le fournisseur pour la télévision et compte un démarrage de flux. */
    fun occuperParTele() {
        synchronized(state) {
            // Each call counts a start in the burst window, without the per-session deduplication
            // used by acquireMediaLease.
            teleOccupe = true
            streamStartsNanos.addLast(System.nanoTime())
            state.notifyAll()
        }
    }

    /** Démarre le décompte de la politesse inter-flux (appelé à la fermeture du flux). */
    fun fluxTeleFerme() {
        // Unlike libererTele, this always stamps the close time, restarting the reopen gap.
        synchronized(state) {
            lastStreamClosedNanos = System.nanoTime()
            state.notifyAll()
        }
    }

    fun fournisseurLibre(): Boolean = synchronized(state) {
        // Television use counts as busy just like an active watch session.
        ReglePermisFournisseur.fournisseurLibre(watchActive || teleOccupe, mediaTransfers)
    }

    /**
     * Attend que le fournisseur soit libre tant que [continuer] le demande.
     * Renvoie faux en cas de délai dépassé, d’abandon ou d’interruption.
     */
    fun attendreFinDeLecture(timeoutMs: Long = Long.MAX_VALUE, continuer: () -> Boolean): Boolean {
        // Long.MAX_VALUE means no deadline, and avoids computing an overflowing limit.
        val limiteNanos = if (timeoutMs == Long.MAX_VALUE) {
            Long.MAX_VALUE
        } else {
            System.nanoTime() + timeoutMs * 1_000_000L
        }
        // The continuer callback is evaluated outside the lock, between slices.
        while (continuer() && !Thread.currentThread().isInterrupted) {
            synchronized(state) {
                // The check comes before the deadline test, so a provider freed at the last moment
                // still returns true.
                if (ReglePermisFournisseur.fournisseurLibre(watchActive || teleOccupe, mediaTransfers)) return true
                if (System.nanoTime() >= limiteNanos) return false
                try {
                    state.wait(FIN_LECTURE_WAIT_SLICE_MS)
                } catch (error: InterruptedException) {
                    // The interrupt flag is restored for the caller.
                    Thread.currentThread().interrupt()
                    return false
                }
            }
        }
        return false
    }

    fun msDepuisDerniereFermeture(): Long? = synchronized(state) { msDepuisFermetureLocked(System.nanoTime()) }

    private fun msDepuisFermetureLocked(nowNanos: Long): Long? {
        if (lastStreamClosedNanos == 0L) return null
        // Milliseconds since the last close, truncated, e.g. 2.7 ms gives 2.
        return (nowNanos - lastStreamClosedNanos) / 1_000_000L
    }

    /**
     * Oublie les démarrages sortis de la fenêtre et renvoie l’attente en ms
     * avant qu’un nouveau flux puisse démarrer (0 si aucune).
     */
    private fun cadenceNouveauFluxMsLocked(nowNanos: Long): Long {
        // Example: with 15 starts in the window and the oldest 50000 ms ago, the wait is 10000 + 1
        // = 10001 ms. The +1 keeps a sub-millisecond remainder from rounding down to 0.
        val fenetreNanos = STREAM_START_WINDOW_MS * 1_000_000L
        // Starts exactly one window old are dropped, since the comparison uses >=.
        while (streamStartsNanos.isNotEmpty() && nowNanos - streamStartsNanos.first() >= fenetreNanos) {
            streamStartsNanos.removeFirst()
        }
        if (streamStartsNanos.size >= MAX_STREAM_STARTS_PER_WINDOW) {
            return (streamStartsNanos.first() + fenetreNanos - nowNanos) / 1_000_000L + 1L
        }
        return 0L
    }

    fun nextStreamWaitMs(): Long = synchronized(state) {
        val maintenant = System.nanoTime()
        // Asked as if no transfer and no API permit were active, so only the reopen gap after the
        // last close matters here.
        val transfert = ReglePermisFournisseur.demandeTransfert(
            0,
            false,
            msDepuisFermetureLocked(maintenant),
            STREAM_REOPEN_GAP_MS,
        )
        // The longer of the reopen pause and the burst wait. The cadence call also prunes expired
        // starts.
        maxOf(
            if (transfert is ReglePermisFournisseur.Transfert.AttendrePause) transfert.ms else 0L,
            maxOf(cadenceNouveauFluxMsLocked(maintenant), 0L),
        )
    }

    fun enterForeground() {
        synchronized(state) {
            foreground = true
            state.notifyAll()
        }
    }

    fun suspendRequests() {
        val connections: List<HttpURLConnection>
        val wasWatching: Boolean
        val session: Long
        // Everything is revoked in one section, so no acquirer can observe a half-suspended state.
        synchronized(state) {
            foreground = false
            authorized = false
            // A new epoch invalidates leases issued before it and makes pending API requests see a
            // stale epoch.
            lifecycleEpoch++
            apiLease?.preemptedByPlayback = true
            connections = buildList {
                apiConnection?.let(::add)
                imageLeases.forEach { lease ->
                    lease.coupee = true
                    lease.connection?.let(::add)
                }
            }
            apiConnection = null
            wasWatching = watchActive
            watchActive = false
            // The session number moves even when not watching, so any acquireMediaLease still
            // waiting on the old id is cancelled.
            watchSession++
            session = watchSession
            rejectedMedia = null
            state.notifyAll()
        }
        // Disconnects and listener calls happen after releasing the lock, because they may block
        // or call back into this module.
        connections.forEach { runCatching { it.disconnect() } }
        if (wasWatching) notifyWatch(false, session)
    }

    fun authorizeRequests(): Boolean = synchronized(state) {
        // Authorization is refused in the background, so enterForeground must come first.
        if (!foreground) return false
        authorized = true
        state.notifyAll()
        true
    }

    @Throws(InterruptedIOException::class)
    fun openWatchSession(): Long {
        val connections: List<HttpURLConnection>
        val session: Long
        synchronized(state) {
            // Cancels the caller with an I/O error rather than opening a session without
            // authorization.
            if (!foreground || !authorized) throw InterruptedIOException("Network action not authorized")
            watchActive = true
            // Each opening gets a fresh id; transfers must be requested with this exact value.
            watchSession++
            session = watchSession
            rejectedMedia = null
            // Playback takes priority: the running API request and image downloads are marked cut
            // and their connections disconnected.
            apiLease?.preemptedByPlayback = true
            connections = buildList {
                apiConnection?.let(::add)
                imageLeases.forEach { lease ->
                    lease.coupee = true
                    lease.connection?.let(::add)
                }
            }
            state.notifyAll()
        }
        connections.forEach { runCatching { it.disconnect() } }
        notifyWatch(true, session)
        return session
    }

    fun closeWatchSession(session: Long? = null) {
        val closedSession: Long
        synchronized(state) {
            // A close for an older session is ignored, so it cannot end a newer one; null closes
            // whichever session is active.
            if (!watchActive || session != null && session != watchSession) return
            watchActive = false
            // Incrementing on close makes any media wait tied to the closed id fail its next
            // check.
            watchSession++
            closedSession = watchSession
            rejectedMedia = null
            state.notifyAll()
        }
        notifyWatch(false, closedSession)
    }

    /**
     * Television use counts as watching here too.
     */
    fun isWatchActive(): Boolean = synchronized(state) { watchActive || teleOccupe }

    fun acquireApiLease(
        demande: String = "",
        maintenance: Boolean = false,
    ): ApiLease? {
        // Fiche requests are recorded while waiting and may cut a maintenance permit. Maintenance
        // requests give up when too close to a fiche.
        val estFiche = ReglePermisFournisseur.estFiche(demande)
        val debutNanos = System.nanoTime()
        // The epoch is captured once; if suspendRequests runs during the wait, etatLocked reports
        // it as changed.
        val epochDemande = synchronized(state) { lifecycleEpoch }
        var enAttente = false
        try {
            // Each pass takes the lock, decides, then performs any disconnect or log line outside
            // it before trying again.
            while (true) {
                var aFermer: HttpURLConnection? = null
                var aNoter: String? = null
                val abandonner = synchronized(state) {
                    if (Thread.currentThread().isInterrupted) return@synchronized true
                    val maintenant = System.nanoTime()
                    if (estFiche) {
                        // Refreshed on every pass, so a waiting fiche keeps maintenance from being
                        // granted.
                        derniereFicheNanos = maintenant
                        // Only the first waiting fiche sets the start, so attenteFicheMs measures
                        // the oldest wait.
                        if (ficheEnAttenteDepuisNanos == 0L) ficheEnAttenteDepuisNanos = debutNanos
                        apiLease?.let { courant ->
                            // Une fiche peut couper la maintenance en cours.
                            if (
                                ReglePermisFournisseur.ficheCoupeLaMaintenance(
                                    demande, courant.maintenance, courant.preemptedByPlayback,
                                )
                            ) {
                                courant.coupeParFiche = true
                                courant.preemptedByPlayback = true
                                // The cut connection is taken out of the shared field here and
                                // disconnected after the lock is released.
                                aFermer = apiConnection
                                apiConnection = null
                            }
                        }
                        val attente = (maintenant - debutNanos) / 1_000_000L
                        // The wait is logged at most once per call.
                        if (!enAttente && ReglePermisFournisseur.attenteANoter(attente)) {
                            enAttente = true
                            val attenteS = attente / 1000L
                            // When no API permit is held, the wait is attributed to a transfer
                            // still closing.
                            val porteur = apiLease?.demande ?: "fermeture d'un transfert"
                            aNoter = "Fiche : la demande « $demande » attend le fournisseur depuis $attenteS s ; " +
                                "permis tenu par « $porteur »"
                        }
                    } else {
                        // Une maintenance refusée trop tôt après une fiche abandonne.
                        if (
                            maintenance &&
                            !ReglePermisFournisseur.maintenanceAccordee(
                                derniereFicheNanos.takeIf { it != 0L }?.let {
                                    (maintenant - it) / 1_000_000L
                                },
                            )
                        ) {
                            return@synchronized true
                        }
                    }
                    // Fermeture ou journal à faire hors section critique avant de redemander.
                    if (aFermer != null || aNoter != null) return@synchronized false
                    when (
                        ReglePermisFournisseur.demandeApi(etatLocked(epochDemande))
                    ) {
                        ReglePermisFournisseur.Decision.ACCORDEE -> {
                            // The sequence gives each permit a distinct id.
                            apiSequence++
                            val nouveau = ApiLease(
                                Thread.currentThread(),
                                lifecycleEpoch,
                                apiSequence,
                                demande,
                                maintenance,
                            )
                            apiLease = nouveau
                            // Non-local return from the inline synchronized block; the finally
                            // below still runs.
                            return nouveau
                        }

                        ReglePermisFournisseur.Decision.ATTENDRE -> {
                            try {
                                // The wait releases the lock, so releases and notifications can
                                // proceed meanwhile.
                                state.wait(API_WAIT_SLICE_MS)
                            } catch (error: InterruptedException) {
                                Thread.currentThread().interrupt()
                                return@synchronized true
                            }
                            return@synchronized false
                        }

                        else -> return@synchronized true
                    }
                }
                aFermer?.let { runCatching { it.disconnect() } }
                aNoter?.let(Erreurs::noterLigne)
                if (abandonner) return null
            }
        } finally {
            if (estFiche) {
                // Nettoyage même si la requête échoue par exception. L'identité de
                // départ évite d'effacer l'attente d'une fiche plus récente entrée
                // entre-temps dans la même section critique.
                synchronized(state) {
                    // Cleared only if this call set the value, so a later fiche's wait time is not
                    // lost.
                    if (ficheEnAttenteDepuisNanos == debutNanos) ficheEnAttenteDepuisNanos = 0L
                }
            }
        }
    }

    /** Instantané de l’état pour la règle, lu dans la section critique. */
    private fun etatLocked(epoque: Long): ReglePermisFournisseur.Etat =
        ReglePermisFournisseur.Etat(
            foreground,
            authorized,
            epoque == lifecycleEpoch,
            watchActive,
            mediaTransfers,
            remainingCooldownMsLocked(),
            apiLease != null,
            ReglePermisFournisseur.pauseApresCoupure(
                coupureFermeeNanos.takeIf { it != 0L }?.let { (System.nanoTime() - it) / 1_000_000L },
            ),
        )

    /** Attend le permis de transfert du flux pour la session de lecture [sessionId]. */
    fun acquireMediaLease(sessionId: Long): MediaLease {
        // attenteMs is measured from here across all passes.
        val demandeNanos = System.nanoTime()
        var attenteCumuleNanos = 0L
        // The lock is held for the whole loop, except inside wait.
        synchronized(state) {
            while (true) {
                // À chaque itération, donc après un réveil d’attente : la
                // session peut être devenue périmée pendant le wait.
                if (!foreground || !authorized || !watchActive || sessionId != watchSession) {
                    throw InterruptedIOException("Playback request cancelled")
                }
                // While the television occupies the provider, the request fails at once instead of
                // waiting.
                if (teleOccupe) throw InterruptedIOException("Provider busy with TV")

                // Sans consommer : l’échec reste transmis tant que la session est la même.
                val session = sessionId
                // The stored exception instance itself is rethrown, and is not cleared, so every
                // attempt in that session fails the same way.
                rejectedMedia
                    ?.takeIf { it.first == session }
                    ?.let { (_, error) -> throw error }

                val maintenant = System.nanoTime()

                val transfert = ReglePermisFournisseur.demandeTransfert(
                    mediaTransfers,
                    apiLease != null,
                    msDepuisFermetureLocked(maintenant),
                    STREAM_REOPEN_GAP_MS,
                )

                // Only the first grant for a session counts against the start cap.
                val nouveauFlux = session !in startedSessions
                val attenteRafale = if (
                    transfert == ReglePermisFournisseur.Transfert.Accorde && nouveauFlux
                ) {
                    cadenceNouveauFluxMsLocked(maintenant)
                } else 0L

                // A grant needs both the transfer rule and the start cap; a burst wait falls
                // through to a short wait.
                if (transfert == ReglePermisFournisseur.Transfert.Accorde && attenteRafale <= 0L) {
                    // A second local check on the transfer count; a refusal here is treated as a
                    // broken invariant, not a reason to wait.
                    val garde = ReglePermisFournisseur.gardeTransfert(mediaTransfers)
                    if (garde == ReglePermisFournisseur.Garde.AUTORISE) {
                        if (nouveauFlux && startedSessions.add(session)) {
                            streamStartsNanos.addLast(maintenant)
                            // Borne le journal des sessions déjà démarrées.
                            if (startedSessions.size > 64) startedSessions.retainAll(setOf(session))
                        }
                        // Each grant must be paired with releaseMediaLease, which decrements this
                        // count.
                        mediaTransfers++
                        return MediaLease(
                            sessionId,
                            (maintenant - demandeNanos) / 1_000_000L,
                            attenteCumuleNanos / 1_000_000L,
                        )
                    }
                    // Leaves the loop and the lock so the anomaly is logged outside it.
                    break
                }
                // Attente par tranches courtes, réveillée par notifyAll.
                val duree = when (transfert) {
                    is ReglePermisFournisseur.Transfert.AttendrePause ->
                        transfert.ms.coerceIn(1L, STREAM_WAIT_SLICE_MS)

                    ReglePermisFournisseur.Transfert.AttendreFermeture ->
                        MEDIA_DRAIN_WAIT_SLICE_MS

                    // Cadence des nouveaux flux : attente bornée avant de recompter.
                    else ->
                        attenteRafale.coerceIn(1L, STREAM_WAIT_SLICE_MS)
                }
                // Every wait lasts between 1 and 100 ms, or 25 ms while a transfer closes, after
                // which all checks run again.
                try {
                    state.wait(duree)
                } catch (error: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw InterruptedIOException("Playback request interrupted")
                }
                // Only reopen pauses accumulate into pauseMs; drain and burst waits count only in
                // attenteMs.
                if (transfert is ReglePermisFournisseur.Transfert.AttendrePause) {
                    attenteCumuleNanos += System.nanoTime() - maintenant
                }
            }
        }
        // Derrière le permis, le garde local a rejeté un second transfert :
        // c'est un défaut d'invariant et non un état utilisateur.
        signalerGardeFou(DEMANDE_TRANSFERT)
        throw InterruptedIOException("Second transfer refused")
    }

    /** Réserve un transfert du flux pour un envoi, abandonné dès que [annulation] le demande. */
    fun acquireEnvoiLease(annulation: () -> Boolean): MediaLease {
        // Unlike acquireMediaLease, there is no foreground, session or burst check here; only
        // cancellation, the transfer rule and the local guard apply.
        val demandeNanos = System.nanoTime()
        synchronized(state) {
            var attenteCumuleNanos = 0L
            while (true) {
                // The cancellation callback runs while the lock is held, so it must not call back
                // into this module.
                if (annulation()) throw InterruptedIOException("Send cancelled")
                val maintenant = System.nanoTime()
                val transfert = ReglePermisFournisseur.demandeTransfert(
                    mediaTransfers,
                    apiLease != null,
                    msDepuisFermetureLocked(maintenant),
                    STREAM_REOPEN_GAP_MS,
                )
                when (transfert) {
                    ReglePermisFournisseur.Transfert.Accorde -> if (
                        ReglePermisFournisseur.gardeTransfert(mediaTransfers)
                            == ReglePermisFournisseur.Garde.AUTORISE
                    ) {
                        mediaTransfers++
                        return MediaLease(
                            -1L,
                            (maintenant - demandeNanos) / 1_000_000L,
                            attenteCumuleNanos / 1_000_000L,
                        )
                    } else {
                        // Deux envois lourds ne peuvent pas se poursuivre en parallèle.
                        break
                    }

                    is ReglePermisFournisseur.Transfert.AttendrePause -> {
                        try {
                            state.wait(transfert.ms.coerceIn(1L, STREAM_WAIT_SLICE_MS))
                        } catch (error: InterruptedException) {
                            Thread.currentThread().interrupt()
                            throw InterruptedIOException("Send interrupted")
                        }
                        attenteCumuleNanos += System.nanoTime() - maintenant
                    }

                    else -> try {
                        state.wait(MEDIA_DRAIN_WAIT_SLICE_MS)
                    } catch (error: InterruptedException) {
                        Thread.currentThread().interrupt()
                        throw InterruptedIOException("Send interrupted")
                    }
                }
            }
        }
        signalerGardeFou(DEMANDE_TRANSFERT)
        throw InterruptedIOException("Second transfer refused")
    }

    fun acquireImageLease(): ImageLease? = synchronized(state) {
        // Evaluated with the current epoch, so only the live state decides.
        if (ReglePermisFournisseur.demandeImage(etatLocked(lifecycleEpoch)) != ReglePermisFournisseur.Decision.ACCORDEE) {
            return null
        }
        // Registered so that playback or suspension can cut it.
        return ImageLease(lifecycleEpoch).also { imageLeases += it }
    }

    fun releaseImageLease(lease: ImageLease) {
        synchronized(state) {
            // Wakes waiters whose rule depends on active image downloads.
            imageLeases -= lease
            lease.connection = null
            state.notifyAll()
        }
    }

    fun attachImageConnection(
        lease: ImageLease,
        connection: HttpURLConnection,
    ): Boolean {
        // Starts as a cut rather than BUG, so a stale lease is refused without being logged as an
        // anomaly.
        var garde = ReglePermisFournisseur.Garde.COUPEE_PAR_LECTURE
        val accepte = synchronized(state) {
            // A lease from a previous epoch, or one already released, is marked cut and its
            // connection refused.
            if (lease.lifecycleEpoch != lifecycleEpoch || lease !in imageLeases) {
                lease.coupee = true
                false
            } else {
                // Any playback or running transfer blocks the download; the rule may answer BUG
                // when that happens on a lease not yet cut.
                garde = ReglePermisFournisseur.garde(
                    watchActive || mediaTransfers > 0,
                    lease.coupee,
                )
                if (garde == ReglePermisFournisseur.Garde.AUTORISE) {
                    // Stored only when accepted, so later cuts can disconnect it.
                    lease.connection = connection
                    true
                } else {
                    lease.coupee = true
                    false
                }
            }
        }
        // Journal et déconnexion hors section critique.
        if (garde == ReglePermisFournisseur.Garde.BUG) signalerGardeFou(DEMANDE_IMAGE)
        if (!accepte) runCatching { connection.disconnect() }
        return accepte
    }

    /**
     * Read without the lock through the volatile flag, so a download can poll it between reads.
     */
    fun imageCoupee(lease: ImageLease): Boolean = lease.coupee

    private fun signalerGardeFou(demande: String) {
        // The IllegalStateException carries the stack trace of the offending call.
        Erreurs.noter(
            "provider",
            if (demande == DEMANDE_TRANSFERT) {
                "garde-fou : deux transferts du flux en même temps (ProviderSessionModule.acquireMediaLease)"
            } else {
                "garde-fou : demande « $demande » partie pendant une lecture"
            },
            IllegalStateException("garde-fou"),
        )
    }

    fun releaseMediaLease(lease: MediaLease) {
        synchronized(state) {
            // Every release, including a send, restarts the reopen gap counted by
            // STREAM_REOPEN_GAP_MS.
            lastStreamClosedNanos = System.nanoTime()
            if (mediaTransfers > 0) mediaTransfers--
            state.notifyAll()
        }
    }

    fun rejectMediaSession(sessionId: Long, error: IOException) {
        synchronized(state) {
            // Only the first failure of the active session is kept; later ones and stale sessions
            // are ignored.
            if (watchActive && sessionId == watchSession && rejectedMedia == null) {
                rejectedMedia = sessionId to error
            }
            // Wakes waiting acquireMediaLease calls so they rethrow the error at once.
            state.notifyAll()
        }
    }

    fun releaseApiLease(
        lease: ApiLease,
        connection: HttpURLConnection? = null,
    ) {
        synchronized(state) {
            // A release for a replaced permit or from another thread does nothing.
            if (apiLease !== lease || lease.ownerThread !== Thread.currentThread()) return
            apiLease = null
            // A null connection clears whatever is attached; a different connection leaves the
            // stored one in place.
            if (apiConnection === connection || connection == null) apiConnection = null
            // Une coupure par fiche lance la pause après coupure.
            if (lease.coupeParFiche) coupureFermeeNanos = System.nanoTime()
            state.notifyAll()
        }
    }

    fun apiPermitHeld(): Boolean = synchronized(state) { apiLease != null }

    /**
     * Enregistre atomiquement une connexion API qui vient d'être ouverte,
     * si le permis est encore valide. Une connexion refusée est fermée ici.
     */
    fun attachApiConnection(
        lease: ApiLease,
        connection: HttpURLConnection,
    ): Boolean {
        // Lease checks and storing the connection happen in one critical section, so a cut cannot
        // slip in between.
        val garde = synchronized(state) {
            if (
                !foreground ||
                !authorized ||
                lease.lifecycleEpoch != lifecycleEpoch ||
                apiLease !== lease ||
                lease.ownerThread !== Thread.currentThread()
            ) {
                // Reported as cut rather than BUG, so stale or foreign permits are refused
                // quietly.
                return@synchronized ReglePermisFournisseur.Garde.COUPEE_PAR_LECTURE
            }
            // The permit only becomes usable if neither playback nor a preemption stops it; the
            // connection is stored only then.
            ReglePermisFournisseur.garde(
                watchActive,
                lease.preemptedByPlayback,
            ).also { if (it == ReglePermisFournisseur.Garde.AUTORISE) apiConnection = connection }
        }
        if (garde == ReglePermisFournisseur.Garde.BUG) signalerGardeFou(lease.demande)
        // Any refused connection is disconnected here, so the caller need not close it again.
        if (garde != ReglePermisFournisseur.Garde.AUTORISE) runCatching { connection.disconnect() }
        return garde == ReglePermisFournisseur.Garde.AUTORISE
    }

    /**
     * Read without the lock through the volatile flag.
     */
    fun wasPreempted(lease: ApiLease): Boolean = lease.preemptedByPlayback

    val isApiIdle: Boolean
        get() = synchronized(state) { apiLease == null }

    fun addWatchListener(listener: WatchListener) {
        listeners.add(listener)
    }

    fun removeWatchListener(listener: WatchListener) {
        listeners.remove(listener)
    }

    fun reportRateLimit(delayMs: Long = DEFAULT_RATE_LIMIT_MS) {
        synchronized(state) {
            // Example: 500 ms becomes 5000, and two days becomes one day.
            val delai = delayMs.coerceIn(MIN_RATE_LIMIT_MS, MAX_RATE_LIMIT_MS)
            // A cooldown left by another subscription is discarded before the new one is set.
            if (!RegleAbonnementFournisseur.memeAbonnement(cooldownAbonnement, abonnementActif)) {
                cooldownUntilNanos = 0L
            }
            // An existing longer deadline is kept, never shortened.
            cooldownUntilNanos = maxOf(cooldownUntilNanos, System.nanoTime() + delai * 1_000_000L)
            cooldownAbonnement = abonnementActif
            state.notifyAll()
        }
    }

    /** Le fournisseur se dit occupé : pause bornée avant de le solliciter de nouveau. */
    fun reportProviderBusy(delayMs: Long = DEFAULT_BUSY_RETRY_MS) {
        // The busy delay is first limited to 2000..15000 ms, then reportRateLimit raises it to at
        // least 5000. Example: 1000 becomes 2000, then 5000.
        reportRateLimit(delayMs.coerceIn(MIN_BUSY_RETRY_MS, MAX_BUSY_RETRY_MS))
    }

    /**
     * Enregistre une capacité explicitement annoncée par Xtream. Une valeur invalide
     * n'est pas devinée : elle n'apparaît absolument pas dans le registre.
     */
    fun updateProviderCapabilities(formats: List<String>, maxConnections: Int?, activeConnections: Int?) {
        synchronized(state) {
            // Example: [" .TS", "ts", "M3U8", ""] becomes [ts, m3u8].
            val normalises = formats
                .map { it.trim().trimStart('.').lowercase(Locale.ROOT) }
                .filterNot { it.isBlank() }
                .distinct()
            providerCapabilities = ProviderCapabilities(
                normalises,
                maxConnections?.takeIf { it >= 0 },
                activeConnections?.takeIf { it >= 0 },
            )
        }
    }

    fun oublierFormats() {
        synchronized(state) {
            // Resets the connection counts as well as the formats.
            providerCapabilities = ProviderCapabilities()
        }
    }

    fun providerCapabilities(): ProviderCapabilities = synchronized(state) { providerCapabilities }

    fun remainingCooldownMs(): Long = synchronized(state) { remainingCooldownMsLocked() }

    fun snapshot(): Snapshot = synchronized(state) {
        Snapshot(
            foreground,
            authorized,
            watchActive,
            watchSession,
            apiLease != null,
            mediaTransfers,
            remainingCooldownMsLocked(),
        )
    }

    private fun notifyWatch(active: Boolean, session: Long) {
        // Each listener runs in isolation; a failure is logged and the remaining listeners are
        // still called.
        listeners.forEach { listener ->
            runCatching { listener.onWatchSessionChanged(active, session) }
                .onFailure { Erreurs.noter("provider", "prévenir un écouteur de la session", it) }
        }
    }

    private fun remainingCooldownMsLocked(): Long {
        // A cooldown set under another subscription reads as none.
        if (!RegleAbonnementFournisseur.memeAbonnement(cooldownAbonnement, abonnementActif)) return 0L
        val remaining = cooldownUntilNanos - System.nanoTime()
        // Rounded up to 1 while any time remains, e.g. 0.3 ms left reports 1, so callers never see
        // 0 before the deadline.
        return if (remaining <= 0L) 0L else (remaining / 1_000_000L).coerceAtLeast(1L)
    }
}
