/*
 * Reports which channels lose their guide when the country fingerprint derived from category names
 * changes. debutBilanPays runs before the re-read. It returns a snapshot of the channel-to-guides
 * map only when the fingerprint differs from the applied one. finBilanPays runs afterwards with
 * that snapshot: it logs the lost channels, records the new fingerprint, and stores the lost IDs
 * in state prefs, where chainesPerduesParLePays reads them back.
 */
package com.quavolix.app.epgcore.internal;

import android.content.SharedPreferences;

import com.quavolix.app.catalog.CatalogItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.CollectionUtils;
import unnamed.EmptySet;
import unnamed.EqualsUtil;
import unnamed.IterableUtils;
import unnamed.Ranges;

public final class BilanPaysKt {
    private static final int LIGNES_MAX = 50;

    public static final Set<String> chainesPerduesParLePays(EpgStore epgStore, String str) {
        SharedPreferences statePrefs$app = epgStore.getStatePrefs$app();
        Set<String> stringSet = statePrefs$app.getStringSet(clePerdues(str), EmptySet.INSTANCE);
        if (stringSet == null) {
            stringSet = EmptySet.INSTANCE;
        }
        // Returns a separate set, so callers never hold the instance that SharedPreferences
        // returned.
        return CollectionUtils.toSet(stringSet);
    }

    private static final String clePerdues(String str) {
        return "pays_perdues|" + str;
    }

    public static final SuiviPays debutBilanPays(EpgImporter importer, String str) {
        String empreinte = PaysDeLaChaine.INSTANCE.empreinte(SourcesGuideKt.nomsCategories(importer, str));
        // A null result means the fingerprint is unchanged and nothing should be reported.
        // finBilanPays needs a non-null snapshot.
        if (EqualsUtil.areEqual(empreinte, importer.getEpgStore$app().paysApplique(str))) {
            return null;
        }
        Map guidesParChaine = importer.getEpgStore$app().guidesParChaine(str);
        return new SuiviPays(empreinte, guidesParChaine);
    }

    public static final void finBilanPays(EpgImporter importer, String str, SuiviPays suiviPays, List<CatalogItem> list) {
        Map guidesParChaine = importer.getEpgStore$app().guidesParChaine(str);
        int capacity = Ranges.mapCapacity(IterableUtils.collectionSizeOrDefault(list, 10));
        // Maps external ID to display name for the log lines. If an ID appears twice, the last
        // name wins.
        Map linkedHashMap = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        for (Object next : list) {
            linkedHashMap.put(((CatalogItem) next).getExternalId(), ((CatalogItem) next).getName());
        }
        Iterable keySet = suiviPays.getAvant().keySet();
        ArrayList arrayList = new ArrayList<String>();
        // A channel counts as lost when it had guides before and has none after. Channels that
        // gain a guide are not reported.
        for (Object next : keySet) {
            Object obj = (String) next;
            if (!guidesParChaine.containsKey(obj)) {
                arrayList.add(obj);
            }
        }
        importer.note$app("Pays des catégories : chaînes avec guide " + suiviPays.getAvant().size() + " avant la relecture, " + guidesParChaine.size() + " après");
        // At most 50 lost channels are named, and any with no known name are shown by ID.
        for (String channelId : (List<String>) CollectionUtils.take(arrayList, LIGNES_MAX)) {
            String channelName = (String) linkedHashMap.get(channelId);
            if (channelName == null) {
                channelName = channelId;
            }
            Set set = (Set) suiviPays.getAvant().get(channelId);
            if (set == null) {
                set = EmptySet.INSTANCE;
            }
            importer.note$app("Pays des catégories : « " + channelName + " » perd son guide (" + CollectionUtils.joinToString(set, ", ", null, null, null, 62) + ")");
        }
        // The overflow is summarised in one line. For example, 73 lost channels give 50 named
        // lines and then "23 autres chaînes".
        if (arrayList.size() > LIGNES_MAX) {
            importer.note$app("Pays des catégories : " + (arrayList.size() - LIGNES_MAX) + " autres chaînes perdent leur guide");
        }
        importer.getEpgStore$app().setPaysApplique(str, suiviPays.getEmpreinte());
        // The stored set replaces the previous one for this key, and apply() writes it
        // asynchronously.
        importer.getEpgStore$app().getStatePrefs$app().edit().putStringSet(clePerdues(str), CollectionUtils.toSet(arrayList)).apply();
    }
}
