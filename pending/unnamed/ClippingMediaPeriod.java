/*
 * Wraps another media period and limits what it exposes to the window from startUs to endUs, where
 * an endUs of Long.MIN_VALUE leaves the end open. Loading, preparation and track groups pass
 * straight through. Seek, discontinuity and track-selection results are clamped into the window,
 * and buffered or next-load positions at or past endUs become Long.MIN_VALUE. selectTracks unwraps
 * each ClippedSampleStream to its child stream, delegates, then rewraps and decides whether a
 * one-time discontinuity is due, which readDiscontinuity hands out once. prepare must run first,
 * because the wrapped period's callbacks are forwarded to the stored callback with this wrapper as
 * the source.
 */
package unnamed;

import androidx.media3.exoplayer.source.ClippingMediaSource;

import java.util.Objects;

public final class ClippingMediaPeriod implements MediaPeriodApi, MediaPeriodCallback {
    public final MediaPeriodApi mediaPeriod;
    public MediaPeriodCallback callback;
    public ClippingMediaSource.IllegalClippingException clippingError;
    /**
     * Holds a position readDiscontinuity must still report; -9223372036854775807L (Long.MIN_VALUE
     * + 1) marks that nothing is pending.
     */
    public long pendingSeekUs;
    /**
     * Parallel to the streams array last given to selectTracks, with null where a slot has no
     * stream; it starts empty so seekToUs before any selection loops over nothing.
     */
    public ClippedSampleStream[] sampleStreams;
    public long startUs;
    public long endUs;
    /**
     * Last position handed out by readDiscontinuity, kept so the same clamped position is not
     * reported twice in a row.
     */
    public long lastReportedPositionUs;
    /**
     * Once set by signalEndOfStream, a later selectTracks marks the pending discontinuity as
     * completed.
     */
    public boolean endOfStream;
    /**
     * When true, hasPendingInitialDiscontinuity answers false whatever pendingSeekUs holds.
     */
    public boolean seekCompleted;

    public ClippingMediaPeriod(MediaPeriodApi mediaPeriod, boolean enableInitialClipping, long startUs, long endUs, int illegalClippingReason) {
        this.mediaPeriod = mediaPeriod;
        this.sampleStreams = new ClippedSampleStream[0];
        // With initial clipping enabled, startUs becomes the first discontinuity that
        // readDiscontinuity reports.
        this.pendingSeekUs = enableInitialClipping ? startUs : -9223372036854775807L;
        this.lastReportedPositionUs = -9223372036854775807L;
        this.startUs = startUs;
        this.endUs = endUs;
    }

    @Override
    public final boolean isLoading() {
        return this.mediaPeriod.isLoading();
    }

    public final boolean hasPendingInitialDiscontinuity() {
        // True only while a position is pending and neither readDiscontinuity nor a selectTracks
        // after end of stream has marked it completed.
        return this.pendingSeekUs != -9223372036854775807L && !this.seekCompleted;
    }

    @Override
    public final void onContinueLoadingRequested(ContinuousLoader source) {
        ContinuousLoaderCallback callback = this.callback;
        callback.getClass();
        // Passes this wrapper rather than the given source; getClass above throws
        // NullPointerException if prepare has not stored a callback yet.
        callback.onContinueLoadingRequested(this);
    }

