/*
 * Tracks the item ids of a cast queue for a remote media client. It keeps an id-to-index map, an
 * item cache, and pending request results. Construction registers a client callback, reads the
 * current playback position, and immediately requests a queue load, which is only sent when that
 * position is nonzero and no load is already pending. reset clears all local state, stops the
 * refresh task, and drops pending results. The check methods run between these steps and guard the
 * listener set.
 */
package unnamed;

import android.os.Looper;
import android.util.SparseIntArray;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class MediaQueue {
    public final CastMediaClient remoteMediaClient;
    public final Set listeners;
    public final Logger2 logger;
    public final TaggedHandler handler;
    public final QueueRefreshTask refreshTask;
    public final QueueItemCache itemCache;
    public final SparseIntArray itemIndexById;
    public final ArrayList pendingItems;
    public final ArrayDeque pendingActions;
    public long playbackTimeMs;
    public List itemIds;
    public BasePendingResult pendingInsertResult;
    public BasePendingResult pendingLoadResult;

    public MediaQueue(CastMediaClient client) {
        this.remoteMediaClient = client;
        // A synchronized set must be locked by hand while iterating, which every check method
        // does.
        this.listeners = Collections.synchronizedSet(new HashSet());
        this.logger = new Logger2("MediaQueue", null);
        this.itemIds = new ArrayList();
        this.itemIndexById = new SparseIntArray();
        this.pendingItems = new ArrayList();
        // 20 is only the starting capacity; the deque grows as needed.
        this.pendingActions = new ArrayDeque(20);
        // Posting on the main looper runs refreshTask on the main thread.
        this.handler = new TaggedHandler(Looper.getMainLooper(), (byte)3);
        this.refreshTask = new QueueRefreshTask(this);
        client.registerCallback(new QueueClientCallback(this, (byte)0));
        this.itemCache = new QueueItemCache(this);
        // The position must be set before requestQueueLoad, which does nothing while it is 0.
        this.playbackTimeMs = this.computePlaybackPosition();
        this.requestQueueLoad();
    }

    public final void reset() {
        // This check runs before anything is cleared, so if it throws, reset leaves every field
        // unchanged.
        this.checkNoPendingCallbacks();
        this.itemIds.clear();
        this.itemIndexById.clear();
        this.itemCache.evictAll();
        this.pendingItems.clear();
        this.handler.removeCallbacks(this.refreshTask);
        this.pendingActions.clear();
        // Each pending result is passed to a() and then cleared, so no old result stays referenced
        // after reset.
        BasePendingResult pending = this.pendingLoadResult;
        if (pending != null) {
            pending.a();
            this.pendingLoadResult = null;
        }

        pending = this.pendingInsertResult;
        if (pending != null) {
            pending.a();
            this.pendingInsertResult = null;
        }

        this.checkNoPendingLoads();
        this.checkNoPendingFutures();
    }

    public final void requestQueueLoad() {
        CastPreconditions.check();
        // No load is requested while the playback position is 0.
        if (this.playbackTimeMs != 0L) {
            BasePendingResult pending = this.pendingLoadResult;
            // Only one load may be in flight: when pendingLoadResult is already set, the call does
            // nothing.
            if (pending == null) {
                pending = this.pendingLoadResult;
                if (pending != null) {
                    pending.a();
                    this.pendingLoadResult = null;
                }

                // Any pending insert result is dropped before the new load starts.
                pending = this.pendingInsertResult;
                if (pending != null) {
                    pending.a();
                    this.pendingInsertResult = null;
                }

                CastMediaClient client = this.remoteMediaClient;
                CastPreconditions.check();
                BasePendingResult result;
                // When the client is not ready, failedResult() is used as the result, so the
                // handler below is attached in both cases.
                if (!client.isReady()) {
                    result = CastMediaClient.failedResult();
                } else {
                    QueueRequest request = new QueueRequest(client, (byte)2);
                    CastMediaClient.submit(request);
                    result = request;
                }

                // Storing the result marks a load as in flight, which blocks further requests
                // until the field is cleared.
                this.pendingLoadResult = result;
                result.g(new QueueResultHandler(this, (byte)1));
            }
        }
    }

    /**
     * Maps each id to its position in itemIds; for example, ids [7, 3, 9] give 7 to 0, 3 to 1 and
     * 9 to 2. When an id appears twice, the later index wins.
     */
    public final void rebuildIndexMap() {
        SparseIntArray indexById = this.itemIndexById;
        indexById.clear();

        for(int index = 0; index < this.itemIds.size(); ++index) {
            // Unboxing means a null id in itemIds throws NullPointerException.
            indexById.put((Integer)this.itemIds.get(index), index);
        }

    }

    /**
     * Returns positionMs from the client status or 0. A null status gives 0, and any playerState
     * other than 1 gives positionMs. When playerState is 1, idleReason 1 or 3 gives positionMs
     * unless currentItemId is 0. idleReason 2 gives positionMs only when streamKind is 2, and any
     * other idleReason gives 0.
     */
    public final long computePlaybackPosition() {
        MediaStatusInfo status = this.remoteMediaClient.getStatus();
        if (status != null) {
            MediaInfo info = status.mediaInfo;
            int streamKind;
            if (info == null) {
                streamKind = -1;
            } else {
                // Read from info.d, with -1 used when the status has no media info.
                streamKind = info.d;
            }

            int idleReason = status.idleReason;
            int playerState = status.playerState;
            int currentItemId = status.currentItemId;
            if (playerState == 1) {
                if (idleReason != 1) {
                    if (idleReason == 2) {
                        return streamKind != 2 ? 0L : status.positionMs;
                    }

                    if (idleReason != 3) {
                        return 0L;
                    }
                }

                return currentItemId == 0 ? 0L : status.positionMs;
            } else {
                return status.positionMs;
            }
        } else {
            return 0L;
        }
    }

    // Échoue dès qu'un écouteur est enregistré
    public final void checkNoPendingCallbacks() {
        Set set = this.listeners;
        synchronized(set) {
            Iterator iterator = set.iterator();
            if (iterator.hasNext()) {
                if (iterator.next() == null) {
                    throw null;
                }

                throw new ClassCastException();
            }
        }
    }

    /**
     * Same test as checkNoPendingCallbacks; reset runs it after clearing its state.
     */
    public final void checkNoPendingFutures() {
        Set set = this.listeners;
        synchronized(set) {
            Iterator iterator = set.iterator();
            if (iterator.hasNext()) {
                if (iterator.next() == null) {
                    throw null;
                }

                throw new ClassCastException();
            }
        }
    }

    /**
     * Same test as checkNoPendingCallbacks; reset runs it after dropping pending results.
     */
    public final void checkNoPendingLoads() {
        Set set = this.listeners;
        synchronized(set) {
            Iterator iterator = set.iterator();
            if (iterator.hasNext()) {
                if (iterator.next() == null) {
                    throw null;
                }

                throw new ClassCastException();
            }
        }
    }

    /**
     * Same test as checkNoPendingCallbacks.
     */
    public final void checkNoPendingWaiters() {
        Set set = this.listeners;
        synchronized(set) {
            Iterator iterator = set.iterator();
            if (iterator.hasNext()) {
                if (iterator.next() == null) {
                    throw null;
                }

                throw new ClassCastException();
            }
        }
    }
}
