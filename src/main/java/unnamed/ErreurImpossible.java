/*
 * Four static methods, each of which always throws the exception it names and never returns.
 */
package unnamed;

import kotlin.NoWhenBranchMatchedException;

/** Throws the errors of branches and states that must not happen. */
public final class ErreurImpossible {
    private ErreurImpossible() {
    }

    public static void throwNoBranch() {
        throw new NoWhenBranchMatchedException();
    }

    /**
     * The message goes straight into the exception, so a null message gives an exception whose
     * getMessage is null.
     */
    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwNoSuchElement() {
        throw new java.util.NoSuchElementException();
    }
}
