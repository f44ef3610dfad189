/*
 * Builds one guide line per channel of a source list, attaching the external ids of every channel
 * that ChannelVariants puts in the same group. The candidate pool is allSource followed by source,
 * deduplicated by external id. The groups are turned into a map from id to group ids, and source
 * is then walked in order to produce the lines.
 */
package com.quavolix.app.tv;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.epg.ChannelVariants;
import com.quavolix.app.epgcore.LigneDuGuide;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.CollectionUtils;
import unnamed.EmptyList;
import unnamed.IterableUtils;

/**
 * Construit les lignes du guide de la liste TV : chaque chaîne reçoit les
 * identifiants des variantes de son groupe, regroupées via
 * {@link ChannelVariants}.
 */
public final class LignesListeTv {

    public static final LignesListeTv INSTANCE = new LignesListeTv();

    private LignesListeTv() {
    }

    /**
     * Une ligne par chaîne de [source], dans le même ordre, avec les
     * identifiants des variantes de son groupe. Les groupes sont formés sur
     * [allSource] et [source] réunis, sans doublon d'identifiant.
     *
     * @param source    les chaînes pour lesquelles produire une ligne.
     * @param allSource l'ensemble des chaînes, pour retrouver les variantes.
     */
    public static final List<LigneDuGuide> lignes(List<CatalogItem> source, List<CatalogItem> allSource) {
        Map variantsByCanal = new HashMap();
        ChannelVariants channelVariants = ChannelVariants.INSTANCE;
        // allSource comes first, so when both lists hold the same external id, the allSource item
        // is the one kept.
        Iterable variantsPool = CollectionUtils.plus(allSource, source);
        Collection seen = new HashSet();
        ArrayList list = new ArrayList();
        for (Object candidate : variantsPool) {
            Object key = ((CatalogItem) candidate).getExternalId();
            // HashSet.add returns false for an id already seen, which drops the duplicate.
            if (seen.add(key)) {
                list.add(candidate);
            }
        }
        List distinct = list;
        Iterable groups = channelVariants.group(distinct);
        for (Object element : groups) {
            Iterable variants = ((ChannelVariants.Group) element).getVariants();
            Collection destination = new ArrayList(IterableUtils.collectionSizeOrDefault(variants, 10));
            for (Object item : variants) {
                destination.add(((CatalogItem) item).getExternalId());
            }
            List ids = (List) destination;
            Iterator iterator = ids.iterator();
            while (iterator.hasNext()) {
                Object id = iterator.next();
                // Every member of a group maps to the same ids list, so each variant's line lists
                // its whole group, itself included.
                variantsByCanal.put((String) id, ids);
            }
        }
        Iterable items = source;
        Collection destination2 = new ArrayList(IterableUtils.collectionSizeOrDefault(items, 10));
        for (Object item : items) {
            List list2 = (List) variantsByCanal.get(((CatalogItem) item).getExternalId());
            // A channel found in no group gets an empty list, never null. Duplicates in source
            // give duplicate lines.
            destination2.add(new LigneDuGuide(((CatalogItem) item).getExternalId(), list2 != null ? list2 : EmptyList.INSTANCE));
        }
        return (List) destination2;
    }
}
