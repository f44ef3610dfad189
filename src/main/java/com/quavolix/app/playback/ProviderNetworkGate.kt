/*
 * Exposes the provider session module to playback code as one object that forwards every call,
 * wrapping the module's API, media and image leases in permit classes so callers hold a permit and
 * hand it back to the matching attach or release call. Permits store nothing but the lease: their
 * properties read through to it on every access. API and image permits come back null when the
 * module grants no lease, while media and send permits are always built from whatever the module
 * returns. Reservation, rate-limit reports and quiet-period queries pass straight through, and two
 * helpers derive counts from a module snapshot.
 */
package com.quavolix.app.playback

import com.quavolix.app.epgcore.internal.RegleGuideFournisseur
import com.quavolix.app.provider.ProviderSessionModule
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection

/**
 * Façade de la session fournisseur.
 */
object ProviderNetworkGate {
    /**
     * Duration passed on by reportRateLimit when the caller gives none, 60 000 ms.
     */
    private const val DEFAULT_RATE_LIMIT_MS = 60_000L

    /**
     * Public type with a public constructor, so any caller can wrap a lease; epoch and ownerThread
     * are getters, so each read asks the lease again rather than keeping a value from acquisition.
     */
    class ApiPermit(
        internal val lease: ProviderSessionModule.ApiLease,
    ) {
        internal val epoch: Long get() = lease.lifecycleEpoch
        internal val ownerThread: Thread get() = lease.ownerThread
    }
    /**
     * The internal constructor means only code in this module can mint a media permit; attenteMs,
     * pauseMs and session all read through to the lease.
     */
    class MediaPermit internal constructor(internal val lease: ProviderSessionModule.MediaLease) {
        val attenteMs: Long get() = lease.attenteMs
        val pauseMs: Long get() = lease.pauseMs
        internal val session: Long get() = lease.session
    }
    /**
     * Opaque handle: callers can only pass it back to the image calls below.
     */
    class ImagePermit internal constructor(internal val lease: ProviderSessionModule.ImageLease)

    fun nextStreamWaitMs(): Long = ProviderSessionModule.nextStreamWaitMs()

    fun authorizeRequests(): Boolean = ProviderSessionModule.authorizeRequests()

    fun suspendRequests() = ProviderSessionModule.suspendRequests()

    fun enterForeground() = ProviderSessionModule.enterForeground()
    fun fluxTeleFerme() = ProviderSessionModule.fluxTeleFerme()

    /**
     * A null lease from the module becomes a null permit, so callers must handle refusal; the
     * description is forwarded unchanged.
     */
    fun acquireApiPermit(description: String = ""): ApiPermit? =
        ProviderSessionModule.acquireApiLease(description)?.let { ApiPermit(it) }

    /**
     * Same module call as acquireApiPermit with the extra flag set to true, producing the same
     * permit type.
     */
    fun acquireMaintenancePermit(description: String = ""): ApiPermit? =
        ProviderSessionModule.acquireApiLease(description, true)?.let { ApiPermit(it) }

    /**
     * The connection is optional and defaults to null, so a permit can be released without ever
     * attaching one.
     */
    fun releaseApiPermit(permit: ApiPermit, connection: HttpURLConnection? = null) =
        ProviderSessionModule.releaseApiLease(permit.lease, connection)

    fun attachConnection(permit: ApiPermit, connection: HttpURLConnection): Boolean =
        ProviderSessionModule.attachApiConnection(permit.lease, connection)

    fun wasPreempted(permit: ApiPermit): Boolean = ProviderSessionModule.wasPreempted(permit.lease)

    fun occuperParTele() = ProviderSessionModule.occuperParTele()
    fun libererTele() = ProviderSessionModule.libererTele()
    fun occupeParTele(): Boolean = ProviderSessionModule.occupeParTele()

    fun acquireImagePermit(): ImagePermit? =
        ProviderSessionModule.acquireImageLease()?.let { ImagePermit(it) }

    fun releaseImagePermit(permit: ImagePermit) =
        ProviderSessionModule.releaseImageLease(permit.lease)

