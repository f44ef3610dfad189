package unnamed;

import kotlin.NoWhenBranchMatchedException;

/** Throws the errors of branches and states that must not happen. */
public final class ErreurImpossible {
    private ErreurImpossible() {
    }

    public static <T> T throwNoBranch() {
        throw new NoWhenBranchMatchedException();
    }

    public static <T> T throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static <T> T throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
