/*
 * Mutable serializable box for one boolean that prints as true or false.
 */
package unnamed;

import java.io.Serializable;

public final class BoolBox implements Serializable {
    public boolean value;

    public final String toString() {
        return String.valueOf(this.value);
    }
}
