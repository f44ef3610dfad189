/*
 * Iterator over exactly one value. The first next call returns that value, even if it is null, and
 * later calls go to Exhausted.noSuchElement.
 */
package unnamed;

public final class SingleElementIterator extends StateIterator {
    public final Object value;
    public boolean consumed;

    public SingleElementIterator(final Object value) {
        super((byte) 0);
        this.value = value;
    }

    @Override
    public final boolean hasNext() {
        return !this.consumed;
    }

    @Override
    public final Object next() {
        if (!this.consumed) {
            this.consumed = true;
            return this.value;
        }
        Exhausted.noSuchElement();
        // Reached only if noSuchElement returns.
        return null;
    }
}
