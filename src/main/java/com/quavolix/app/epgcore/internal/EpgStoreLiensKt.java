/*
 * Extension functions on EpgStore for guide links. They apply a list of LienGuide to a provider's
 * channels, read a per-provider flag from the state preferences, and read full programme entries
 * for one stream from the raw guide table.
 */
package com.quavolix.app.epgcore.internal;

import android.database.Cursor;

import com.quavolix.app.epgcore.LienGuide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.Preconditions;

public final class EpgStoreLiensKt {
    /**
     * LiensFusion.cibles maps the links and the provider's channel names to a guide-key-to-link
     * map. For each entry, EpgStoreProgKt.reprendreLiens is called with the link's donor provider
     * and donor id. Nothing is done when assurerSchema fails or the map is empty.
     */
    public static final void appliquerLiens(EpgStore store, String providerKey, List<LienGuide> liens) {
        if (store.assurerSchema()) {
            Map<String, LienGuide> cible = LiensFusion.INSTANCE.cibles(liens, providerKey, store.channelNames(providerKey));
            if (!cible.isEmpty()) {
                for (Map.Entry<String, LienGuide> entry : cible.entrySet()) {
                    String cleGuide = entry.getKey();
                    LienGuide lien = entry.getValue();
                    EpgStoreProgKt.reprendreLiens(store, providerKey, cleGuide, lien.getDonneurFournisseur(), lien.getDonneurId());
                }
            }
        }
    }

    /**
     * Builds the preferences key as "liens_a_refaire|" followed by the given value.
     */
    private static final String cleLiens(String generation) {
        return "liens_a_refaire|" + generation;
    }

    /**
     * Reads the flag stored under the provider's key, which is false when it was never written.
     */
    public static final boolean liensARefaire(EpgStore store, String providerKey) {
        return store.getStatePrefs$app().getBoolean(cleLiens(providerKey), false);
    }

    /**
     * Returns full entries for one stream that overlap [de, a), sorted by start, from every source
     * key rather than one fixed source. A null title or source becomes an empty string, while the
     * SQL itself turns a missing description or genre into ''.
     */
    public static final List<FusionGuide.Sortie> programmesDe(EpgStore store, String providerKey, String streamId, long de, long a) {
        ArrayList out = new ArrayList();
        Cursor c = store.getHelper$app().getReadableDatabase().rawQuery("SELECT g.start_ms, g.stop_ms, g.title, COALESCE(g.description,''), g.source_key, COALESCE(g.genre,'') FROM epg_lien m JOIN epg_brut g ON g.provider_key=m.brut AND g.source_key=m.source_key AND g.canal=m.canal WHERE m.provider_key=? AND m.stream_id=? AND g.stop_ms>? AND g.start_ms<? ORDER BY g.start_ms", new String[] { providerKey, streamId, String.valueOf(de), String.valueOf(a) });
        try {
            while (c.moveToNext()) {
                long j = c.getLong(0);
                long j2 = c.getLong(1);
                String string = c.getString(2);
                if (string == null) {
                    string = "";
                }
                String description = c.getString(3);
                String string2 = c.getString(4);
                if (string2 == null) {
                    string2 = "";
                }
                String genre = c.getString(5);
                out.add(new FusionGuide.Sortie(j, j2, string, description, string2, genre));
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                Preconditions.closeFinally(c, th);
            }
        }
        Preconditions.closeFinally(c, null);
        return out;
    }
}
