/*
 * Estimates a video frame rate from frame timestamps using two IntervalMatcher instances. The
 * current matcher supplies the rate while it is synced. When it loses sync, a candidate is built
 * from recent frames and replaces it once the candidate syncs. updateFrameRate runs after every
 * timestamp and tells the listener about a new rate only when it differs enough from the last one
 * reported.
 */
package unnamed;

public final class FrameRateEstimator {

    public final CallbackHolder listener;

    public IntervalMatcher currentMatcher;

    public IntervalMatcher candidateMatcher;

    /**
     * Holds the unset sentinel until the first timestamp arrives.
     */
    public long lastTimestampNs;

    /**
     * -1 means no rate is known.
     */
    public float frameRate;

    /**
     * Last rate sent to the listener; -1 also means none has been sent.
     */
    public float reportedFrameRate;

    public boolean candidateActive;

    public long frameCount;

    /**
     * Consecutive frames whose current matcher was not synced; reporting an unknown rate waits
     * until this reaches 30.
     */
    public int framesWithoutSync;

    public FrameRateEstimator(CallbackHolder listener) {
        this.listener = listener;
        this.currentMatcher = new IntervalMatcher();
        this.candidateMatcher = new IntervalMatcher();
        this.lastTimestampNs = -9223372036854775807L;
        this.frameRate = -1.0f;
        this.reportedFrameRate = -1.0f;
    }

    /**
     * Divides the matched duration by the matched frame count; returns the unset sentinel when not
     * synced and 0 when nothing matched.
     */
    public final long getAverageIntervalUs() {
        if (!this.currentMatcher.isSynced()) {
            return -9223372036854775807L;
        }
        IntervalMatcher matcher = this.currentMatcher;
        long matched = matcher.matchingFrameCount;
        if (matched == 0) {
            return 0L;
        }
        return matcher.matchingDurationNs / matched;
    }

    public final void addTimestamp(long timestampNs) {
        // Repeated timestamps are dropped, so they never count as zero-length intervals.
        if (timestampNs == this.lastTimestampNs) {
            return;
        }
        this.frameCount += 1L;
        this.currentMatcher.add(timestampNs);
        boolean synced = this.currentMatcher.isSynced();
        if (synced) {
            this.candidateActive = false;
        } else if (this.lastTimestampNs != -9223372036854775807L) {
            if (this.candidateActive) {
                // Restart the candidate when its latest frame did not match
                IntervalMatcher candidate = this.candidateMatcher;
                long count = candidate.frameCount;
                // recentOutliers is a 15-slot ring indexed by frame count, so slot (count - 1) %
                // 15 holds the latest frame.
                if (count == 0L ? false : candidate.recentOutliers[(int) ((count - 1L) % 15L)]) {
                    this.candidateMatcher.reset();
                    this.candidateMatcher.add(this.lastTimestampNs);
                }
            } else {
                // The candidate is seeded with the previous timestamp, so its first interval is
                // the one just seen.
                this.candidateMatcher.reset();
                this.candidateMatcher.add(this.lastTimestampNs);
            }
            this.candidateActive = true;
            this.candidateMatcher.add(timestampNs);
        }
        // A synced candidate becomes the current matcher, and the old current matcher is kept for
        // reuse as the next candidate.
        if (this.candidateActive && this.candidateMatcher.isSynced()) {
            IntervalMatcher previous = this.currentMatcher;
            this.currentMatcher = this.candidateMatcher;
            this.candidateMatcher = previous;
            this.candidateActive = false;
        }
        this.lastTimestampNs = timestampNs;
        this.framesWithoutSync = !this.currentMatcher.isSynced() ? this.framesWithoutSync + 1 : 0;
        updateFrameRate();
    }

    public final void updateFrameRate() {
        boolean synced = this.currentMatcher.isSynced();
        float rate;
        if (synced) {
            IntervalMatcher matcher = this.currentMatcher;
            long matched = matcher.matchingFrameCount;
            // The rate is 1e9 over the average interval in ns; for example, 40,000,000 ns gives 25
            // fps.
            rate = (float) (1E09 / (matched != 0L ? matcher.matchingDurationNs / matched : 0L));
        } else {
            rate = this.frameRate;
        }
        float reported = this.reportedFrameRate;
        if (rate != reported) {
            if (rate != -1.0F && reported != -1.0F) {
                // Require a smaller change once the rate has been stable for five seconds
                float threshold = synced && this.currentMatcher.matchingDurationNs >= 5000000000L ? 0.1F : 1.0F;
                if (!(Math.abs(rate - reported) >= threshold)) {
                    return;
                }
            } else if (rate == -1.0F && this.framesWithoutSync < 30) {
                return;
            }
            this.reportedFrameRate = rate;
            CallbackHolder listener = this.listener;
            byte kind = listener.kind;
            Object target = listener.target;
            switch (kind) {
                // Kind 5 pushes the rate into the SurfaceRateUpdater only if it changed; any other
                // kind forwards it to a FrameRateObserver.
                case 5: {
                    SurfaceRateUpdater updater = ((FrameReleaseHelper) target).updater;
                    if (updater.frameRate == rate) {
                        break;
                    }
                    updater.frameRate = rate;
                    updater.update(false);
                    break;
                }
                default:
                    ((FrameRateObserver) target).onFrameRateChanged(rate);
                    break;
            }
        }
    }
}
