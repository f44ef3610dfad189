/*
 * Fetches one end time per channel id for a provider, using the SQL that RequetesGuide.finsLot
 * builds. The ids are de-duplicated and split into batches. Each batch is queried with the
 * provider key as the first bound argument, followed by the batch ids, and all rows are merged
 * into one map.
 */
package com.quavolix.app.epgcore.internal;

import android.database.Cursor;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.ArrayUtilsBase;
import unnamed.CollectionUtils;
import unnamed.Preconditions;

public final class EpgStoreHorizonKt {
    /**
     * Returns an empty map when guideLisible reports false. Rows whose second column is null are
     * left out, so a missing key means no known end time. For example, 2000 distinct ids make
     * three queries of 900, 900 and 200 ids.
     */
    public static final Map<String, Long> finsDuGuide(EpgStore store, String providerKey, Collection<String> ids) throws IOException {
        HashMap out = new HashMap();
        if (!store.guideLisible()) {
            return out;
        }
        // Queried in batches of 900 to stay under SQLite's bound parameter limit.
        Iterable lots = CollectionUtils.chunked(CollectionUtils.toList(CollectionUtils.toSet(ids)), 900);
        Iterator it = lots.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            List lot = (List) element;
            // The argument order must match finsLot's placeholders: the provider key first, then
            // exactly lot.size() ids.
            Cursor c = store.getHelper$app().getReadableDatabase().rawQuery(RequetesGuide.INSTANCE.finsLot(lot.size()), (String[]) ArrayUtilsBase.plusList(new String[]{providerKey}, lot));
            try {
                while (c.moveToNext()) {
                    if (!c.isNull(1)) {
                        out.put(c.getString(0), Long.valueOf(c.getLong(1)));
                    }
                }
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    Preconditions.closeFinally(c, th);
                }
            }
            c.close();
        }
        return out;
    }
}
