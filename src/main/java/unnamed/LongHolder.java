/*
 * A mutable long, shared with a callback that updates it.
 */
package unnamed;

public final class LongHolder {
    public long value;
}
