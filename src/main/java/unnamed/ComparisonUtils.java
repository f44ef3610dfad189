/*
 * Forwarders to the Kotlin comparison helpers, for nullable values and comparators built from
 * selectors.
 */
package unnamed;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

/** Comparison helpers of the Kotlin standard library. */
public final class ComparisonUtils {
    private ComparisonUtils() {
    }

    public static <T extends Comparable<?>> int compareValues(T a, T b) {
        // Null sorts before any non-null value; two nulls are equal.
        return ComparisonsKt.compareValues(a, b);
    }

    @SafeVarargs
    public static <T> Comparator<T> compareBy(Function1<? super T, ? extends Comparable<?>>... selectors) {
        // Selectors are tried in order; a later one decides only when all earlier ones tie.
        return ComparisonsKt.compareBy(selectors);
    }
}
