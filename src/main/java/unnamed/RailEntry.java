package unnamed;

import java.io.Serializable;

/** Three values held together (the triple of the Kotlin standard library, with its fields open to Java). */
public final class RailEntry<A, B, C> implements Serializable {
    public final A first;
    public final B second;
    public final C third;

    public RailEntry(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    private kotlin.Triple<A, B, C> toTriple() {
        return new kotlin.Triple<>(this.first, this.second, this.third);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RailEntry && toTriple().equals(((RailEntry<?, ?, ?>) other).toTriple());
    }

    @Override
    public int hashCode() {
        return toTriple().hashCode();
    }

    @Override
    public String toString() {
        return toTriple().toString();
    }
}
