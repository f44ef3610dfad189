/*
 * Turns an ordered list of sources into ranks and a text signature of that ranking. rangs numbers
 * each distinct source from 1, leaving 0 for an explicit choice (CHOIX). rang looks a source up
 * and falls back to INCONNU, the same 1000 that the reclasser queries write for unlisted sources.
 * signature sorts the entries by rank through EntryValueComparator, so the same ranking yields the
 * same text whatever the map's iteration order.
 */
package com.quavolix.app.epgcore.internal;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.CollectionUtils;
import unnamed.FunctionWrapper;
import kotlin.collections.IndexedValue;
import unnamed.IterableUtils;
import unnamed.Ranges;

/**
 * Rangs des sources (à partir de 1 dans l'ordre donné, {@link #CHOIX} = 0,
 * {@link #INCONNU} pour une source absente) et signature de ce classement.
 */
public final class RangsGuide {
    public static final int CHOIX = 0;

    /**
     * Matches the "ELSE 1000" of the reclasser SQL, so an unknown source sorts after every listed
     * one as long as fewer than 1000 sources are ranked.
     */
    public static final int INCONNU = 1000;

    public static final RangsGuide INSTANCE = new RangsGuide();

    private RangsGuide() {
    }

    /** Texte « clé=rang » d'une entrée de la signature. */
    public static CharSequence texteEntree(Map.Entry entry) {
        return signature$lambda$2(entry);
    }

    private static final CharSequence signature$lambda$2(Map.Entry entry) {
        Object key = entry.getKey();
        Object value = entry.getValue();
        // Plain string concatenation: a null key or value prints as "null", e.g. "null=1".
        return key + "=" + value;
    }

    public int rang(Map<String, Integer> rangs, String source) {
        Integer rang = rangs.get(source);
        return rang != null ? rang : INCONNU;
    }

    /** Rang de chaque source distincte, à partir de 1, dans l'ordre donné. */
    public Map<String, Integer> rangs(List<String> ordre) {
        Iterable<IndexedValue<String>> uniques = CollectionUtils.withIndex(CollectionUtils.toList(CollectionUtils.toMutableSet(ordre)));
        int capacity = Ranges.mapCapacity(IterableUtils.collectionSizeOrDefault(uniques, 10));
        Map<String, Integer> map = new LinkedHashMap<>(capacity >= 16 ? capacity : 16);
        Iterator iterator = uniques.iterator();
        while (iterator.hasNext()) {
            IndexedValue indexedValue = (IndexedValue) iterator.next();
            // index + 1 makes the first distinct source rank 1. With order a, b, a, c the repeated
            // a is counted once, giving three entries ranked 1 to 3.
            map.put((String) indexedValue.getValue(), Integer.valueOf(indexedValue.getIndex() + 1));
        }
        return map;
    }

    /** Signature : entrées « source=rang » triées par rang, séparées par des virgules. */
    public String signature(Map<String, Integer> rangs) {
        List sortedWith = CollectionUtils.sortedWith(rangs.entrySet(), new EntryValueComparator());
        return CollectionUtils.joinToString(sortedWith, ",", null, null, new FunctionWrapper((byte) 1), 30);
    }

}
