package unnamed;

import java.io.Serializable;

/** A value that a lambda captures and may set later (the object reference of the Kotlin compiler). */
public final class ContextHolder implements Serializable {
    public Object value;

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
