/*
 * Lets channel variants that have no guide borrow the guide of a sibling. fallbacks groups rows by
 * ChannelVariants.key and skips events. In each group that mixes materialised and non-materialised
 * ids, it picks one materialised row as the donor and maps every missing id to it. parQualite and
 * parNom give a row's distance from quality 3 and its name as comparable keys.
 */
package com.quavolix.app.epgcore;

import com.quavolix.app.epg.ChannelVariants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import unnamed.CollectionUtils;
import unnamed.KeySelector;
import unnamed.ComparisonUtils;
import unnamed.StringUtils;

/**
 * Les variantes d'une même chaîne (même clé {@link ChannelVariants#key}, hors
 * événements) : celles qui n'ont pas de guide reprennent celui d'une variante
 * qui en a un.
 */
public final class EpgSiblings {
    public static final EpgSiblings INSTANCE = new EpgSiblings();

    private EpgSiblings() {
    }

    /// Les fallbacks : identifiant sans guide -> identifiant d'une variante
    /// présente dans `materialises`, choisie la plus proche de la qualité 3,
    /// puis par nom.
    public final Map<String, String> fallbacks(List<Pair> paires, Set<String> materialises) {
        HashMap hashMap = new HashMap();
        for (Pair paire : paires) {
            ChannelVariants channelVariants = ChannelVariants.INSTANCE;
            if (!channelVariants.isEvent((String) paire.getSecond())) {
                // substringBefore returns the whole key when there is no '|', so such a key still
                // groups rows as long as it is not empty.
                String cle = channelVariants.key((String) paire.getSecond());
                // Une clé sans rien avant le '|' ne regroupe rien.
                if (StringUtils.substringBefore(cle, '|', cle).length() != 0) {
                    Object obj = hashMap.get(cle);
                    if (obj == null) {
                        obj = new ArrayList(2);
                        hashMap.put(cle, obj);
                    }
                    ((List) obj).add(paire);
                }
            }
        }
        Map map = new HashMap();
        Iterator it = hashMap.values().iterator();
        while (it.hasNext()) {
            List groupe = (List) it.next();
            // A lone variant has no sibling to borrow from.
            if (groupe.size() >= 2) {
                List arrayList = new ArrayList();
                Iterator it2 = groupe.iterator();
                while (it2.hasNext()) {
                    Object next = it2.next();
                    if (materialises.contains(((Pair) next).getFirst())) {
                        arrayList.add(next);
                    }
                }
                // Nothing is mapped when no variant is materialised, since there is no donor, or
                // when all are, since none needs a fallback. Example: A materialised with B and C
                // not gives B→A and C→A.
                if (!arrayList.isEmpty() && arrayList.size() != groupe.size()) {
                    Pair aideRow = (Pair) CollectionUtils.minWithOrNull(arrayList, ComparisonUtils.compareBy(new KeySelector((byte) 24), new KeySelector((byte) 25)));
                    if (aideRow != null) {
                        String str = (String) aideRow.getFirst();
                        // A donor with a null id is skipped, and its group gets no fallbacks.
                        if (str != null) {
                            for (Pair aideRow2 : (List<Pair>) groupe) {
                                if (!materialises.contains(aideRow2.getFirst())) {
                                    map.put(aideRow2.getFirst(), str);
                                }
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    public static Comparable parNom(Pair c) {
        return fallbacks$lambda$2$lambda$1(c);
    }

    public static Comparable parQualite(Pair c) {
        return fallbacks$lambda$2$lambda$0(c);
    }

    private static final Comparable fallbacks$lambda$2$lambda$0(Pair c) {
        // Distance from quality 3: quality 3 gives 0, while 1 and 5 both give 2 and tie.
        return Integer.valueOf(Math.abs(ChannelVariants.INSTANCE.quality((String) c.getSecond()) - 3));
    }

    private static final Comparable fallbacks$lambda$2$lambda$1(Pair c) {
        return (Comparable) c.getSecond();
    }
}
