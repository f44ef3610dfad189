/*
 * Wraps an EventSink for a MediaQueueManager, forwarding event and timing callbacks to an optional
 * delegate, with extra work chosen by kind. Kind 0 clears the manager's pending listener. The
 * other kinds watch for status 2001: they log the manager's local sequence number and ask every
 * queue callback of the manager's client to resync before forwarding.
 */
package unnamed;

import android.util.Log;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventRelay implements EventSink {
    public final byte kind;
    public final EventSink delegate;
    public final MediaQueueManager owner;

    public EventRelay(final MediaQueueManager manager, final EventSink eventSink, byte kind) {
        this.kind = kind;
        // Both branches store the same fields. requireNonNull makes a null manager fail at
        // construction rather than at the first event.
        switch(this.kind) {
            case 1: {
                this.delegate = eventSink;
                Objects.requireNonNull(manager);
                this.owner = manager;
                return;
            }
            default: {
                this.delegate = eventSink;
                Objects.requireNonNull(manager);
                this.owner = manager;
            }
        }
    }

    @Override
    public final void onEvent(final String source, final long requestId, int statusCode, final Object data, final long startTime, final long endTime) {
        switch(this.kind) {
            case 0: {
                // The pending listener is cleared even when no delegate is set.
                this.owner.pendingListener = null;
                EventSink eventSink = this.delegate;
                if(eventSink != null) {
                    eventSink.onEvent(source, requestId, statusCode, data, startTime, endTime);
                }
                return;
            }
            default: {
                EventSink eventSink1 = this.delegate;
                // With no delegate, the 2001 handling is skipped as well, so no resync is
                // triggered.
                if(eventSink1 != null) {
                    if(statusCode == 2001) {
                        MediaQueueManager manager = this.owner;
                        Object[] args = {manager.localSequenceNumber};
                        Logger2 logger2 = manager.logger;
                        String tag = logger2.tag;
                        Log.w(tag, logger2.format("Possibility of local queue out of sync with receiver queue. Refetching sequence number. Current Local Sequence Number = %d", args));
                        // Iterating a CopyOnWriteArrayList walks a snapshot. Callbacks that add or
                        // remove listeners during onQueueResync therefore cause no
                        // ConcurrentModificationException, and any listener added then is not
                        // visited in this pass.
                        for(QueueCallback callback: (CopyOnWriteArrayList<QueueCallback>) ((MediaClient)manager.clientHolder.client).callbacks) {
                            callback.onQueueResync();
                        }
                        statusCode = 2001;
                    }
                    eventSink1.onEvent(source, requestId, statusCode, data, startTime, endTime);
                    return;
                }
            }
        }
    }

    @Override
    public final void onTiming(final String source, final long requestId, final long startTime, final long endTime) {
        switch(this.kind) {
            case 0: {
                EventSink eventSink = this.delegate;
                if(eventSink != null) {
                    eventSink.onTiming(source, requestId, startTime, endTime);
                    return;
                }
                break;
            }
            default: {
                EventSink eventSink1 = this.delegate;
                if(eventSink1 != null) {
                    eventSink1.onTiming(source, requestId, startTime, endTime);
                    return;
                }
            }
        }
    }
}
