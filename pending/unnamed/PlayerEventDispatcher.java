/*
 * Carries two objects and an int, and uses them in one of two ways. As a ListenerEvent, invoke
 * passes them to an AnalyticsEvents or PlayerEvents listener according to a kind byte. As a
 * DatabaseCall, execute inserts a QueueEntry into a QueueOwner's queue. The fields hold different
 * types for each use, so each path casts them back, and a construction that does not match its use
 * fails with ClassCastException.
 */
package unnamed;

/**
 * Transmet un evenement du lecteur a un ecouteur, ou insere l'entree apres l'index donne.
 */
public final class PlayerEventDispatcher implements ListenerEvent, DatabaseCall {
    public final /* synthetic */ byte kind;
    public final /* synthetic */ Object transition;
    public final /* synthetic */ Object item;
    public final /* synthetic */ int getIndex;

    public PlayerEventDispatcher(PositionState oldPosition, PositionState newPosition, int n) {
        this.kind = 1;
        this.getIndex = n;
        this.transition = oldPosition;
        this.item = newPosition;
    }

    @Override
    public Object execute() {
        // execute ignores kind and always casts transition to QueueOwner and item to QueueEntry.
        final QueueOwner transition2 = (QueueOwner)this.transition;
        final QueueEntry item2 = (QueueEntry)this.item;
        final int getIndex2 = this.getIndex;
        // The entry goes into the slot after getIndex, so with getIndex 2 it is inserted at
        // position 3.
        transition2.queue.insert(item2, getIndex2 + 1, false);
        return null;
    }

    @Override
    public void invoke(Object listener) {
        switch (this.kind) {
            case 0:
                {
                    EventInfo eventInfo = (EventInfo) this.transition;
                    MediaEntry mediaEntry = (MediaEntry) this.item;
                    ((AnalyticsEvents) listener).onMediaItemTransition(eventInfo, mediaEntry, this.getIndex);
                    return;
                }

            default:
                {
                    PositionState oldPosition = (PositionState) this.transition;
                    PositionState newPosition = (PositionState) this.item;
                    PlayerEvents events = (PlayerEvents) listener;
                    // Any kind other than 0 notifies the listener twice: first through the
                    // index-only overload, then through the overload that also takes both
                    // positions.
                    events.onPositionDiscontinuity(this.getIndex);
                    events.onPositionDiscontinuity(oldPosition, newPosition, this.getIndex);
                }
        }
    }

    /**
     * Here the caller chooses kind, so the stored objects must match what invoke or execute will
     * later cast them to.
     */
    public PlayerEventDispatcher(Object outState, Object item, int n, byte b) {
        this.kind = b;
        this.transition = outState;
        this.item = item;
        this.getIndex = n;
    }
}
