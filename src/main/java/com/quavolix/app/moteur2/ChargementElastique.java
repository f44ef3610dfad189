/*
 * A player load control that wraps a default buffer control (tampon) built with fixed thresholds
 * and forwards its lifecycle and track-selection callbacks to it. On each shouldContinueLoading
 * call it records in octetsPris the bytes the buffer holds for the current period. When the
 * default control wants to stop, it lets RegleChargement decide whether to go on, using the target
 * duration and byte budget read from the two suppliers given at construction. Legacy overloads
 * without a period either throw IllegalStateException or chain into one that does.
 */
package com.quavolix.app.moteur2;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import android.util.Log;

/**
 * Contrôle de chargement du lecteur : délègue au contrôle par défaut et,
 * quand celui-ci s'arrête, laisse [RegleChargement] décider de continuer
 * selon la durée voulue et le budget d'octets.
 */
public final class ChargementElastique implements LoadControl {
    /** Réserve demandée avant de lancer ou de reprendre la lecture. */
    public static final int DEPART_MS = 3_000;
    /** Réserve minimale et maximale du contrôle par défaut. */
    public static final int NORMALE_MS = 30_000;
    public static final Companion Companion = new Companion(null);

    /**
     * Written by shouldContinueLoading and read through getOctetsPris; volatile so that a reader
     * on another thread sees the latest value.
     */
    private volatile long octetsPris;
    /**
     * Both suppliers are invoked whenever shouldContinueLoading falls through to the rule, and
     * their results are cast to Number, so each must return a numeric value.
     */
    private final Function0 chargementMs;
    private final Function0 budgetOctets;
    private final DefaultLoadControl tampon;

    public ChargementElastique(Function0 chargementMs, Function0 budgetOctets) {
        super();
        this.chargementMs = chargementMs;
        this.budgetOctets = budgetOctets;
        DefaultLoadControl.Builder bloc = new DefaultLoadControl.Builder();
        // With the minimum and maximum both at NORMALE_MS, the default control has a single 30 000
        // ms target, and any loading beyond it is left to RegleChargement.
        bloc.setBufferDurationsMs(
                NORMALE_MS,
                NORMALE_MS,
                DEPART_MS,
                DEPART_MS
        );
        // Lets the duration thresholds decide over the byte-size target.
        bloc.setPrioritizeTimeOverSizeThresholds(true);
        DefaultLoadControl t = bloc.build();
        this.tampon = t;
    }

    @Override
    public Allocator getAllocator(PlayerId periode) {
        // Each getClass() call on an argument acts as a null check: a null argument throws
        // NullPointerException before the buffer is touched.
        periode.getClass();
        // Each call returns the shared tampon's allocator for the given player.
        return this.tampon.getAllocator(periode);
    }

    @Override
    public long getBackBufferDurationUs(PlayerId periode) {
        periode.getClass();
        return this.tampon.backBufferDurationUs;
    }

    public final long getOctetsPris() {
        return octetsPris;
    }

    @Override
    public void onPrepared(PlayerId periode) {
        periode.getClass();
        this.tampon.onPrepared(periode);
    }

    @Override
    public void onReleased(PlayerId periode) {
        periode.getClass();
        this.tampon.onReleased(periode);
    }

    @Override
    public void onStopped(PlayerId periode) {
        periode.getClass();
        this.tampon.onStopped(periode);
    }

    @Override
    public void onTracksSelected(
            LoadControl.Parameters parametresChargement,
            TrackGroupArray selection,
            ExoTrackSelection[] rendus
    ) {
        parametresChargement.getClass();
        selection.getClass();
        rendus.getClass();
        this.tampon.onTracksSelected(parametresChargement, selection, rendus);
    }

    @Override
    public boolean retainBackBufferFromKeyframe(PlayerId periode) {
        // Always false, without consulting the buffer.
        return false;
    }

