/*
 * Wraps an np0 value taken from a TaggedHolder payload so it can serve as an equality key; DEFAULT
 * is built once from a fixed holder.
 */
package unnamed;

import java.util.Objects;

public final class CompatibilityKey {
    public static final CompatibilityKey DEFAULT;
    public final np0 values;

    static {
        TaggedHolder taggedHolder = new TaggedHolder((byte) 13, false);
        taggedHolder.payload = np0.j(2, 1, 5);
        DEFAULT = new CompatibilityKey(taggedHolder);
    }

    public CompatibilityKey(TaggedHolder taggedHolder) {
        this.values = (np0) taggedHolder.payload;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof CompatibilityKey)) {
            return false;
        }
        // Only values decides equality, and hashCode adds only constants to it, so equal keys
        // always hash alike.
        return this.values.equals(
                ((CompatibilityKey) obj).values);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(
                this.values,
                null,
                null,
                Boolean.TRUE,
                Boolean.TRUE,
                Boolean.TRUE,
                Boolean.TRUE,
                Boolean.TRUE);
    }
}
