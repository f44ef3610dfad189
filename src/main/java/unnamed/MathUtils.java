/*
 * Static wrappers with no state, each passing straight to kotlin.ranges or kotlin.math.
 */
package unnamed;

import kotlin.math.MathKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/** Number bounds and ranges of the Kotlin standard library. */
public final class MathUtils {
    private MathUtils() {
    }

    /**
     * Gives minimum when value is below it, maximum when above, and value otherwise: clamp(15, 0,
     * 10) is 10. coerceIn throws IllegalArgumentException when minimum is above maximum.
     */
    public static int clamp(int value, int minimum, int maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    public static long clamp(long value, long minimum, long maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    public static float clamp(float value, float minimum, float maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    public static double clamp(double value, double minimum, double maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    /**
     * Half-open: until(0, 3) covers 0, 1 and 2, and until(3, 3) is empty.
     */
    public static IntRange until(int start, int end) {
        return RangesKt.until(start, end);
    }

    /**
     * Inclusive: rangeTo(0, 3) covers 0 to 3, and a start above the end gives an empty range.
     */
    public static IntRange rangeTo(int start, int endInclusive) {
        return new IntRange(start, endInclusive);
    }

    /**
     * Kotlin throws IllegalArgumentException unless step is positive.
     */
    public static IntProgression step(IntProgression progression, int step) {
        return RangesKt.step(progression, step);
    }

    /**
     * Rounds to the nearest long, with ties toward positive infinity; NaN throws
     * IllegalArgumentException.
     */
    public static long roundToLong(double value) {
        return MathKt.roundToLong(value);
    }
}
