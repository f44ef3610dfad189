/*
 * Holds everything one catalog read needs. When invoked with a JsonReader, it passes all of it to
 * CatalogSynchronizer.readCatalog and returns that result.
 */
package com.quavolix.app.catalog;

import android.util.JsonReader;

import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class CatalogReaderFunction implements Function1 {
    public final CatalogSynchronizer synchronizer;
    public final long startedAtMs;
    public final CatalogKind kind;
    public final CatalogSynchronizer.MutableCounter counter;
    public final Set seenKeys;
    public final String providerKey;
    public final String sourceTag;
    public final Function1 handler;
    public final String label;

    /**
     * The counter and the seen-keys set are kept by reference, so any change readCatalog makes to
     * them is seen by the code that built this object. keyField, onBatch and logLabel are stored
     * as providerKey, handler and label.
     */
    public CatalogReaderFunction(CatalogSynchronizer synchronizer, long now, CatalogKind kind, CatalogSynchronizer.MutableCounter counter, Set seenKeys, String keyField, String sourceTag, Function1 onBatch, String logLabel) {
        this.synchronizer = synchronizer;
        this.startedAtMs = now;
        this.kind = kind;
        this.counter = counter;
        this.seenKeys = seenKeys;
        this.providerKey = keyField;
        this.sourceTag = sourceTag;
        this.handler = onBatch;
        this.label = logLabel;
    }

    @Override
    public final Object invoke(Object obj) {
        // Because of the cast, invoke must receive a JsonReader; any other argument throws
        // ClassCastException.
        return CatalogSynchronizer.readCatalog(this.synchronizer, this.startedAtMs, this.kind, this.counter, this.seenKeys, this.providerKey, this.sourceTag, this.handler, this.label, (JsonReader) obj);
    }
}
