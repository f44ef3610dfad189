/*
 * Static helpers that forward equality and uninitialized-property errors to
 * kotlin.jvm.internal.Intrinsics, plus a check that rejects negative ints.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

/** Null-safe equality and the late-init check of the Kotlin standard library. */
public final class EqualsUtil {
    private EqualsUtil() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void throwUninitialized(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }

    public static void checkNonNegative(int value, String name) {
        // Zero passes; value -3 with name "count" throws "count cannot be negative but was: -3".
        if (value < 0) {
            throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
        }
    }
}
