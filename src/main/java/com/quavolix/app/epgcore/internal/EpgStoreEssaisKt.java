/*
 * Extension functions on EpgStore that read guide data from the SQLite database behind
 * getHelper$app() and from the links file handled by LiensGuides, and that turn a list of guide
 * broadcasts into entries for EpgStoreProgKt.lierGuideChoisi. Each query function opens a read
 * cursor, copies rows into a fresh list or map, and closes the cursor on both normal and failing
 * exit through Preconditions.closeFinally. The functions guarded by assurerSchema return an empty
 * result or do nothing when it reports false.
 */
package com.quavolix.app.epgcore.internal;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import unnamed.EmptyList;
import unnamed.EmptyMapSentinel;
import unnamed.EqualsUtil;
import unnamed.IterableUtils;
import unnamed.Preconditions;
import unnamed.StringUtils;

public final class EpgStoreEssaisKt {
    /**
     * Returns broadcasts for one stream that overlap the window [de, a). A row qualifies when it
     * stops after de and starts before a, so a show running from 100 to 200 is kept for a window
     * of 150 to 300. Rows come from epg_brut joined through the epg_lien mapping, are limited to
     * one fixed source key, and are sorted by start.
     */
    public static final List<HorairesGuide.Emission> emissionsDuFournisseur(EpgStore store, String providerKey, String streamId, long de, long a) {
        if (!store.assurerSchema()) {
            return EmptyList.INSTANCE;
        }
        ArrayList out = new ArrayList();
        Cursor c = store.getHelper$app().getReadableDatabase().rawQuery("SELECT g.start_ms, g.title FROM epg_lien m JOIN epg_brut g ON g.provider_key=m.brut AND g.source_key=m.source_key AND g.canal=m.canal WHERE m.provider_key=? AND m.stream_id=? AND g.source_key=? AND g.stop_ms>? AND g.start_ms<? ORDER BY g.start_ms", new String[] { providerKey, streamId, "PROVIDER_DIRECT_0358", String.valueOf(de), String.valueOf(a) });
        try {
            while (c.moveToNext()) {
                long j = c.getLong(0);
                String string = c.getString(1);
                // A null title becomes an empty string, so every Emission gets a non-null title.
                if (string == null) {
                    string = "";
                }
                out.add(new HorairesGuide.Emission(j, string, HorairesGuide.INSTANCE.cleTitre(string)));
            }
        } catch (Throwable th) {
            // The failure is rethrown after the cursor is closed with it, so the original error
            // reaches the caller.
            try {
                throw th;
            } finally {
                Preconditions.closeFinally(c, th);
            }
        }
        Preconditions.closeFinally(c, null);
        return out;
    }

    /**
     * Returns what LiensGuides.ecritLe reports for this provider and stream in the links file, or
     * null when no file is given; the receiver is not read.
     */
    public static final Long generationPubliee(EpgStore store, File fichier, String providerKey, String streamId) {
        if (fichier != null) {
            return LiensGuides.INSTANCE.ecritLe(fichier, providerKey, streamId);
        }
        return null;
    }

