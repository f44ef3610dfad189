/*
 * Holds two parallel arrays of the same length, tag, pairing each Object slot with an
 * ObjectHandler slot; both arrays start filled with null.
 */
package unnamed;

public final class ObjectHandlerPair {
    public final Object[] values;
    public final ObjectHandler[] handlers;

    public ObjectHandlerPair(int tag, Extensible builder) {
        this.values = new Object[tag];
        this.handlers = new ObjectHandler[tag];
    }
}
