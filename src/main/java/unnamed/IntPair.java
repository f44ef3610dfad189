/*
 * Value object holding two ints, with equality and hashing based on both of them.
 */
package unnamed;

public final class IntPair {
    public final int first;
    public final int second;
    public static final int EMPTY_FLAGS;

    static {
        // The static block also runs Integer.toString in radix 36 for 0 through 3 once, when the class
        // loads.
        EMPTY_FLAGS = 0;
        Integer.toString(0, Character.MAX_RADIX);
        Integer.toString(1, Character.MAX_RADIX);
        Integer.toString(2, Character.MAX_RADIX);
        Integer.toString(3, Character.MAX_RADIX);
    }

    public IntPair(androidx.media3.common.DeviceInfo.Builder source) {
        this.first = 0;
        this.second = 0;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof IntPair) {
                IntPair pair = (IntPair)other;
                // Two pairs are equal only when both first and second match.
                if (this.first == pair.first && this.second == pair.second) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // With first 0 and second 0, the hash is (16337 * 31 + 0) * 31 = 15699857.
        int hash = this.first + 16337;
        return (hash * 31 + this.second) * 31;
    }
}
