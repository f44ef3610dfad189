/*
 * Wraps an AudioTrack as an output that writes PCM or encoded buffers, counts what has been
 * written and derives the playback position from it. The constructor wires an AudioPositionTracker
 * and optional routing and offload hooks. write feeds data, detects underruns and raises failures.
 * getCurrentPositionUs blends playhead sampling, reflective latency queries and AudioTimestamp
 * polling into one smoothed position that never passes the written duration. The tracker, its
 * timestamp poller and the written counters are mutable state changed by both methods without any
 * locking.
 */
package unnamed;

import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;

import androidx.media3.exoplayer.audio.AudioOutput;

import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;

public final class AudioTrackOutput {

    public static ScheduledExecutorService releaseExecutor;

    public static int pendingReleaseCount;

    public static final Object releaseExecutorLock = new Object();

    public boolean playing;

    /**
     * Bytes handed to the track so far for PCM; getFrameCount turns this into whole frames.
     */
    public long writtenPcmBytes;

    /**
     * Frames counted for encoded audio, increased only when a write takes the whole buffer.
     */
    public long writtenEncodedFrames;

    /**
     * Last tunneling timestamp, reused when a caller passes Long.MIN_VALUE.
     */
    public long lastPresentationTimeUs;

    /**
     * 16-byte header written ahead of each tunneled chunk before API 26; created on first use and
     * reused for later chunks.
     */
    public ByteBuffer avSyncHeader;

    /**
     * Bytes of the current tunneled chunk still to be written before a new header is built; zero
     * means the next write starts a new header.
     */
    public int bytesUntilNextAvSync;

    /**
     * Frames per encoded access unit, read from the first encoded buffer; 0 means not known yet.
     */
    public int framesPerEncodedSample;

    /**
     * Last underrun count seen, so write signals only increases.
     */
    public int lastUnderrunCount;

    /**
     * Whether frames were still pending at the previous underrun check before API 24.
     */
    public boolean hadPendingData;

    public final AudioTrack audioTrack;

    public final AudioOutputConfig config;

    public final DatabaseConnectionHolder listener;

    public final EventNotifier notifier;

    public final boolean isPcm;

    /**
     * Bytes per PCM frame (bytes per sample times channels), or -1 for encoded audio.
     */
    public final int pcmFrameSize;

    public final AudioPositionTracker positionTracker;

    /**
     * Set only on API 24 and later when a listener was given; holds the track, the listener, the
     * handler and the callback registered for routing changes.
     */
    public RoutingChangeHolder routingHolder;

    /**
     * Non-null only when the track is in offloaded playback.
     */
    public final OffloadHandler offloadHandler;

    public AudioTrackOutput(AudioTrack audioTrack, AudioOutputConfig audioTrackConfig, DatabaseConnectionHolder audioTrackPositionTrackerListener, io clock) {
        RoutingChangeHolder holder = null;
        this.audioTrack = audioTrack;
        this.config = audioTrackConfig;
        this.listener = audioTrackPositionTrackerListener;
        this.notifier = new EventNotifier(Thread.currentThread());
        int encoding = audioTrackConfig.encoding;
        boolean pcm = MediaUtil.isEncodingPcm(encoding);
        this.isPcm = pcm;
        // The channel count is the number of set bits in the mask; for example, 2 bytes per sample
        // with two bits set gives 4-byte frames.
        this.pcmFrameSize = pcm ? MediaUtil.getBytesPerSample(encoding) * Integer.bitCount(audioTrackConfig.channelMask) : -1;
        this.positionTracker = new AudioPositionTracker(new DatabaseConnectionHolder(this, (byte) 6), clock, audioTrack, audioTrackConfig.encoding, this.pcmFrameSize, audioTrackConfig.bufferSize);
        int sdkInt = Build.VERSION.SDK_INT;
        // Routing callbacks need API 24 and are only registered when there is a listener to
        // receive them.
        if (sdkInt >= 24 && audioTrackPositionTrackerListener != null) {
            RoutingChangeHolder routing = new RoutingChangeHolder();
            routing.audioTrack = audioTrack;
            routing.listener = audioTrackPositionTrackerListener;
            Handler handler = MediaUtil.createHandler(null);
            routing.handler = handler;
            RoutingChangedCallback callback = new RoutingChangedCallback(routing);
            routing.callback = callback;
            audioTrack.addOnRoutingChangedListener(callback, handler);
            holder = routing;
        }
        this.routingHolder = holder;
        this.offloadHandler = isOffloadedPlaybackSupported() ? new OffloadHandler(this) : null;
    }

