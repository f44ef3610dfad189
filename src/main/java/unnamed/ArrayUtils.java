/*
 * Static forwarders to the Kotlin standard library that build lists from single values or arrays
 * and raise its overflow errors; no state is kept.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

/** List builders over arrays and the index checks of the Kotlin standard library. */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    @SuppressWarnings("rawtypes")
    public static List listOf(Object element) {
        return CollectionsKt.listOf(element);
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return CollectionsKt.listOf(elements);
    }

    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> listOfNotNull(T... elements) {
        // Null elements are dropped, so an array of only nulls gives an empty list.
        return (ArrayList<T>) CollectionsKt.listOfNotNull(elements);
    }

    public static <T> List<T> toList(T[] elements) {
        return ArraysKt.toList(elements);
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> filterNotNull(T[] elements) {
        return (ArrayList<T>) ArraysKt.filterNotNull(elements);
    }

    public static int lastIndex(List<?> list) {
        // Gives size minus one, so an empty list gives -1.
        return CollectionsKt.getLastIndex(list);
    }

    /**
     * Despite the void return, the library call always throws, so code after it is not reached.
     */
    public static void throwIndexOverflow() {
        CollectionsKt.throwIndexOverflow();
    }

    public static void throwCountOverflow() {
        CollectionsKt.throwCountOverflow();
    }
}
