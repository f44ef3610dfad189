/*
 * Mutable builder for BuiltState. build checks that value, when set and the timeline is non-empty,
 * occurs in the timeline, then hands the builder itself to BuiltState.
 */
package unnamed;

public final class StateBuilder {
    public long counter;
    public MediaTimeline state;
    public Object value;

    public final BuiltState build() {
        boolean empty = this.state.isEmpty();
        Object obj = this.value;
        if (!empty && obj != null) {
            Ensure.that(this.state.indexOf(obj) != -1);
        }
        return new BuiltState(this);
    }

    public StateBuilder() {
        MediaTimeline timeline;
        this.counter = 0L;
        timeline = MediaTimeline.EMPTY;
        this.state = timeline;
        this.value = null;
    }

    /**
     * Leaves counter at 0 and state and value null, so state must be assigned before build is
     * called.
     */
    public StateBuilder(int ignored) {
    }
}
