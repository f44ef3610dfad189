package unnamed;

public final class IntRange extends jq0 {
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof IntRange) {
            if (!isEmpty() || !((IntRange) obj).isEmpty()) {
                IntRange intRange = (IntRange) obj;
                if (this.a != intRange.a || this.d != intRange.d) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        return (this.a * 31) + this.d;
    }

    @Override
    public final boolean isEmpty() {
        return this.a > this.d;
    }

    @Override
    public final String toString() {
        return this.a + ".." + this.d;
    }

    public IntRange(int first, int last, int step) {
        super(first, last, step);
    }
}
