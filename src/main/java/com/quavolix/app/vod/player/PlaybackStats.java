/*
 * Accumulates the metrics of one playback from callbacks that each carry the caller's timestamp;
 * the class reads no clock itself. begin resets everything. onReady records the startup time once
 * and closes any open stall. onBuffering opens a stall only after the first ready and outside the
 * grace window after a seek. endStall and close add the open stall to the totals. startupProblem
 * and worthReporting turn the totals into yes-or-no verdicts.
 */
package com.quavolix.app.vod.player;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Les mesures d'une lecture : démarrage, arrêts pour remplir le tampon, images perdues et débit.
 *
 * <p>Tous les instants sont donnés par l'appelant.
 */
public final class PlaybackStats {

    /**
     * Nombre d'images perdues à partir duquel la lecture mérite un rapport.
     */
    public static final long DROPPED_REPORT_MIN = 50;
    /** Délai après un saut pendant lequel un remplissage du tampon n'est pas compté comme arrêt. */
    public static final long SEEK_GRACE_MS = 1500L;
    /** Démarrage au-delà duquel il est jugé trop lent. */
    public static final long SLOW_START_MS = 4000L;
    public static final Companion Companion = new Companion(null);
    private int bandwidthCount;
    private long bandwidthMinBps;
    private long bandwidthSumBps;
    private long dropped;
    private long longestStallMs;
    private boolean ready;
    private int stalls;
    /**
     * -1 tant que la lecture n'a pas été prête.
     */
    private long startupMs = -1;
    private long startedAtMs;
    /** Début de l'arrêt en cours, ou -1. */
    private long stallStartedAt;
    /** Instant du dernier saut ; très loin dans le passé tant qu'il n'y en a pas eu. */
    private long lastSeekAt;
    private long totalStallMs;

    public PlaybackStats() {
        // Starting at Long.MAX_VALUE lets the first positive sample become the minimum; with no
        // samples it stays MAX_VALUE, so check getHasBandwidth first.
        this.bandwidthMinBps = Long.MAX_VALUE;
        this.stallStartedAt = -1L;
        // Half of Long.MIN_VALUE: far enough back that the first buffering always passes the grace
        // check, while eventTime minus it does not overflow for timestamps below 2^62.
        this.lastSeekAt = -4611686018427387904L;
    }

    /**
     * Remet tout à zéro pour une nouvelle lecture commencée à {@code now}.
     */
    public final void begin(long now) {
        this.startedAtMs = now;
        this.startupMs = -1L;
        this.stalls = 0;
        this.totalStallMs = 0L;
        this.longestStallMs = 0L;
        this.dropped = 0L;
        this.bandwidthMinBps = Long.MAX_VALUE;
        this.bandwidthSumBps = 0L;
        this.bandwidthCount = 0;
        this.stallStartedAt = -1L;
        // Uses the same value as the constructor, so a seek from the previous playback cannot
        // suppress a stall in this one.
        this.lastSeekAt = -4611686018427387904L;
        this.ready = false;
    }

    /** Un arrêt encore en cours est compté jusqu'à {@code now}. */
    public final void close(long now) {
        endStall(now);
    }

    public final void endStall(long now) {
        long stallee;
        if (this.stallStartedAt < 0) {
            // No stall is open, so nothing is added and repeated calls change nothing.
            return;
        }
        final long d = now - this.stallStartedAt;
        // A now earlier than the stall start counts as zero rather than reducing the total.
        // Example: a stall opened at 5000 and ended by endStall(7200) adds 2200 ms, and
        // longestStallMs becomes 2200 if it was lower.
        if (d < 0) {
            stallee = 0;
        } else {
            stallee = d;
        }
        this.totalStallMs += stallee;
        if (stallee > this.longestStallMs) {
            this.longestStallMs = stallee;
        }
        this.stallStartedAt = -1L;
    }

    public final long getBandwidthAverageBps() {
        if (this.bandwidthCount == 0) {
            return 0L;
        }
        // Integer mean: samples of 1,000,000, 2,000,000 and 4,000,000 bps give 7,000,000 / 3 =
        // 2,333,333.
        return this.bandwidthSumBps / this.bandwidthCount;
    }

    public final long getBandwidthMinBps() {
        return this.bandwidthMinBps;
    }

    public final long getDropped() {
        return this.dropped;
    }

    public final boolean getHasBandwidth() {
        return this.bandwidthCount > 0;
    }

    public final long getLongestStallMs() {
        return this.longestStallMs;
    }

    public final int getStalls() {
        return this.stalls;
    }

    public final long getStartedAtMs() {
        return this.startedAtMs;
    }

    public final long getStartupMs() {
        return this.startupMs;
    }

    public final long getTotalStallMs() {
        return this.totalStallMs;
    }

    /**
     * Une mesure de débit ; les valeurs nulles ou négatives sont ignorées.
     */
    public final void onBandwidth(long bps) {
        if (bps > 0) {
            this.bandwidthSumBps += bps;
            long j = this.bandwidthCount + 1;
            this.bandwidthCount = (int) j;
            if (bps < this.bandwidthMinBps) {
                this.bandwidthMinBps = bps;
            }
        }
    }

    /**
     * Un remplissage du tampon compte comme arrêt une fois la lecture prête, si la lecture doit
     * continuer et hors du délai de grâce après un saut.
     */
    public final void onBuffering(long eventTime, boolean willPlay) {
        // Example: a seek at 10,000 followed by buffering at 11,000 is 1,000 ms later, inside the
        // 1,500 ms grace window, and is ignored; buffering at 11,600 opens a stall. The
        // stallStartedAt check stops a second buffering event during an open stall from counting
        // twice.
        if (this.ready && willPlay && eventTime - this.lastSeekAt >= SEEK_GRACE_MS
                && this.stallStartedAt < 0) {
            this.stallStartedAt = eventTime;
            this.stalls++;
        }
    }

    public final void onDropped(int count) {
        // Negative counts add nothing.
        this.dropped += (long) (count < 0 ? 0 : count);
    }

    public final void onReady(long eventTime) {
        if (!this.ready) {
            this.ready = true;
            // Only the first ready sets startup: begin(1000) then onReady(3500) gives 2500 ms,
            // which is not above SLOW_START_MS, so startupProblem is false.
            this.startupMs = eventTime - this.startedAtMs;
        }
        // Reaching ready also closes any stall that onBuffering opened.
        endStall(eventTime);
    }

    public final void onSeek(long eventTime) {
        this.lastSeekAt = eventTime;
    }

    /**
     * Vrai si la lecture n'a jamais été prête ou a démarré trop lentement.
     */
    public final boolean startupProblem() {
        return this.startupMs < 0 || this.startupMs > SLOW_START_MS;
    }

    /**
     * Vrai s'il y a eu au moins un arrêt ou assez d'images perdues.
     */
    public final boolean worthReporting() {
        // With no stall, 49 dropped frames are not worth a report and 50 are.
        return this.stalls > 0 || this.dropped >= DROPPED_REPORT_MIN;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }
    }
}
