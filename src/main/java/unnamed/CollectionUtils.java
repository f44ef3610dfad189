/*
 * Static forwarders to the Kotlin standard library; several take their arguments in an order other
 * than the library call they make, so check each signature before reordering.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/** Collection helpers of the Kotlin standard library. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Joins the elements; a bit of {@code defaults} set means the argument at that place takes its
     * default (1: separator ", ", 2: prefix "", 4: postfix "", 32: no transform).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> String joinToString(Iterable<? extends T> iterable, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1<? super T, ?> transform, int defaults) {
        // Each set bit replaces whatever was passed: with defaults 5 the separator becomes ", "
        // and the postfix "", while the given prefix and transform stay.
        if ((defaults & 1) != 0) separator = ", ";
        if ((defaults & 2) != 0) prefix = "";
        if ((defaults & 4) != 0) postfix = "";
        if ((defaults & 32) != 0) transform = null;
        // A limit of -1 means no cut, so the "..." marker never appears; bits 8 and 16 of defaults
        // have no effect.
        return CollectionsKt.joinToString(iterable, separator, prefix, postfix, -1, "...", (Function1) transform);
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> plus(Collection<? extends T> collection, Iterable<? extends T> elements) {
        // The cast holds only while the library returns an ArrayList; the result is a new list of
        // the collection's elements followed by the others.
        return (ArrayList<T>) CollectionsKt.plus(collection, elements);
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> plus(Collection<? extends T> collection, T element) {
        return (ArrayList<T>) CollectionsKt.plus(collection, element);
    }

    public static <T> Set<T> toSet(Iterable<? extends T> iterable) {
        // Keeps the source's iteration order and drops duplicates.
        return CollectionsKt.toSet(iterable);
    }

    public static <T> List<T> toList(Iterable<? extends T> iterable) {
        return CollectionsKt.toList(iterable);
    }

    public static <T> Set<T> toMutableSet(Iterable<? extends T> iterable) {
        return CollectionsKt.toMutableSet(iterable);
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> toMutableList(Collection<? extends T> collection) {
        // Gives a new list, so later changes to it do not reach the source collection.
        return (ArrayList<T>) CollectionsKt.toMutableList(collection);
    }

    public static <T> List<T> sortedWith(Iterable<? extends T> iterable, Comparator<? super T> comparator) {
        // A stable sort: equal elements keep their source order.
        return CollectionsKt.sortedWith(iterable, comparator);
    }

    public static <T extends Comparable<? super T>> List<T> sorted(Iterable<? extends T> iterable) {
        return CollectionsKt.sorted(iterable);
    }

    /**
     * The index comes first here but second in the library call; an index out of range, negative
     * included, gives null.
     */
    public static <T> T getOrNull(int index, List<? extends T> list) {
        return CollectionsKt.getOrNull(list, index);
    }

    public static <T> T elementAt(int index, Iterable<? extends T> iterable) {
        // Throws IndexOutOfBoundsException for an index out of range.
        return CollectionsKt.elementAt(iterable, index);
    }

    public static <T> List<T> take(Iterable<? extends T> iterable, int n) {
        // A negative n throws IllegalArgumentException; an n beyond the size gives every element.
        return CollectionsKt.take(iterable, n);
    }

    public static <T> List<T> takeLast(int n, List<? extends T> list) {
        // Same swap as getOrNull: n comes first here.
        return CollectionsKt.takeLast(list, n);
    }

    public static <T> List<T> drop(Iterable<? extends T> iterable, int n) {
        return CollectionsKt.drop(iterable, n);
    }

    public static <T> T first(Iterable<? extends T> iterable) {
        // Throws NoSuchElementException on an empty iterable; firstOrNull below gives null
        // instead.
        return CollectionsKt.first(iterable);
    }

    public static <T> T single(Iterable<? extends T> iterable) {
        // Throws when the iterable is empty or holds more than one element.
        return CollectionsKt.single(iterable);
    }

    public static <T> T firstOrNull(Iterable<? extends T> iterable) {
        return CollectionsKt.firstOrNull(iterable);
    }

    public static <T> T last(List<? extends T> list) {
        return CollectionsKt.last(list);
    }

    public static <T> T lastOrNull(List<? extends T> list) {
        return CollectionsKt.lastOrNull(list);
    }

    public static <T> List<T> distinct(Iterable<? extends T> iterable) {
        // Keeps the first occurrence of each element, in order.
        return CollectionsKt.distinct(iterable);
    }

    public static <T extends Comparable<? super T>> T minOrNull(Iterable<? extends T> iterable) {
        // Null for an empty iterable.
        return CollectionsKt.minOrNull(iterable);
    }

    public static <T> T minWithOrNull(Iterable<? extends T> iterable, Comparator<? super T> comparator) {
        return CollectionsKt.minWithOrNull(iterable, comparator);
    }

    public static <T> Set<T> intersect(Iterable<? extends T> iterable, Iterable<? extends T> other) {
        // The result keeps the order of the first iterable.
        return CollectionsKt.intersect(iterable, other);
    }

    public static <T> List<List<T>> chunked(Iterable<? extends T> iterable, int size) {
        // size must be positive; the last chunk may be shorter.
        return CollectionsKt.chunked(iterable, size);
    }

    public static <T> Iterable<IndexedValue<T>> withIndex(Iterable<? extends T> iterable) {
        return CollectionsKt.withIndex(iterable);
    }

    public static <T> boolean contains(Iterable<? extends T> iterable, T element) {
        return CollectionsKt.contains(iterable, element);
    }

    public static <T> Sequence<T> asSequence(Iterable<? extends T> iterable) {
        // Lazy: the iterable is walked only when the sequence is consumed.
        return CollectionsKt.asSequence(iterable);
    }

    public static <T> boolean addAll(Collection<? super T> collection, Iterable<? extends T> elements) {
        return CollectionsKt.addAll(collection, elements);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> boolean removeAll(Function1<? super T, ?> predicate, List<T> list) {
        // Predicate first here, list first in the library; removes in place each element the
        // predicate accepts and tells whether any was removed.
        return CollectionsKt.removeAll(list, (Function1) predicate);
    }
}