    @Override
    public final long selectTracks(TrackSelectionApi[] selections, boolean[] mayRetainStreamFlags, SampleStreamApi[] streams, boolean[] streamResetFlags, long positionUs) {
        long limitedDurationUs;
        // The wrapper array is rebuilt from the incoming streams, which are either
        // ClippedSampleStream objects from an earlier call or null.
        this.sampleStreams = new ClippedSampleStream[streams.length];
        SampleStreamApi[] internalStreams = new SampleStreamApi[streams.length];
        for (int i = 0; i < streams.length; i++) {
            this.sampleStreams[i] = (ClippedSampleStream) streams[i];
            ClippedSampleStream sampleStream = this.sampleStreams[i];
            internalStreams[i] = sampleStream != null ? sampleStream.childStream : null;
        }
        // The wrapped period only sees child streams and may replace or null entries in
        // internalStreams, which the second loop compares against.
        long enablePositionUs = this.mediaPeriod.selectTracks(selections, mayRetainStreamFlags, internalStreams, streamResetFlags, positionUs);
        long endUs = this.endUs;
        // The start position never moves earlier than requested and is capped at endUs: with
        // positionUs 2,000,000, an enable position of 1,500,000 and endUs 10,000,000, the result
        // is 2,000,000.
        long limitedDurationUs2 = Math.max(enablePositionUs, positionUs);
        if (endUs == Long.MIN_VALUE) {
            limitedDurationUs = limitedDurationUs2;
        } else {
            limitedDurationUs = Math.min(limitedDurationUs2, endUs);
        }
        boolean notifyDiscontinuity = false;
        for (int i2 = 0; i2 < streams.length; i2++) {
            if (internalStreams[i2] == null) {
                this.sampleStreams[i2] = null;
            } else {
                ClippedSampleStream existingStream = this.sampleStreams[i2];
                // A new wrapper is built only when the slot is new or the wrapped period swapped
                // its child stream; otherwise the existing wrapper and its discontinuity flag are
                // kept.
                if (existingStream == null || existingStream.childStream != internalStreams[i2]) {
                    boolean streamDiscontinuity;
                    if (hasPendingInitialDiscontinuity()) {
                        boolean needsDiscontinuity;
                        // Enabling earlier than requested always needs a discontinuity. Otherwise
                        // one is needed only at a non-zero start when the selected format does not
                        // consist solely of sync samples, and never for a slot without a
                        // selection.
                        if (enablePositionUs < positionUs) {
                            needsDiscontinuity = true;
                        } else if (enablePositionUs != 0) {
                            TrackSelectionApi selection = selections[i2];
                            if (selection != null) {
                                Format2 format = selection.getSelectedFormat();
                                needsDiscontinuity = !MimeTypeUtil.allSamplesAreSyncSamples(format.sampleMimeType, format.codecs);
                            } else {
                                needsDiscontinuity = false;
                            }
                        } else {
                            needsDiscontinuity = false;
                        }
                        streamDiscontinuity = needsDiscontinuity;
                    } else {
                        streamDiscontinuity = false;
                    }
                    this.sampleStreams[i2] = new ClippedSampleStream(this, Objects.requireNonNull(internalStreams[i2]), streamDiscontinuity);
                    notifyDiscontinuity |= streamDiscontinuity;
                }
            }
            streams[i2] = this.sampleStreams[i2];
        }
        // Any earlier pending position is replaced here, either by the clamped start for a new
        // discontinuity or by the unset value.
        this.pendingSeekUs = notifyDiscontinuity ? limitedDurationUs : -9223372036854775807L;
        if (this.endOfStream) {
            this.seekCompleted = true;
        }
        return limitedDurationUs;
    }

    @Override
    public final void signalEndOfStream() {
        this.endOfStream = true;
        this.mediaPeriod.signalEndOfStream();
    }

    @Override
    public final void onPrepared(MediaPeriodApi source) {
        // While a clipping error is held, preparation is not reported onward;
        // maybeThrowPrepareError throws that error instead.
        if (this.clippingError != null) {
            return;
        }
        MediaPeriodCallback wrappedCallback = this.callback;
        wrappedCallback.getClass();
        wrappedCallback.onPrepared(this);
    }

    @Override
    public final long getBufferedPositionUs() {
        long bufferedPositionUs = this.mediaPeriod.getBufferedPositionUs();
        // Long.MIN_VALUE from the wrapped period, or any position at or beyond a set endUs, is
        // reported as Long.MIN_VALUE, so everything past the clip end counts as the same end
        // marker.
        if (bufferedPositionUs == Long.MIN_VALUE || (this.endUs != Long.MIN_VALUE && bufferedPositionUs >= this.endUs)) {
            return Long.MIN_VALUE;
        }
        return bufferedPositionUs;
    }

    @Override
    public final long readDiscontinuity() {
        if (hasPendingInitialDiscontinuity()) {
            // Marking completion and clearing pendingSeekUs first makes the nested
            // readDiscontinuity take the wrapped-period branch rather than recurse again.
            this.seekCompleted = true;
            long initialDiscontinuityUs = this.pendingSeekUs;
            this.pendingSeekUs = -9223372036854775807L;
            this.lastReportedPositionUs = initialDiscontinuityUs;
            // Example: startUs and the pending position are both 5,000,000 and the wrapped period
            // reports 4,000,000. The clamp gives 5,000,000, which equals lastReportedPositionUs,
            // so the nested call returns unset and 5,000,000 is returned once.
            long discontinuityUs = readDiscontinuity();
            if (discontinuityUs != -9223372036854775807L) {
                return discontinuityUs;
            }
            return initialDiscontinuityUs;
        }
        long discontinuityUs2 = this.mediaPeriod.readDiscontinuity();
        if (discontinuityUs2 == -9223372036854775807L) {
            return -9223372036854775807L;
        }
        long startUs = this.startUs;
        long endUs = this.endUs;
        // Clamps into the window, then drops a report equal to the last one handed out.
        long clampedUs = Math.max(discontinuityUs2, startUs);
        if (endUs != Long.MIN_VALUE) {
            clampedUs = Math.min(clampedUs, endUs);
        }
        if (clampedUs == this.lastReportedPositionUs) {
            return -9223372036854775807L;
        }
        this.lastReportedPositionUs = clampedUs;
        return clampedUs;
    }