    /**
     * Collects the external ids of the provider's channels whose name, once passed through
     * normaliseur, equals cle. With a lower-casing normaliseur and cle "news", names "News" and
     * "NEWS" both match. Channels with a null name or a null id are skipped, and repeated ids are
     * kept.
     */
    public static final List<String> idsDeLaVariante(EpgStore store, String providerKey, String cle, Function1<? super String, String> normaliseur) {
        ArrayList out = new ArrayList();
        Cursor c = store.getHelper$app().getReadableDatabase().rawQuery("SELECT external_id, name FROM channels WHERE provider_key=?", new String[] { providerKey });
        try {
            while (c.moveToNext()) {
                String nom = c.getString(1);
                if (nom != null && EqualsUtil.areEqual(normaliseur.invoke(nom), cle)) {
                    String id = c.getString(0);
                    if (id != null) {
                        out.add(id);
                    }
                }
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

    /**
     * Reads the links of this provider and stream through LiensGuides.lire; with no file it
     * returns the shared EmptyMapSentinel.INSTANCE.
     */
    public static final Map<String, List<String>> liensParCanal(EpgStore store, File fichier, String providerKey, String streamId) {
        if (fichier == null) {
            return EmptyMapSentinel.INSTANCE;
        }
        return LiensGuides.INSTANCE.lire(fichier, providerKey, streamId);
    }

    /**
     * Groups channel names by guide key for one provider. An epg_id of " France.2 " gives the key
     * "france.2", and a blank or null epg_id with external id " 42 " gives "stream:42". Rows with
     * no name are skipped, and so are rows that need the fallback but have a null external id.
     * Channels that share a key all go into its list, in cursor order.
     */
    public static final Map<String, List<String>> nomsParCleGuide(EpgStore store, String providerKey) {
        HashMap<String, List<String>> out = new HashMap<>();
        Cursor c = store.getHelper$app().getReadableDatabase().rawQuery("SELECT external_id, name, epg_id FROM channels WHERE provider_key=?", new String[] { providerKey });
        try {
            while (c.moveToNext()) {
                String nom = c.getString(1);
                if (nom == null) {
                    continue;
                }
                // The guide key is the lower-cased epg_id when set, else "stream:" plus the external id.
                String epg = c.getString(2);
                String key = null;
                String id2;
                if (epg == null) {
                    id2 = null;
                } else {
                    // Trimming before the blank check makes an epg_id of only spaces count as
                    // absent, so it falls back to the stream key.
                    String trimmed = StringUtils.trim(epg).toString();
                    if (!StringUtils.isBlank(trimmed)) {
                        key = trimmed;
                    }
                    if (key == null) {
                        id2 = null;
                    } else {
                        // Locale.ROOT keeps the key the same whatever the device language.
                        id2 = key.toLowerCase(Locale.ROOT);
                    }
                }
                if (id2 == null) {
                    String id = c.getString(0);
                    if (id == null) {
                        continue;
                    }
                    id2 = "stream:" + StringUtils.trim(id).toString();
                }
                List<String> list = out.get(id2);
                if (list == null) {
                    list = new ArrayList<>(1);
                    out.put(id2, list);
                }
                list.add(nom);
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

    /**
     * Replaces the guide of the given channel keys with the supplied broadcasts. Each broadcast
     * becomes a FusionGuide.Sortie with an empty description and genre and with sourceGuide as its
     * source, then EpgStoreProgKt.lierGuideChoisi does the storing. Nothing happens when either
     * collection is empty or the schema check fails.
     */
    public static final void remplacerGuideDeChaines(EpgStore store, String providerKey, Collection<String> clesChaines, String sourceGuide, String libelleGuide, List<EmissionsGuides.Emission> emissions) {
        if (clesChaines.isEmpty() || emissions.isEmpty() || !store.assurerSchema()) {
            return;
        }
        ArrayList arrayList = new ArrayList(IterableUtils.collectionSizeOrDefault(emissions, 10));
        Iterator it = emissions.iterator();
        while (it.hasNext()) {
            EmissionsGuides.Emission emission = (EmissionsGuides.Emission) it.next();
            long startMs = emission.getDebut();
            long stopMs = emission.getFin();
            String title = emission.getTitre();
            // A blank title is replaced by "Programme", so every stored entry has a visible title.
            if (StringUtils.isBlank(title)) {
                title = "Programme";
            }
            arrayList.add(new FusionGuide.Sortie(startMs, stopMs, title, "", sourceGuide, ""));
        }
        List entrees = arrayList;
        EpgStoreProgKt.lierGuideChoisi(store, providerKey, clesChaines, sourceGuide, libelleGuide, entrees);
    }
}
