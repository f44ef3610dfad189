package unnamed;

import java.io.Serializable;

/** Two values held together (the pair of the Kotlin standard library, with its fields open to Java). */
public final class AideRow<A, B> implements Serializable {
    public final A first;
    public final B second;

    public AideRow(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public final kotlin.Pair<A, B> toPair() {
        return kotlin.TuplesKt.to(this.first, this.second);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AideRow)) return false;
        AideRow<?, ?> o = (AideRow<?, ?>) other;
        return java.util.Objects.equals(this.first, o.first) && java.util.Objects.equals(this.second, o.second);
    }

    @Override
    public int hashCode() {
        return toPair().hashCode();
    }

    @Override
    public String toString() {
        return toPair().toString();
    }
}