    @Override
    public final long getAdjustedSeekPositionUs(long positionUs, SeekTolerance seekParameters) {
        if (positionUs == this.startUs) {
            return this.startUs;
        }
        // Tolerances are narrowed so the adjusted position stays inside the window: with startUs
        // 1,000,000, positionUs 1,200,000 and a before-tolerance of 500,000, only 200,000 is
        // allowed. An open end bounds the after-tolerance only by Long.MAX_VALUE.
        long clampedPreToleranceMs = PlayerUtil.constrainValue(seekParameters.toleranceBeforeUs, 0L, positionUs - this.startUs);
        long clampedPostToleranceMs = PlayerUtil.constrainValue(seekParameters.toleranceAfterUs, 0L, this.endUs == Long.MIN_VALUE ? Long.MAX_VALUE : this.endUs - positionUs);
        if (clampedPreToleranceMs != seekParameters.toleranceBeforeUs || clampedPostToleranceMs != seekParameters.toleranceAfterUs) {
            seekParameters = new SeekTolerance(clampedPreToleranceMs, clampedPostToleranceMs);
        }
        return this.mediaPeriod.getAdjustedSeekPositionUs(positionUs, seekParameters);
    }

    @Override
    public final void prepare(MediaPeriodCallback callback, long positionUs) {
        // Stored before delegating because onPrepared and onContinueLoadingRequested forward
        // through this field.
        this.callback = callback;
        this.mediaPeriod.prepare(this, positionUs);
    }

    @Override
    public final TrackGroupList getTrackGroups() {
        return this.mediaPeriod.getTrackGroups();
    }

    @Override
    public final boolean continueLoading(LoadingState loadingInfo) {
        return this.mediaPeriod.continueLoading(loadingInfo);
    }

    @Override
    public final long getNextLoadPositionUs() {
        long bufferedPositionUs = this.mediaPeriod.getNextLoadPositionUs();
        if (bufferedPositionUs == Long.MIN_VALUE || (this.endUs != Long.MIN_VALUE && bufferedPositionUs >= this.endUs)) {
            return Long.MIN_VALUE;
        }
        return bufferedPositionUs;
    }

    @Override
    public final void maybeThrowPrepareError() {
        try {
            if (this.clippingError != null) {
                throw this.clippingError;
            }
            this.mediaPeriod.maybeThrowPrepareError();
        } catch (Throwable thrown) {
            // Whatever the wrapped period throws, checked or not, leaves unchanged through
            // rethrowUnchecked.
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public final void discardBuffer(long positionUs, boolean toKeyframe) {
        this.mediaPeriod.discardBuffer(positionUs, toKeyframe);
    }

    @Override
    public final long seekToUs(long positionUs) {
        // An explicit seek cancels any pending initial discontinuity.
        this.pendingSeekUs = -9223372036854775807L;
        for (ClippedSampleStream sampleStream : this.sampleStreams) {
            if (sampleStream != null) {
                // Clearing endOfStreamSent lets each wrapper report end of stream again after the
                // seek.
                sampleStream.endOfStreamSent = false;
            }
        }
        long seekUs = this.mediaPeriod.seekToUs(positionUs);
        long startUs = this.startUs;
        long endUs = this.endUs;
        // A seek that the wrapped period resolves before startUs is reported as startUs.
        long clampedPositionUs = Math.max(seekUs, startUs);
        if (endUs != Long.MIN_VALUE) {
            clampedPositionUs = Math.min(clampedPositionUs, endUs);
        }
        return clampedPositionUs;
    }

    @Override
    public final void reevaluateBuffer(long positionUs) {
        this.mediaPeriod.reevaluateBuffer(positionUs);
    }

    // Lets a checked exception leave a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers put throw in front of the call.
        throw (T) thrown;
    }
}
