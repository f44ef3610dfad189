/*
 * Load-error policy for provider streams. It never proposes a fallback. It decides the retry delay
 * for each failed load: no retry when internal retries are disabled, a fixed 1-second retry for
 * live network cuts, and no retry for access rejections, some HTTP statuses, interruptions or a
 * code above 2. Otherwise it keeps the base policy's delay, raised to at least 3 seconds.
 */
package com.quavolix.app.playback;

import androidx.media3.common.ParserException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import kotlin.jvm.functions.Function0;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.SetOps;

public final class ProviderLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
    private static final Companion Companion = new Companion(null);
    private final Function0 liveRetry;
    private final boolean sansEssaiInterne;

    @Deprecated public static final long LIVE_NETWORK_RETRY_MS = 1_000L;

    public ProviderLoadErrorPolicy(Function0 liveRetry, boolean sansEssaiInterne) {
        liveRetry.getClass();

        this.liveRetry = liveRetry;
        this.sansEssaiInterne = sansEssaiInterne;
    }

    // Valeurs par défaut: bit 1 pour liveRetry (jamais), bit 2 pour sansEssaiInterne (false).
    public ProviderLoadErrorPolicy(Function0 liveRetry, boolean sansEssaiInterne, int defaults, DefaultConstructorMarker marker) {
        this((defaults & 1) != 0 ? () -> false : liveRetry, (defaults & 2) != 0 ? false : sansEssaiInterne);
    }

    /**
     * Passing 3 sets both default bits, so the null liveRetry is replaced by a supplier that
     * returns false before the main constructor's non-null check runs.
     */
    public ProviderLoadErrorPolicy() { this(null, false, 3, null); }

    @Override public LoadErrorHandlingPolicy.FallbackSelection getFallbackSelectionFor(LoadErrorHandlingPolicy.FallbackOptions fallbackOptions, LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        fallbackOptions.getClass();
        loadErrorInfo.getClass();
        // Every error gets null, so no fallback selection is ever made.
        return null;
    }

    @Override public void onLoadTaskConcluded(long loadTaskId) { return; }

    // -9223372036854775807L (C.TIME_UNSET) : pas de nouvel essai.
    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo info) {
        IOException cause = info.exception;
        // With sansEssaiInterne set, every error is answered with "no retry" before anything else
        // is examined.
        if (sansEssaiInterne) {
               return -9223372036854775807L;
        }
        Integer httpStatus = PlaybackFailure.INSTANCE.httpStatus(cause);
        // The live check comes before the rejection list, but it only applies when there is no
        // HTTP status. HTTP failures therefore never take the 1-second path.
        Number liveRetryDelay = liveRetryDelay$app(cause);
        if (liveRetryDelay != null) {
               return liveRetryDelay.longValue();
        }
        if (PlaybackFailure.INSTANCE.isAccessRejection(cause) ||
            CollectionUtils.contains(
                SetOps.setOf(
                new Integer[] { 456, 458, 503, 509 }
                ),
                httpStatus
            ) ||
            (cause instanceof InterruptedIOException) ||
            info.errorCount > 2) {
               return -9223372036854775807L;
        }
        // A base delay of 1,000 becomes 3,000 and 5,000 stays 5,000. TIME_UNSET passes through
        // untouched.
        long retryDelayMsFor = super.getRetryDelayMsFor(info);
        long minRetryCount = retryDelayMsFor;
        return minRetryCount == -9223372036854775807L ? retryDelayMsFor : Math.max(retryDelayMsFor, 3000L);
    }

    public Long liveRetryDelay$app(Throwable erreur) {
        erreur.getClass();

        // liveRetry is invoked only when no HTTP status was found, because of short-circuit
        // evaluation.
        return PlaybackFailure.INSTANCE.httpStatus(erreur) == null &&
                (Boolean) liveRetry.invoke() &&
                isNetworkCut(erreur)
            ? Long.valueOf(LIVE_NETWORK_RETRY_MS)
            : null;
    }

    // Parcourt jusqu'à six causes: une interruption hors délai dépassé n'est pas une coupure réseau.
    private boolean isNetworkCut(Throwable throwable) {
        // A ParserException is never a network cut, whatever its causes.
        if (throwable instanceof ParserException) {
               return false;
        }
        Throwable erreur = throwable;
        // Reaching the end of the cause chain, or walking six levels without finding an
        // interruption, counts as a cut. Example: an IOException caused by an
        // InterruptedIOException gives false, while a SocketTimeoutException is skipped and the
        // walk continues.
        for (int profondeur = 0; profondeur < 6; profondeur++) {
            if (erreur == null) {
                return true;
            }
            if (
                (erreur instanceof InterruptedIOException) &&
                !(erreur instanceof SocketTimeoutException)
            ) {
                return false;
            }

            erreur = erreur.getCause();
        }

        return true;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