    /**
     * Returns the position in microseconds. While the track plays it samples the timing sources.
     * It then takes the AudioTimestamp result if the poller has validated one, or the tracker's
     * estimate otherwise. It caps the result at the written duration and clamps small jumps.
     * Because it changes tracker and poller state, each call also advances the timestamp state
     * machine.
     */
    public final long getCurrentPositionUs() {
        // Read first, so the cap below compares against what had been written when the call began.
        long frameCount = getFrameCount();
        AudioPositionTracker tracker = this.positionTracker;
        io clock = tracker.clock;
        int sampleRate = tracker.sampleRate;
        TimestampPoller poller = tracker.timestampPoller;
        AudioTrack track = tracker.audioTrack;
        sampling:
        {
            // Play state 3 is AudioTrack.PLAYSTATE_PLAYING; no sampling happens while paused or
            // stopped.
            if (track.getPlayState() == 3) {
                long[] offsets = tracker.playheadOffsets;
                ((DefaultClock) clock).getClass();
                long nowUs = System.nanoTime() / 1000L;
                // Sample the playhead at most every 30 ms and keep a running average of the last ten offsets
                if (nowUs - tracker.lastPlayheadSampleTimeUs >= 30000L) {
                    long playheadUs = MediaUtil.framesToDurationUs(sampleRate, tracker.getPlaybackHeadPosition());
                    // A zero playhead means nothing has played yet, so the latency and timestamp
                    // steps are skipped too.
                    if (playheadUs == 0L) {
                        break sampling;
                    }
                    // The offset is the playhead's playout time minus now; for example, a playout
                    // time of 2,000,000 us at now 5,000,000 us stores -3,000,000.
                    offsets[tracker.nextOffsetIndex] = MediaUtil.mediaToPlayoutDuration(tracker.playbackSpeed, playheadUs) - nowUs;
                    tracker.nextOffsetIndex = (tracker.nextOffsetIndex + 1) % 10;
                    int count = tracker.offsetCount;
                    if (count < 10) {
                        tracker.offsetCount = count + 1;
                    }
                    tracker.lastPlayheadSampleTimeUs = nowUs;
                    tracker.smoothedOffsetUs = 0L;
                    for (int i = 0; i < tracker.offsetCount; i++) {
                        // Each offset is divided before summing, so the sum stays small but each
                        // term is truncated.
                        tracker.smoothedOffsetUs += offsets[i] / tracker.offsetCount;
                    }
                }
                long previousLatencyUs = tracker.latencyUs;
                if (tracker.latencyQueryEnabled) {
                    Method method = tracker.getLatencyMethod;
                    // Latency is queried through the reflected method at most once every 500 ms.
                    if (method != null && nowUs - tracker.lastLatencySampleTimeUs >= 500000L) {
                        try {
                            Integer latencyMs = (Integer) method.invoke(track, null);
                            String device = MediaUtil.DEVICE_INFO;
                            // Latency in ms is converted to us and the buffer's duration is
                            // subtracted, then clamped at zero; for example, 120 ms with a 100,000
                            // us buffer gives 20,000 us.
                            tracker.latencyUs = latencyMs.intValue() * 1000L - tracker.bufferSizeUs;
                            long latency = Math.max(tracker.latencyUs, 0L);
                            tracker.latencyUs = latency;
                            if (latency > 10000000L) {
                                ListUtilsKt.logWarning("AudioTrackAudioOutput", "Ignoring impossibly large audio latency: " + latency);
                                tracker.latencyUs = 0L;
                            }
                        } catch (Exception e) {
                            // A failed reflective call drops the method, so latency is never
                            // queried again on this tracker.
                            tracker.getLatencyMethod = null;
                        }
                        tracker.lastLatencySampleTimeUs = nowUs;
                    }
                }
                // A latency change forces an immediate timestamp poll instead of waiting for the
                // interval.
                boolean latencyChanged = previousLatencyUs != tracker.latencyUs;
                float speed = tracker.playbackSpeed;
                long estimatedUs = tracker.estimatePositionUs(nowUs);
                AudioTimestampHolder holder = poller.timestamp;
                int pollerRate = poller.sampleRate;
                if (latencyChanged || nowUs - poller.lastSampleTimeUs >= poller.sampleIntervalUs) {
                    poller.lastSampleTimeUs = nowUs;
                    AudioTrack timestampTrack = holder.audioTrack;
                    AudioTimestamp audioTimestamp = holder.audioTimestamp;
                    boolean hasTimestamp = timestampTrack.getTimestamp(audioTimestamp);
                    if (hasTimestamp) {
                        long rawPosition = audioTimestamp.framePosition;
                        long lastRawPosition = holder.lastRawPositionFrames;
                        // The raw frame position is 32 bits wide and may wrap around or be reset
                        if (lastRawPosition > rawPosition) {
                            if (holder.expectingPositionReset) {
                                holder.accumulatedFrames += lastRawPosition;
                                holder.expectingPositionReset = false;
                            } else {
                                holder.wrapCount += 1L;
                            }
                        }
                        holder.lastRawPositionFrames = rawPosition;
                        holder.positionFrames = rawPosition + holder.accumulatedFrames + (holder.wrapCount << 32);
                    }
                    if (hasTimestamp) {
                        DatabaseConnectionHolder pollerListener = poller.listener;
                        long timestampSystemUs = audioTimestamp.nanoTime / 1000L;
                        long positionFrames = holder.positionFrames;
                        long holderSystemUs = holder.audioTimestamp.nanoTime / 1000L;
                        // Projects the timestamp to now: the frames at that time, plus the wall
                        // time elapsed since, converted to media time at the current speed.
                        long timestampPositionUs = MediaUtil.framesToDurationUs(pollerRate, positionFrames) + MediaUtil.playoutToMediaDuration(speed, nowUs - holderSystemUs);
                        // A timestamp more than 5 s off the system clock, or whose projected
                        // position is more than 5 s from the tracker's estimate, moves the poller
                        // to state 4; a sane timestamp arriving in state 4 sends it back to state
                        // 0.
                        if (Math.abs(timestampSystemUs - nowUs) > 5000000L) {
                            long spuriousFrames = holder.positionFrames;
                            pollerListener.getClass();
                            StringBuilder builder = new StringBuilder("Spurious audio timestamp (system clock mismatch): ");
                            builder.append(spuriousFrames);
                            builder.append(", ");
                            builder.append(timestampSystemUs);
                            StringBuilders.appendBetween(builder, ", ", nowUs, ", ");
                            String message = builder.append(estimatedUs).append(", ").append(((AudioTrackOutput) pollerListener.owner).getFrameCount()).toString();
                            HashSet modules = RegisteredModules.registered;
                            ListUtilsKt.logWarning("AudioTrackAudioOutput", message);
                            poller.setState(4);
                        } else if (Math.abs(timestampPositionUs - estimatedUs) > 5000000L) {
                            long spuriousFrames = holder.positionFrames;
                            pollerListener.getClass();
                            StringBuilder builder = new StringBuilder("Spurious audio timestamp (frame position mismatch): ");
                            builder.append(spuriousFrames);
                            builder.append(", ");
                            builder.append(timestampSystemUs);
                            StringBuilders.appendBetween(builder, ", ", nowUs, ", ");
                            String message = builder.append(estimatedUs).append(", ").append(((AudioTrackOutput) pollerListener.owner).getFrameCount()).toString();
                            HashSet modules = RegisteredModules.registered;
                            ListUtilsKt.logWarning("AudioTrackAudioOutput", message);
                            poller.setState(4);
                        } else if (poller.state == 4) {
                            poller.setState(0);
                        }
                    }
                    // Poller states: 0 initializing, 1 waiting to advance, 2 timestamp usable, 3 no timestamp, 4 error
                    byte state = poller.state;
                    // State 4 is left only through the sane-timestamp check above; any state
                    // outside 0 to 4 ends in Exhausted.unreachable.
                    if (state != 0) {
                        if (state != 1) {
                            if (state != 2) {
                                if (state != 3) {
                                    if (state != 4) {
                                        Exhausted.unreachable();
                                        return 0L;
                                    }
                                } else if (hasTimestamp) {
                                    poller.setState(0);
                                }
                            } else if (!hasTimestamp) {
                                poller.setState(0);
                            }
                        } else if (hasTimestamp) {
                            // State 1 checks that the timestamp advances with wall time: the
                            // current sample must land within 1 ms of where the first sample
                            // predicts. For example, 48,000 initial frames at 48 kHz (1,000,000
                            // us) plus 200,000 us of elapsed media time predicts 1,200,000 us.
                            long positionFrames = holder.positionFrames;
                            long initialFrames = poller.initialPositionFrames;
                            if (positionFrames > initialFrames) {
                                long initialSystemUs = poller.initialSystemTimeUs;
                                long initialUs = MediaUtil.framesToDurationUs(pollerRate, initialFrames);
                                long expectedUs = MediaUtil.playoutToMediaDuration(speed, nowUs - initialSystemUs) + initialUs;
                                long currentFrames = holder.positionFrames;
                                long currentSystemUs = holder.audioTimestamp.nanoTime / 1000L;
                                long currentUs = MediaUtil.framesToDurationUs(pollerRate, currentFrames);
                                if (Math.abs(MediaUtil.playoutToMediaDuration(speed, nowUs - currentSystemUs) + currentUs - expectedUs) < 1000L) {
                                    poller.setState(2);
                                    break sampling;
                                }
                            }
                            // If there is no confirmation 2 s after initialization, the poller
                            // gives up with state 3; otherwise the current sample becomes the new
                            // baseline for the next check.
                            if (nowUs - poller.initializeSystemTimeUs > 2000000L) {
                                poller.setState(3);
                            } else {
                                poller.initialPositionFrames = holder.positionFrames;
                                poller.initialSystemTimeUs = audioTimestamp.nanoTime / 1000L;
                            }
                        } else {
                            poller.setState(0);
                        }
                    } else if (hasTimestamp) {
                        long nanoTime = audioTimestamp.nanoTime;
                        // Timestamps taken before the poller's initialization time are ignored, so
                        // old data cannot seed the baseline.
                        if (nanoTime / 1000L >= poller.initializeSystemTimeUs) {
                            poller.initialPositionFrames = holder.positionFrames;
                            poller.initialSystemTimeUs = nanoTime / 1000L;
                            poller.setState(1);
                        }
                    } else if (nowUs - poller.initializeSystemTimeUs > 500000L) {
                        poller.setState(3);
                    }
                }
            }
        }
        ((DefaultClock) clock).getClass();
        long nowUs = System.nanoTime() / 1000L;
        // Only state 2 trusts the timestamp; every other state uses the tracker's estimate.
        boolean useTimestamp = poller.state == 2;
        long positionUs;
        if (useTimestamp) {
            float speed = tracker.playbackSpeed;
            AudioTimestampHolder holder = poller.timestamp;
            long frames = holder.positionFrames;
            long systemUs = holder.audioTimestamp.nanoTime / 1000L;
            long framesUs = MediaUtil.framesToDurationUs(poller.sampleRate, frames);
            positionUs = MediaUtil.playoutToMediaDuration(speed, nowUs - systemUs) + framesUs;
        } else {
            positionUs = tracker.estimatePositionUs(nowUs);
        }
        long writtenUs = MediaUtil.framesToDurationUs(sampleRate, frameCount);
        // The position never exceeds what was written. For example, 48,000 frames at 48,000 Hz
        // caps it at 1,000,000 us, and reaching the cap resets the tracker's sync and restarts the
        // poller at state 0.
        if (positionUs >= writtenUs) {
            tracker.resetPositionSync();
            poller.setState(0);
        } else {
            int playState = track.getPlayState();
            if (playState == 3) {
                // While playing, positions are reported only when the poller is in state 2, 3 or
                // 4; when stopped (play state 1) they are always reported.
                if (useTimestamp || (poller.state != 0 && poller.state != 1)) {
                    tracker.reportPosition(positionUs);
                }
                long lastSystemUs = tracker.lastPositionSystemTimeUs;
                // The unset sentinel means there is no earlier position to compare against.
                if (lastSystemUs != -9223372036854775807L) {
                    long positionDelta = positionUs - tracker.lastPositionUs;
                    long elapsedMediaUs = MediaUtil.playoutToMediaDuration(tracker.playbackSpeed, nowUs - lastSystemUs);
                    long expectedUs = tracker.lastPositionUs + elapsedMediaUs;
                    long drift = Math.abs(expectedUs - positionUs);
                    // Smooth small jumps by keeping the position within 10% of the elapsed time
                    if (positionDelta != 0L && drift < 1000000L) {
                        // For example, a last position of 1,000,000 us with 100,000 us of elapsed
                        // media time gives an expected 1,100,000 and a tolerance of 10,000, so
                        // 1,130,000 is clamped to 1,110,000; a drift of 1 s or more skips the
                        // clamp.
                        long tolerance = elapsedMediaUs * 10L / 100L;
                        positionUs = MediaUtil.clamp(positionUs, expectedUs - tolerance, expectedUs + tolerance);
                    }
                }
                tracker.lastPositionSystemTimeUs = nowUs;
                tracker.lastPositionUs = positionUs;
            } else if (playState == 1) {
                tracker.reportPosition(positionUs);
            }
            // A paused track still returns the position, but its baseline for later clamping is
            // not updated.
            writtenUs = positionUs;
        }
        return writtenUs;
    }

