/*
 * Static helpers over Kotlin's map functions. Each hands its arguments straight to MapsKt, except
 * put, which writes into the given map itself. The plus and toMap helpers build new maps and leave
 * the ones passed unchanged.
 */
package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Map helpers of the Kotlin standard library. */
public final class Ranges {
    private Ranges() {
    }

    @SafeVarargs
    public static <K, V> Map<K, V> mapOf(Pair<? extends K, ? extends V>... pairs) {
        return MapsKt.mapOf(pairs);
    }

    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <K, V> Map<K, V> toMap(Iterable<? extends Pair> pairs) {
        // The cast is unchecked, so a pair of the wrong key or value type is not caught here and
        // only fails where the map's entries are later used.
        return MapsKt.toMap((Iterable<Pair<K, V>>) pairs);
    }

    public static <K, V> Map<K, V> toMap(Pair<? extends K, ? extends V>[] pairs) {
        return MapsKt.toMap(pairs);
    }

    /**
     * If the pair's key is already in the map, the result holds the pair's value for it.
     */
    public static <K, V> Map<K, V> plus(Map<? extends K, ? extends V> map, Pair<? extends K, ? extends V> pair) {
        return MapsKt.plus(map, pair);
    }

    public static <K, V> Map<K, V> plus(Map<? extends K, ? extends V> map, Map<? extends K, ? extends V> other) {
        return MapsKt.plus(map, other);
    }

    /**
     * The key comes first here, unlike MapsKt.getValue; a missing key throws
     * NoSuchElementException instead of returning null.
     */
    public static <K, V> V getValue(K key, Map<K, ? extends V> map) {
        return MapsKt.getValue(map, key);
    }

    public static <K, V> void put(Map<K, V> map, K key, V value) {
        map.put(key, value);
    }
}
