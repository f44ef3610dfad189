package unnamed;

import java.io.Serializable;

/** A value with its index (the indexed value of the Kotlin standard library, with its fields open to Java). */
public final class IndexedValue<T> implements Serializable {
    public final int index;
    public final T value;

    public IndexedValue(int index, T value) {
        this.index = index;
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IndexedValue && this.index == ((IndexedValue<?>) other).index
                && java.util.Objects.equals(this.value, ((IndexedValue<?>) other).value);
    }

    @Override
    public int hashCode() {
        return new kotlin.collections.IndexedValue<>(this.index, this.value).hashCode();
    }

    @Override
    public String toString() {
        return new kotlin.collections.IndexedValue<>(this.index, this.value).toString();
    }
}
