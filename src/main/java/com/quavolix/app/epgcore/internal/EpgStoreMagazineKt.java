/*
 * Loads programme images for several channels of one provider within a time window, and looks them
 * up by start time and title. imagesMagazine builds a nested map of channel id to image key to
 * value. imageDe reads one channel's inner map with keys built by the same cleImage function, so
 * the writer and the reader must keep the same key format.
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
import unnamed.Ranges;
import unnamed.Preconditions;

public final class EpgStoreMagazineKt {
    /**
     * Key shared by the writer and the reader: a start of 1700000000000 and title "News" give
     * "1700000000000|News".
     */
    private static final String cleImage(long debutMs, String titre) {
        return debutMs + "|" + titre;
    }

    /**
     * A null map, meaning a channel with no images, returns null, just as a missing key does.
     */
    public static final String imageDe(Map<String, String> images, long debutMs, String titre) {
        if (images != null) {
            return images.get(cleImage(debutMs, titre));
        }
        return null;
    }

    /**
     * Returns an empty map when guideLisible is false. Ids are de-duplicated and queried in
     * batches, with the provider key, start, end and then the batch ids bound in the order
     * RequetesMagazine.imagesLot expects. Rows whose fourth column is null are skipped, so a
     * channel appears only if it has at least one image. A null title is keyed as the empty
     * string.
     */
    public static final Map<String, Map<String, String>> imagesMagazine(EpgStore store, String providerKey, Collection<String> ids, long start, long end) throws IOException {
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
            Cursor c = store.getHelper$app().getReadableDatabase().rawQuery(RequetesMagazine.INSTANCE.imagesLot(lot.size()), (String[]) ArrayUtilsBase.plusList(new String[]{providerKey, String.valueOf(start), String.valueOf(end)}, lot));
            try {
                while (c.moveToNext()) {
                    if (!c.isNull(3)) {
                        String string = c.getString(0);
                        // A channel's inner map is created when its first image is found.
                        HashMap img = (HashMap) out.get(string);
                        if (img == null) {
                            img = new HashMap();
                            out.put(string, img);
                        }
                        long j3 = c.getLong(1);
                        String string2 = c.getString(2);
                        if (string2 == null) {
                            string2 = "";
                        }
                        Ranges.put(img, cleImage(j3, string2), c.getString(3));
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