    /**
     * Partial PCM frames round up: 10 bytes at 4 bytes per frame count as 3 frames. Encoded audio
     * uses the access-unit frame counter instead.
     */
    public final long getFrameCount() {
        if (this.isPcm) {
            long bytes = this.writtenPcmBytes;
            long frameSize = this.pcmFrameSize;
            String device = MediaUtil.DEVICE_INFO;
            return (bytes + frameSize - 1L) / frameSize;
        }
        return this.writtenEncodedFrames;
    }

    /**
     * Offloaded playback can only be queried from API 29.
     */
    public final boolean isOffloadedPlaybackSupported() {
        return Build.VERSION.SDK_INT >= 29 && this.audioTrack.isOffloadedPlayback();
    }

    /**
     * Writes as much of the buffer as the track accepts without blocking and returns true only if
     * it took every remaining byte. The buffer's position advances by the amount written, so a
     * caller that gets false passes the same buffer again. A negative result throws
     * AudioOutput.WriteException; for recoverable codes the session is first marked failed.
     */
    public final boolean write(ByteBuffer syncByteBuffer, long presentationTimeUs, int encodedAccessUnitCount) {
        try {
            AudioOutputConfig config = this.config;
            boolean pcm = this.isPcm;
            // Only the first encoded buffer is parsed; if it yields 0, the next call parses again.
            if (!pcm && this.framesPerEncodedSample == 0) {
                this.framesPerEncodedSample = EncodedAudioUtil.getFramesPerEncodedSample(config.encoding, syncByteBuffer);
            }
            EventNotifier notifier = this.notifier;
            notifier.getClass();
            Thread currentThread = Thread.currentThread();
            Thread ownerThread = (Thread) notifier.thread;
            AudioTrack audioTrack = this.audioTrack;
            // Underrun tracking runs only on the thread that built this object, because the
            // notifier holds that thread.
            if (currentThread == ownerThread) {
                long frameCount = getFrameCount();
                int underrunCount;
                if (Build.VERSION.SDK_INT >= 24) {
                    underrunCount = audioTrack.getUnderrunCount();
                } else {
                    // Count an underrun when all written frames have been played while the track is still playing
                    boolean hadPending = this.hadPendingData;
                    // Frames played are the current position scaled to the track's sample rate and
                    // rounded up; this call also advances the position tracker's state.
                    boolean hasPending = frameCount > MediaUtil.scaleLargeValue(getCurrentPositionUs(), audioTrack.getSampleRate(), 1000000L, RoundingMode.UP);
                    this.hadPendingData = hasPending;
                    if (hadPending && !hasPending && audioTrack.getPlayState() != 1) {
                        underrunCount = this.lastUnderrunCount + 1;
                    } else {
                        underrunCount = this.lastUnderrunCount;
                    }
                }
                boolean underrun = underrunCount > this.lastUnderrunCount;
                this.lastUnderrunCount = underrunCount;
                if (underrun) {
                    notifier.send(-1, new ErreurImpossible((byte) 1));
                }
            }
            int remaining = syncByteBuffer.remaining();
            int written;
            writing:
            {
                if (config.tunneling) {
                    // Long.MIN_VALUE means the caller has no timestamp, so the last known one is
                    // reused.
                    if (presentationTimeUs == Long.MIN_VALUE) {
                        presentationTimeUs = this.lastPresentationTimeUs;
                    } else {
                        this.lastPresentationTimeUs = presentationTimeUs;
                    }
                    int size = syncByteBuffer.remaining();
                    if (Build.VERSION.SDK_INT >= 26) {
                        // From API 26 the timestamp is passed in nanoseconds along with the data;
                        // mode 1 is AudioTrack.WRITE_NON_BLOCKING.
                        written = audioTrack.write(syncByteBuffer, size, 1, presentationTimeUs * 1000L);
                    } else {
                        // Before API 26 each chunk is preceded by a 16-byte AV sync header
                        if (this.avSyncHeader == null) {
                            ByteBuffer header = ByteBuffer.allocate(16);
                            this.avSyncHeader = header;
                            header.order(ByteOrder.BIG_ENDIAN);
                            this.avSyncHeader.putInt(1431633921);
                        }
                        // Header fields are filled only at the start of a chunk (size at offset 4,
                        // timestamp in ns at offset 8), then the header is rewound so it is
                        // written whole.
                        if (this.bytesUntilNextAvSync == 0) {
                            this.avSyncHeader.putInt(4, size);
                            this.avSyncHeader.putLong(8, presentationTimeUs * 1000L);
                            ((Buffer) this.avSyncHeader).position(0);
                            this.bytesUntilNextAvSync = size;
                        }
                        int headerRemaining = this.avSyncHeader.remaining();
                        if (headerRemaining > 0) {
                            written = audioTrack.write(this.avSyncHeader, headerRemaining, 1);
                            if (written < 0) {
                                this.bytesUntilNextAvSync = 0;
                                break writing;
                            }
                            // A partial header write reports 0 bytes written, so the caller keeps
                            // the whole payload and the rest of the header goes out first on the
                            // next call.
                            if (written < headerRemaining) {
                                written = 0;
                                break writing;
                            }
                        }
                        written = audioTrack.write(syncByteBuffer, size, 1);
                        // After an error the chunk is dropped, so the next call builds a fresh
                        // header; otherwise the countdown tracks how much of this chunk remains.
                        if (written < 0) {
                            this.bytesUntilNextAvSync = 0;
                        } else {
                            this.bytesUntilNextAvSync -= written;
                        }
                    }
                } else {
                    written = audioTrack.write(syncByteBuffer, syncByteBuffer.remaining(), 1);
                }
            }
            if (written < 0) {
                // By Java precedence, this is true for -6 on API 24 or later, or for -32 on any
                // API level.
                boolean recoverable = Build.VERSION.SDK_INT >= 24 && written == -6 || written == -32;
                if (recoverable) {
                    DatabaseConnectionHolder listener = this.listener;
                    if (listener != null) {
                        OutputSession session = (OutputSession) listener.owner;
                        StateListener stateListener = session.stateListener;
                        if (stateListener != null) {
                            // Recoverable errors move the session to FAILED and notify its
                            // listener before the exception is thrown.
                            stateListener.onStateChanged(session.state = OutputState.FAILED);
                        }
                    }
                }
                // The outer handler catches this exception and rethrows it unchanged through
                // sneakyThrow.
                throw new AudioOutput.WriteException(written, recoverable);
            }
            boolean fullyWritten = written == remaining;
            if (pcm) {
                // PCM counts every byte written, even after a partial write.
                this.writtenPcmBytes += (long) written;
                return fullyWritten;
            }
            if (fullyWritten) {
                // Encoded frames are counted only when whole access units were written; for
                // example, 1,536 frames per unit times 2 units adds 3,072.
                this.writtenEncodedFrames += (long) this.framesPerEncodedSample * encodedAccessUnitCount;
            }
            return fullyWritten;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