    /**
     * Relève les octets tenus par le tampon, puis continue si le contrôle par
     * défaut le veut ; sinon la règle tranche.
     */
    @Override
    public boolean shouldContinueLoading(LoadControl.Parameters parametresChargement) {
        parametresChargement.getClass();
        DefaultLoadControl t = this.tampon;
        PlayerId periode = parametresChargement.playerId;
        // The bytes the buffer has allocated for this player.
        int pris = t.getAllocator(periode).getTotalBytesAllocated();
        // The count is stored before the default check, so octetsPris is refreshed on every call,
        // whether loading continues or not.
        long octets = octetsPris = pris;
        if (this.tampon.shouldContinueLoading(parametresChargement)) {
            return true;
        }
        // Example: a bufferedDurationUs of 31 500 000 gives 31 500 ms buffered. The rule weighs this
        // against the supplied target duration, the bytes just read and the supplied byte budget.
        return RegleChargement.INSTANCE.continuer(parametresChargement.bufferedDurationUs / 1_000L,
                ((Number) chargementMs.invoke()).longValue(), octets,
                ((Number) budgetOctets.invoke()).longValue());
    }

    @Override
    public boolean shouldContinuePreloading(
            PlayerId periode,
            Timeline chronologie,
            MediaSource.MediaPeriodId identifiant,
            long timeUs
    ) {
        // Always logs a warning and returns false, so preloading never continues through this
        // control.
        Log.w(
                "LoadControl",
                "shouldContinuePreloading needs to be implemented when playlist preloading is enabled"
        );
        return false;
    }

    @Override
    public boolean shouldStartPlayback(LoadControl.Parameters parametresChargement) {
        parametresChargement.getClass();
        return this.tampon.shouldStartPlayback(parametresChargement);
    }

    @Deprecated
    public long getBackBufferDurationUs() {
        throw new IllegalStateException("getBackBufferDurationUs not implemented");
    }

    @Deprecated
    public void onPrepared() {
        throw new IllegalStateException("onPrepared not implemented");
    }

    @Deprecated
    public void onReleased() {
        throw new IllegalStateException("onReleased not implemented");
    }

    @Deprecated
    public void onStopped() {
        throw new IllegalStateException("onStopped not implemented");
    }

    @Deprecated
    public boolean retainBackBufferFromKeyframe() {
        throw new IllegalStateException("retainBackBufferFromKeyframe not implemented");
    }

    @Deprecated
    public boolean shouldStartPlayback(
            Timeline chronologie,
            MediaSource.MediaPeriodId identifiant,
            long dureeTamponUs,
            float vitesse,
            boolean reprise,
            long decalageDirectUs
    ) {
        // Forwards to the four-argument overload, which throws, so this call always ends in
        // IllegalStateException.
        return this.shouldStartPlayback(dureeTamponUs, vitesse, reprise, decalageDirectUs);
    }

    @Override
    @Deprecated
    public boolean shouldStartPlayback(long dureeTamponUs, float vitesse, boolean reprise, long decalageDirectUs) {
        throw new IllegalStateException("shouldStartPlayback not implemented");
    }

    @Deprecated
    public void onTracksSelected(
            PlayerId periode,
            Timeline chronologie,
            MediaSource.MediaPeriodId identifiant,
            Renderer[] pistes,
            TrackGroupArray selection,
            ExoTrackSelection[] rendus
    ) {
        // Chains through the five-argument overload to the three-argument one, which throws
        // IllegalStateException.
        this.onTracksSelected(chronologie, identifiant, pistes, selection, rendus);
    }

    @Override
    @Deprecated
    public void onTracksSelected(
            Timeline chronologie,
            MediaSource.MediaPeriodId identifiant,
            Renderer[] pistes,
            TrackGroupArray selection,
            ExoTrackSelection[] rendus
    ) {
        this.onTracksSelected(pistes, selection, rendus);
    }

    @Override
    @Deprecated
    public void onTracksSelected(
            Renderer[] pistes,
            TrackGroupArray selection,
            ExoTrackSelection[] rendus
    ) {
        throw new IllegalStateException("onTracksSelected not implemented");
    }

    @Deprecated
    public boolean shouldContinueLoading(long dureeJoueeUs, long dureeTamponUs, float vitesse) {
        throw new IllegalStateException("shouldContinueLoading not implemented");
    }

    public static final class Companion {
        /**
         * The marker is ignored; the public constructor only reaches the private one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
