/*
 * SQLite helpers on a database handle. One rewrites the stored programmes of a guide key, and the
 * other points a stream at a guide key. Neither starts a transaction, so a caller that needs the
 * delete and the inserts applied together must wrap the calls in one.
 */
package com.quavolix.app.epgcore.internal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import unnamed.EqualsUtil;
import unnamed.Preconditions;
import unnamed.StringUtils;

public final class EpgStoreRangementKt {
    /**
     * Deletes every programme stored under (providerKey, cle) before inserting the entries, so the
     * key ends up with exactly the given list; an empty list just clears it.
     */
    public static final void ecrireCle(SQLiteDatabase db, String providerKey, String cle, List<FusionGuide.Sortie> entrees, long borneBasse) {
        db.execSQL("DELETE FROM epg_prog WHERE provider_key=? AND cle=?", new Object[] { providerKey, cle });
        if (entrees.isEmpty()) {
            return;
        }
        // One compiled statement is reused for every entry: clearBindings resets it between rows,
        // and finally closes it even if an insert fails.
        SQLiteStatement st = db.compileStatement("INSERT OR REPLACE INTO epg_prog(provider_key,cle,start_ms,stop_ms,title,description,source_key,rang,genre) VALUES(?,?,?,?,?,?,?,?,?)");
        try {
            for (FusionGuide.Sortie e : entrees) {
                st.clearBindings();
                st.bindString(1, providerKey);
                st.bindString(2, cle);
                st.bindLong(3, e.getDebut());
                st.bindLong(4, e.getFin());
                st.bindString(5, e.getTitre());
                st.bindString(6, e.getDescription());
                st.bindString(7, e.getSource());
                // The rang column is always written as 0.
                st.bindLong(8, 0);
                // A blank genre is stored as SQL NULL rather than as an empty string.
                if (StringUtils.isBlank(e.getGenre())) {
                    st.bindNull(9);
                } else {
                    st.bindString(9, e.getGenre());
                }
                st.executeInsert();
            }
        } finally {
            st.close();
        }
    }

    /**
     * Sets the guide key of one stream, or removes it when cle is null, and does nothing if the
     * current key already equals cle. When a key is replaced or removed, the old key's programmes
     * are deleted only if no stream still points to it. Moving a stream from key A to key B drops
     * A's rows only when no other stream is linked to A.
     */
    public static final void relier(SQLiteDatabase db, String providerKey, String streamId, String cle) {
        Cursor c = db.rawQuery("SELECT cle FROM epg_guide_chaine WHERE provider_key=? AND stream_id=?", new String[] { providerKey, streamId });
        String ancienne = null;
        try {
            if (c.moveToFirst()) {
                ancienne = c.getString(0);
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                Preconditions.closeFinally(c, th);
            }
        }
        Preconditions.closeFinally(c, null);
        if (EqualsUtil.areEqual(ancienne, cle)) {
            return;
        }
        if (cle == null) {
            db.execSQL("DELETE FROM epg_guide_chaine WHERE provider_key=? AND stream_id=?", new Object[] { providerKey, streamId });
        } else {
            db.execSQL("INSERT OR REPLACE INTO epg_guide_chaine(provider_key,stream_id,cle) VALUES(?,?,?)", new Object[] { providerKey, streamId, cle });
        }
        if (ancienne != null) {
            // Drop the old key's programmes once no channel refers to it any more.
            db.execSQL("DELETE FROM epg_prog WHERE provider_key=? AND cle=? AND NOT EXISTS (SELECT 1 FROM epg_guide_chaine WHERE provider_key=? AND cle=?)", new Object[] { providerKey, ancienne, providerKey, ancienne });
        }
    }
}
