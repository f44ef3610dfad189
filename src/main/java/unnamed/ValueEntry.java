/*
 * Adds no behaviour of its own; construction passes name, chunkSize and maxSpan unchanged to
 * BaseEntry.
 */
package unnamed;

public final class ValueEntry extends BaseEntry {
    public ValueEntry(String name, int chunkSize, int maxSpan) {
        super(name, chunkSize, maxSpan);
    }
}
