package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Map helpers of the Kotlin standard library, taking {@link AideRow} pairs. */
public final class Ranges {
    private Ranges() {
    }

    private static <K, V> Pair<K, V>[] paires(AideRow<? extends K, ? extends V>[] rows) {
        @SuppressWarnings("unchecked")
        Pair<K, V>[] paires = new Pair[rows.length];
        for (int i = 0; i < rows.length; i++) paires[i] = new Pair<>(rows[i].first, rows[i].second);
        return paires;
    }

    @SafeVarargs
    public static <K, V> Map<K, V> mapOf(AideRow<? extends K, ? extends V>... rows) {
        return MapsKt.mapOf(paires(rows));
    }

    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <K, V> Map<K, V> toMap(Iterable<? extends AideRow> rows) {
        List<Pair<K, V>> paires = new ArrayList<>();
        for (AideRow row : rows) paires.add(new Pair<>((K) row.first, (V) row.second));
        return MapsKt.toMap(paires);
    }

    public static <K, V> Map<K, V> toMap(AideRow<? extends K, ? extends V>[] rows) {
        return MapsKt.toMap(paires(rows));
    }

    public static <K, V> Map<K, V> plus(Map<? extends K, ? extends V> map, AideRow<? extends K, ? extends V> row) {
        return MapsKt.plus(map, new Pair<K, V>(row.first, row.second));
    }

    public static <K, V> Map<K, V> plus(Map<? extends K, ? extends V> map, Map<? extends K, ? extends V> other) {
        return MapsKt.plus(map, other);
    }

    public static <K, V> V getValue(K key, Map<K, ? extends V> map) {
        return MapsKt.getValue(map, key);
    }

    public static <K, V> void put(Map<K, V> map, K key, V value) {
        map.put(key, value);
    }
}
