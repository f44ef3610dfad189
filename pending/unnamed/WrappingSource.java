/*
 * Makes one wrapped SourceNode, host, the only child of a CompositeSource. Window indices and
 * positions pass through unchanged, and period keys go through transformResult, which returns them
 * as they are unless a subclass overrides it. Item, initial timeline and single-window queries go
 * straight to host. prepareInternal creates the handler before preparing host as a child, and each
 * child timeline change reaches the subclass through handleEvent.
 */
package unnamed;

public abstract class WrappingSource extends CompositeSource {

    public final SourceNode host;

    public WrappingSource(SourceNode owner) {
        this.host = owner;
    }

    @Override
    public final int mapChildWindowIndex(int windowIndex, Object o) {
        Void value = (Void) o;
        return windowIndex;
    }

    @Override
    public final long mapChildPosition(long l, Object o) {
        Void value = (Void) o;
        return l;
    }

    public void prepareWrapped() {
        // The null child id is why the map methods cast their id argument to Void.
        this.prepareChild(null, this.host);
    }

    public abstract void handleEvent(SourceTimeline event);

    @Override
    public final void onChildTimelineChanged(Object o, SourceNode owner, SourceTimeline event) {
        Void value = (Void) o;
        this.handleEvent(event);
    }

    @Override
    public final PeriodKey mapChildPeriod(Object o, PeriodKey k) {
        Void value = (Void) o;
        return this.transformResult(k);
    }

    public PeriodKey transformResult(PeriodKey k) {
        return k;
    }

    @Override
    public final boolean isSingleWindow() {
        return this.host.isSingleWindow();
    }

    @Override
    public final SourceItem getItem() {
        return this.host.getItem();
    }

    @Override
    public final SourceTimeline getInitialTimeline() {
        return this.host.getInitialTimeline();
    }

    @Override
    public final void prepareInternal(TransferWatcher parent) {
        this.handler = HandlerUtil.createHandler(null);
        this.prepareWrapped();
    }
}
