/*
 * Captures a list and a flag from a j21 and compares instances by those two values.
 */
package unnamed;

import java.util.List;
import java.util.Objects;

public final class PairState {

    public final List items;
    public final boolean flag;

    public PairState(j21 source) {
        // Keeps the same list reference, so later changes to that list show up in equals and
        // hashCode.
        this.items = source.b;
        this.flag = source.c;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof PairState)) {
                return false;
            }
            PairState other = (PairState) obj;
            if (!this.items.equals(other.items) || this.flag != other.flag) {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.items, Boolean.valueOf(this.flag), null);
    }
}
