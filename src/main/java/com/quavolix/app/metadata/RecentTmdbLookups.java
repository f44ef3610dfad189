/*
 * Bounded cache of TMDB lookups keyed by string, which evicts by access order rather than
 * insertion order.
 */
package com.quavolix.app.metadata;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

// Table en ordre d'accès : au-delà de 2000 entrées, la moins récemment utilisée part.
public final class RecentTmdbLookups extends LinkedHashMap<String, TmdbClient.Lookup> {
    public RecentTmdbLookups() {
        // The third argument, true, makes get and put move an entry to the end, so the head is
        // always the least recently used; 64 and 0.75 are only the initial capacity and load
        // factor.
        super(64, 0.75f, true);
    }

    public int getSize() {
        return super.size();
    }

    public Collection<TmdbClient.Lookup> getValues() {
        return super.values();
    }

    public Set<Map.Entry<String, TmdbClient.Lookup>> getEntries() {
        return super.entrySet();
    }

    public Set<String> getKeys() {
        return super.keySet();
    }

    @Override // java.util.LinkedHashMap
    public boolean removeEldestEntry(Map.Entry<String, TmdbClient.Lookup> eldest) {
        // Checked after each put: once a put brings the size to 2001, the head entry is dropped,
        // so at most 2000 remain.
        return size() > 2000;
    }
}
