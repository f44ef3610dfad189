package unnamed;

import java.util.NoSuchElementException;

/** Shared throw helpers of the decompiled internals: each call ends in the exception its name tells. */
public final class Exhausted {
    private Exhausted() {
    }

    public static void fail() {
        throw new IllegalArgumentException();
    }

    public static void unreachable() {
        throw new IllegalStateException();
    }

    public static void noSuchElement() {
        throw new NoSuchElementException();
    }

    public static void failWith(Object value, String message) {
        throw new IllegalStateException(message + value);
    }
}