    fun attachImageConnection(permit: ImagePermit, connection: HttpURLConnection): Boolean =
        ProviderSessionModule.attachImageConnection(permit.lease, connection)

    fun imageCoupee(permit: ImagePermit): Boolean = ProviderSessionModule.imageCoupee(permit.lease)

    /**
     * Unlike the API and image variants there is no null path here: the module's lease is always
     * wrapped.
     */
    fun acquireMediaPermit(timeoutMs: Long): MediaPermit =
        MediaPermit(ProviderSessionModule.acquireMediaLease(timeoutMs))

    fun acquireEnvoiPermit(envoi: () -> Boolean): MediaPermit =
        MediaPermit(ProviderSessionModule.acquireEnvoiLease(envoi))

    fun releaseMediaPermit(permit: MediaPermit, lastWatchedSession: Long = 0) =
        ProviderSessionModule.releaseMediaLease(permit.lease)

    fun rejectMediaSession(session: Long, error: IOException) =
        ProviderSessionModule.rejectMediaSession(session, error)

    /**
     * Declared to throw InterruptedIOException; the returned session number is what
     * ProviderPlaybackGuard later hands to its start callback.
     */
    @Throws(InterruptedIOException::class)
    fun reservePlayback(): Long = ProviderSessionModule.openWatchSession()
    fun releasePlaybackReservation(releasingSession: Long = 0) =
        ProviderSessionModule.closeWatchSession()
    fun isPlaybackReserved(): Boolean = ProviderSessionModule.isWatchActive()
    /**
     * Answers with the module's isPlaybackReady result.
     */
    fun isPlaybackBlockingApiIdle(): Boolean = ProviderSessionModule.isPlaybackReady

    fun reportRateLimit(durationMs: Long = DEFAULT_RATE_LIMIT_MS) =
        ProviderSessionModule.reportRateLimit(durationMs)

    /**
     * Defaults to 5 000 ms when no duration is given.
     */
    fun reportProviderBusy(durationMs: Long = 5_000) =
        ProviderSessionModule.reportProviderBusy(durationMs)

    fun updateProviderCapabilities(capabilities: List<String>, apiLimit: Int?, mediaLimit: Int?) =
        ProviderSessionModule.updateProviderCapabilities(capabilities, apiLimit, mediaLimit)

    fun fournisseurLibre(): Boolean = ProviderSessionModule.fournisseurLibre()
    fun attenteFicheMs(): Long? = ProviderSessionModule.attenteFicheMs()
    fun msDepuisDerniereFermeture(): Long? = ProviderSessionModule.msDepuisDerniereFermeture()
    fun calmeApresFiche(): Boolean = ProviderSessionModule.calmeApresFiche()
    fun remainingQuietPeriodMs(): Long = ProviderSessionModule.remainingCooldownMs()

    fun liveExtensionCandidates(rawValue: String, fallback: String): List<String> =
        ProviderSessionModule.liveExtensionCandidates(rawValue, fallback)

    /**
     * Without an explicit timeout, Long.MAX_VALUE is forwarded; the encore callback goes to the
     * module unchanged.
     */
    fun attendreFinDeLecture(timeoutMs: Long = Long.MAX_VALUE, encore: () -> Boolean): Boolean =
        ProviderSessionModule.attendreFinDeLecture(timeoutMs, encore)

    fun isApiIdle(): Boolean = ProviderSessionModule.isApiIdle
    /**
     * Takes a fresh snapshot on each call and keeps only its media transfer count.
     */
    fun activeMediaTransfers(): Int = ProviderSessionModule.snapshot().mediaTransfers
    fun apiPermitHeld(): Boolean = ProviderSessionModule.apiPermitHeld()
    /**
     * Both counts come from one snapshot call rather than two, then
     * RegleGuideFournisseur.connexions combines them.
     */
    fun connexionsOuvertes(): Int {
        val état = ProviderSessionModule.snapshot()
        return RegleGuideFournisseur.connexions(état.apiActive, état.mediaTransfers)
    }
    fun isNetworkAllowed(): Boolean = ProviderSessionModule.isNetworkAllowed()
}
