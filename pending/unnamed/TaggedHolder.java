/*
 * Multiplexes many unrelated callback and adapter roles onto one class: the kind byte picks the
 * role, and payload holds the object that role works on, so every method casts payload to the type
 * its role needs. The main flow is content-steering manifest loading. For kinds other than 15,
 * load callbacks update a ContentSteeringTracker, report events to its dispatcher and schedule the
 * next loadManifest through TaskRunnable, while kind 15 forwards results to a ResultHandler. Other
 * methods forward codec calls to a MediaCodec, relay renderer and period-preparation events,
 * validate a MediaRequest, or edit a listener set or a Bundle. Constructors fix kind and payload
 * together, and kind never changes afterwards.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.SparseArray;

import androidx.media3.datasource.HttpDataSource;
import androidx.work.impl.utils.PreferenceUtils;

import com.google.android.gms.cast.MediaInfo;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class TaggedHolder implements CodecAdapter, PlayerListener, PrepareCallback, TimeArithmetic, FrameSink, Finder, HolderSource, TrackSource, Restartable {
    // Selects the role of this instance; the type of payload depends on it.
    public final byte kind;
    /**
     * Public and mutable, but each method assumes the type its kind implies, so calling a method
     * meant for another role fails with ClassCastException at the cast.
     */
    public Object payload;

    /**
     * Kinds 11, 18 and 21 start with an empty LinkedHashSet, DefaultPayload and SparseArray; every
     * other kind gets an empty Bundle. putStringSafe expects that Bundle, while removeListener
     * needs the LinkedHashSet of kind 11.
     */
    public TaggedHolder(byte kind) {
        this.kind = kind;
        switch (kind) {
            case 11:
                this.payload = new LinkedHashSet<>();
                return;
            case 18:
                this.payload = new DefaultPayload();
                return;
            case 21:
                this.payload = new SparseArray<>();
                return;
            default:
                this.payload = new Bundle();
                return;
        }
    }

    public TaggedHolder(Object obj, byte kind) {
        this.kind = kind;
        this.payload = obj;
    }

    public TaggedHolder(Object obj, Object extra, byte kind) {
        this.kind = kind;
        this.payload = obj;
    }

    /**
     * The MediaRequest is created before media is checked, so a null MediaInfo still reaches
     * ErreurImpossible.throwIllegalState; if fail returns, throw null raises a NullPointerException and
     * construction does not complete.
     */
    public TaggedHolder(MediaInfo mediaInfo) {
        this.kind = 4;
        this.payload = new MediaRequest(mediaInfo, 0, true, Double.NaN, Double.POSITIVE_INFINITY, 0.0, null, null);
        if (mediaInfo == null) {
            ErreurImpossible.throwIllegalState("media cannot be null.");
            throw null;
        }
    }

    public TaggedHolder(JSONObject json) throws JSONException {
        this.kind = 4;
        this.payload = new MediaRequest(json);
    }

    public TaggedHolder(RegistryOwner owner) {
        this.kind = 12;
        this.payload = new Registry();
        new WeakHashMap<>();
    }

    public TaggedHolder(UUID uuid, int number, byte[] data, UUID[] otherUuids) {
        this.kind = 10;
        this.payload = uuid;
    }

    /**
     * Requires session.impl to be a SessionImpl. Its token feeds a MediaSessionController on API
     * 29 and later and android.support.v4.media.session.a below that, so the payload type depends
     * on the running platform.
     */
    public TaggedHolder(Context context, LoadUtil session) {
        this.kind = 2;
        new ConcurrentHashMap<>();
        MediaSessionCompat.Token token = ((SessionImpl) session.impl).token;
        if (Build.VERSION.SDK_INT >= 29) {
            this.payload = new MediaSessionController(context, token);
        } else {
            this.payload = new android.support.v4.media.session.a(context, token);
        }
    }

    /**
     * Zero core threads, an unbounded maximum and a SynchronousQueue mean every task goes straight
     * to an idle thread or to a new one made by threadFactory. Threads idle for 60 seconds end, so
     * an unused pool shrinks to none.
     */
    public TaggedHolder(NamedThreadFactory threadFactory) {
        this.kind = 20;
        this.payload = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);
    }

    public TaggedHolder(byte kind, boolean flag) {
        this.kind = kind;
    }

    /**
     * The Bundle constructor copies the metadata's bundle, so later puts through putStringSafe
     * change this copy rather than metadata.mBundle.
     */
    public TaggedHolder(MediaMetadataCompat metadata) {
        this.kind = 3;
        Bundle bundle = new Bundle(metadata.mBundle);
        this.payload = bundle;
        LoadUtil.prepareBundle(bundle);
    }

    private final void onTransferEnd(Loadable loadable, long elapsedMs, long loadDurationMs, boolean released) {
    }

    private final void onTransferStart(Loadable loadable, long elapsedMs, long loadDurationMs, int retryCount) {
    }

    @Override
    public long adjustPosition(long index) {
        return 0L;
    }

    @Override
    public long skipTo(long timeUs, long durationUs) {
        return 0L;
    }

    /**
     * payload must be a PreparationCallback. The message with what 3 goes through sendToTarget, so
     * the source task's handler deals with it on its own looper rather than here.
     */
    @Override
    public void onSourceReady(SequentialLoader loader) {
        Period period = (Period) loader;
        ((PreparationCallback) this.payload).owner.sourceTask.handler.obtainMessage(3).sendToTarget();
    }

    @Override
    public long advance(long index, long durationUs) {
        return durationUs;
    }

    /**
     * Nothing happens until the renderer has a display surface; the same guard covers
     * onDroppedFrames.
     */
    @Override
    public void handleDisplayChanged() {
        VideoCodecRenderer renderer = (VideoCodecRenderer) this.payload;
        if (renderer.displaySurface != null) {
            VideoCodecRenderer._access$1700(renderer);
        }

    }

    /**
     * Kind 15 ignores cancellations. Otherwise the event is reported only while the tracker is
     * started, with both time arguments set to -9223372036854775807, the value this class also
     * treats as an unset refresh interval. The getClass() calls only make a null value fail at
     * once with NullPointerException.
     */
    @Override
    public void onLoadCanceled(Loadable loadable, long elapsedMs, long loadDurationMs, boolean released) {
        switch (this.kind) {
            case 15:
                return;
            default:
                ManifestLoadable manifestLoadable = (ManifestLoadable) loadable;
                ContentSteeringTracker tracker = (ContentSteeringTracker) this.payload;
                if (tracker.started) {
                    LoadEventInfo eventInfo = ContentSteeringTracker.createLoadEventInfo(manifestLoadable, elapsedMs, loadDurationMs);
                    EventDispatcher dispatcher = tracker.eventDispatcher;
                    dispatcher.getClass();
                    dispatcher.loadCanceled(eventInfo, 8, -1, null, 0, null, -9223372036854775807L, -9223372036854775807L);
                    return;
                }
                return;
        }
    }

    @Override
    public void flush() {
    }

    /**
     * Same guard as onLoadCanceled; retryCount is passed on as the last argument of loadProgress.
     */
    @Override
    public void onLoadProgress(Loadable loadable, long elapsedMs, long loadDurationMs, int retryCount) {
        switch (this.kind) {
            case 15:
                return;
            default:
                ManifestLoadable manifestLoadable = (ManifestLoadable) loadable;
                ContentSteeringTracker tracker = (ContentSteeringTracker) this.payload;
                if (tracker.started) {
                    LoadEventInfo eventInfo = ContentSteeringTracker.createLoadEventInfo(manifestLoadable, elapsedMs, loadDurationMs);
                    EventDispatcher dispatcher = tracker.eventDispatcher;
                    dispatcher.getClass();
                    dispatcher.loadProgress(eventInfo, 8, -1, null, 0, null, -9223372036854775807L, -9223372036854775807L, retryCount);
                    return;
                }
                return;
        }
    }

    @Override
    public void onDroppedFrames() {
        VideoCodecRenderer renderer = (VideoCodecRenderer) this.payload;
        if (renderer.displaySurface != null) {
            renderer.updateDroppedBufferCounters(0, 1);
        }
    }

    /**
     * payload must be a PreparationCallback. The period's track groups are queued on the future's
     * waiters while holding sync.lock, and only then is sourceTask.finish() called, so the value
     * is in place before the task ends.
     */
    @Override
    public void onPeriodPrepared(Period period) {
        ResultFuture future = ((PreparationCallback) this.payload).owner.sourceTask.trackGroupsFuture;
        TrackGroups trackGroups = period.getTrackGroups();
        ((PreparationCallback) this.payload).owner.mediaSource.getClass();
        FutureSync sync = future.sync;
        synchronized (sync.lock) {
            PendingQueue pending = sync.waiters;
            pending.getClass();
            pending.add(new TrackGroupsValue(trackGroups));
        }
        ((PreparationCallback) this.payload).owner.sourceTask.finish();
    }

    @Override
    public long getLatency(long durationUs, long nowUs) {
        return 0L;
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public Iterator findAll(Delimiter delimiter, CharSequence charSequence) {
        return new TokenIterator(this, delimiter, charSequence, (byte) 0);
    }

    @Override
    public long getDurationUs(long durationUs, long nowUs) {
        return -9223372036854775807L;
    }

    @Override
    public Channel getChannel(long index) {
        return (Channel) this.payload;
    }

    /**
     * A null listener means there is nothing to notify; a non-null one must be a WakeupAction or
     * the cast fails.
     */
    @Override
    public void notifyWakeup() {
        BasicUtils listener = ((VideoCodecRenderer) this.payload).getWakeupListener();
        if (listener != null) {
            ((WakeupAction) listener).onWakeup();
        }
    }

    @Override
    public void onChanged(Object value) {
        ((SessionObserver) this.payload).update(PreferenceUtils.a((Long) value));
    }

    @Override
    public void onVideoSizeChanged(FrameSize frameSize) {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Kind 15 reads EnumEntriesFactory.ready under its lock. If it is false, the handler gets an
     * IOException wrapping ConcurrentModificationException; otherwise the handler completes. Other
     * kinds act only while the tracker is started: they store the playlist, post it to callbacks,
     * move manifestUri to the reload URI and schedule the next load.
     */
    @Override
    public void onLoadCompleted(Loadable loadable, long elapsedMs, long loadDurationMs) {
        switch (this.kind) {
            case 15: {
                ResultHandler resultHandler = (ResultHandler) this.payload;
                boolean ready;
                synchronized (EnumEntriesFactory.lock) {
                    ready = EnumEntriesFactory.ready;
                }
                if (!ready) {
                    IOException ioException = new IOException(new ConcurrentModificationException());
                    resultHandler.callback.onError(ioException);
                } else {
                    resultHandler.complete();
                }
                return;
            }
            default: {
                ManifestLoadable manifestLoadable = (ManifestLoadable) loadable;
                if (((ContentSteeringTracker) this.payload).started) {
                    Playlist playlist = (Playlist) manifestLoadable.result;
                    playlist.getClass();
                    // tracker, tracker2 and tracker3 are all this.payload, so every write below
                    // lands on the same tracker.
                    ContentSteeringTracker tracker = (ContentSteeringTracker) this.payload;
                    tracker.manifest = playlist;
                    tracker.callbacks.post(new DispatchRunnable(this, playlist, (byte) 17));
                    ContentSteeringTracker tracker2 = (ContentSteeringTracker) this.payload;
                    Uri uri = tracker2.manifestUri;
                    uri.getClass();
                    Uri reloadUri = playlist.reloadUri;
                    if (reloadUri != null) {
                        String str = reloadUri.toString();
                        // An absolute reload URI is used as is, a relative one is resolved against the current URI.
                        uri = (str == null || UriUtil.indices(str)[0] == -1) ? UriUtil.resolve(uri.toString(), reloadUri.toString()) : reloadUri;
                    }
                    tracker2.manifestUri = uri;
                    long interval = playlist.refreshIntervalMs;
                    // An unset refresh interval falls back to 300000 ms, five minutes; a playlist
                    // interval of 10000 reloads after 10 seconds.
                    long delayMs = interval == -9223372036854775807L ? 300000L : interval;
                    HandlerHolder handlerHolder = ((ContentSteeringTracker) this.payload).handler;
                    handlerHolder.getClass();
                    ContentSteeringTracker tracker3 = (ContentSteeringTracker) this.payload;
                    // Kind 0 runs tracker.loadManifest once the delay ends.
                    TaskRunnable task = new TaskRunnable(tracker3, (byte) 0);
                    handlerHolder.handler.postDelayed(task, delayMs);
                    LoadEventInfo eventInfo = ContentSteeringTracker.createLoadEventInfo(manifestLoadable, elapsedMs, loadDurationMs);
                    EventDispatcher dispatcher = ((ContentSteeringTracker) this.payload).eventDispatcher;
                    dispatcher.getClass();
                    dispatcher.loadCompleted(eventInfo, 8);
                }
                return;
            }
        }
    }

    /**
     * Passes the arguments unchanged to the MediaCodec held in payload; queueSecureInputBuffer
     * does the same after unwrapping cryptoData.cryptoInfo.
     */
    @Override // unnamed.CodecAdapter
    public void queueInputBuffer(int i, int i2, int i3, long j, int i4) {
        ((MediaCodec) this.payload).queueInputBuffer(i, i2, i3, j, i4);
    }

    @Override // unnamed.CodecAdapter
    public void queueSecureInputBuffer(int i, int i2, CryptoData cryptoData, long j, int i3) {
        ((MediaCodec) this.payload).queueSecureInputBuffer(i, i2, cryptoData.cryptoInfo, j, i3);
    }

    @Override
    public long getRemaining() {
        return 0L;
    }

    @Override // unnamed.TimeArithmetic
    public long getSampleCount(long durationUs) {
        return 1L;
    }

    @Override // unnamed.CodecAdapter
    public void setParameters(Bundle bundle) {
        ((MediaCodec) this.payload).setParameters(bundle);
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void start() {
    }

    @Override
    public long nextPosition(long durationUs, long nowUs) {
        return 1L;
    }

    /**
     * Only kind 5, whose payload must be a ComponentName, gets custom text; other kinds use
     * Object.toString.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 5:
                return "ProviderMetadata{ componentName=" + ((ComponentName) this.payload).flattenToShortString() + " }";
            default:
                return super.toString();
        }
    }

    /**
     * Checks run in order, and the first failure reports through ErreurImpossible.throwIllegalState and returns
     * null. media must be set. startTime may be NaN but not negative, so -2.0 fails and NaN
     * passes. playbackDuration must not be NaN. preloadTime must be neither NaN nor negative, so
     * 0.0 passes. Only a request that passes all four checks is returned.
     */
    public MediaRequest buildMediaItem() {
        MediaRequest mediaRequest = (MediaRequest) this.payload;
        if (mediaRequest.media == null) {
            ErreurImpossible.throwIllegalState("media cannot be null.");
            return null;
        } else if (!Double.isNaN(mediaRequest.startTime) && mediaRequest.startTime < 0.0d) {
            ErreurImpossible.throwIllegalState("startTime cannot be negative or NaN.");
            return null;
        } else if (Double.isNaN(mediaRequest.playbackDuration)) {
            ErreurImpossible.throwIllegalState("playbackDuration cannot be NaN.");
            return null;
        } else if (!Double.isNaN(mediaRequest.preloadTime) && !(mediaRequest.preloadTime < 0.0d)) {
            return mediaRequest;
        } else {
            ErreurImpossible.throwIllegalState("preloadTime cannot be negative or Nan.");
            return null;
        }
    }

    /**
     * Kind 15 forwards the error to the ResultHandler's callback. While the tracker is started,
     * other kinds pick a retry delay starting from a 300000 ms default: HTTP 410 stops loading,
     * HTTP 429 uses Retry-After, and anything else uses the last playlist's refresh interval if
     * set. Both paths return LoadUtil.DEFAULT_ACTION, whatever happened.
     */
    @Override
    public LoadErrorAction onLoadError(Loadable loadable, long elapsedMs, long loadDurationMs, IOException error, int errorCount) {
        switch (this.kind) {
            case 15:
                ((ResultHandler) this.payload).callback.onError(error);
                return LoadUtil.DEFAULT_ACTION;
            default: {
                ManifestLoadable manifestLoadable = (ManifestLoadable) loadable;
                LoadErrorAction loadErrorAction = LoadUtil.DEFAULT_ACTION;
                ContentSteeringTracker tracker = (ContentSteeringTracker) this.payload;
                if (tracker.started) {
                    // Errors that are not InvalidResponseCodeException get Integer.MAX_VALUE,
                    // which matches neither 410 nor 429 and so takes the refresh-interval branch.
                    int responseCode = error instanceof HttpDataSource.InvalidResponseCodeException ? ((HttpDataSource.InvalidResponseCodeException) error).responseCode : Integer.MAX_VALUE;
                    long delayMs = 300000;
                    if (responseCode == 410) {
                        // The steering server is gone: stop loading and cancel pending reloads.
                        LoadUtil loader = tracker.loader;
                        loader.getClass();
                        loader.release(null);
                        HandlerHolder handlerHolder = tracker.handler;
                        handlerHolder.getClass();
                        handlerHolder.clear();
                        // Marks no retry: the scheduling step below is skipped and stopped becomes
                        // true.
                        delayMs = -9223372036854775807L;
                    } else if (responseCode == 429) {
                        List<String> list = (List) manifestLoadable.dataSource.responseHeaders.get("Retry-After");
                        if (list != null) {
                            try {
                                // Retry-After is read as whole seconds and turned into
                                // milliseconds, so a header of 30 gives 30000; an unparsable first
                                // value keeps the 300000 default.
                                delayMs = Long.parseLong(list.get(0)) * 1000;
                            } catch (NumberFormatException e) {
                                LogUtil.warn("SteeringManifestTracker", "Retry-After header string doesn't contain a parsable long");
                            }
                        }
                    } else {
                        Playlist playlist = tracker.manifest;
                        if (playlist != null) {
                            long interval = playlist.refreshIntervalMs;
                            if (interval != -9223372036854775807L) {
                                delayMs = interval;
                            }
                        }
                    }
                    if (delayMs != -9223372036854775807L) {
                        HandlerHolder handlerHolder2 = tracker.handler;
                        handlerHolder2.getClass();
                        // Kind 1, which also calls tracker.loadManifest when it runs.
                        TaskRunnable task = new TaskRunnable(tracker, (byte) 1);
                        handlerHolder2.handler.postDelayed(task, delayMs);
                    }
                    // stopped is true only after a 410, and both the posted ErrorEventRunnable and
                    // loadError receive it.
                    boolean stopped = delayMs == -9223372036854775807L;
                    tracker.callbacks.post(new ErrorEventRunnable(this, error, stopped));
                    LoadEventInfo eventInfo = ContentSteeringTracker.createLoadEventInfo(manifestLoadable, elapsedMs, loadDurationMs);
                    EventDispatcher dispatcher = tracker.eventDispatcher;
                    dispatcher.getClass();
                    dispatcher.loadError(eventInfo, 8, error, stopped);
                }
                return loadErrorAction;
            }
        }
    }

    /**
     * Synchronized on this holder. payload must be the LinkedHashSet of kind 11, and getClass()
     * rejects a null listener with NullPointerException before the set is touched.
     */
    public synchronized void removeListener(Listener listener) {
        listener.getClass();
        ((LinkedHashSet) this.payload).remove(listener);
    }

    /**
     * A key listed in METADATA_KEYS_TYPE must map to type 1 to take a String; otherwise fail is
     * reported and nothing is stored. Keys absent from that table are always stored. The value
     * goes into the payload Bundle as a CharSequence.
     */
    public void putStringSafe(String key, String value) {
        KeyTypes keyTypes = MediaMetadataCompat.METADATA_KEYS_TYPE;
        if (keyTypes.containsKey(key) && ((Integer) keyTypes.getOrDefault(key, null)).intValue() != 1) {
            ErreurImpossible.throwIllegalState(ThemeColors.concat("The ", key, " key cannot be used to put a String"));
        } else {
            ((Bundle) this.payload).putCharSequence(key, value);
        }
    }


}
