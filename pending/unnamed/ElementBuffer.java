/*
 * Adds nothing to CapacityBase; the size goes straight to its constructor.
 */
package unnamed;

public final class ElementBuffer extends CapacityBase {
    public ElementBuffer(final int size) {
        super(size);
    }
}
