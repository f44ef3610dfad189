/*
 * Holds one guide configuration, made of a format, a version and a list of country guides. At
 * construction it builds two sets from the guides' codes: lower-cased codes in paysDetectables and
 * codes as given in paysCouverts. Both lookups scan the list in order and return the first guide
 * that matches a country code or a storage key, or null.
 */
package com.quavolix.app.epgcore.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.CollectionUtils;
import unnamed.IterableUtils;
import unnamed.EqualsUtil;

public final class ConfigGuides {
    private final int format;
    private final String version;
    private final List<GuidePays> pays;
    private final Set<String> paysDetectables;
    private final Set<String> paysCouverts;

    public ConfigGuides(int format, String version, List<GuidePays> pays) {
        this.format = format;
        this.version = version;
        this.pays = pays;
        // Both sets are built once here and never recomputed, so they reflect the list as it was
        // when the object was built.
        ArrayList detectables = new ArrayList(IterableUtils.collectionSizeOrDefault(pays, 10));
        Iterator<GuidePays> it = pays.iterator();
        while (it.hasNext()) {
            detectables.add(it.next().getCode().toLowerCase(Locale.ROOT));
        }
        this.paysDetectables = CollectionUtils.toSet(detectables);
        ArrayList couverts = new ArrayList(IterableUtils.collectionSizeOrDefault(this.pays, 10));
        Iterator<GuidePays> it2 = this.pays.iterator();
        while (it2.hasNext()) {
            // Codes keep their original case here, unlike paysDetectables, so the two sets differ
            // whenever a code is not already lower case.
            couverts.add(it2.next().getCode());
        }
        this.paysCouverts = CollectionUtils.toSet(couverts);
    }

    public final int getFormat() {
        return this.format;
    }

    public final List<GuidePays> getPays() {
        return this.pays;
    }

    public final Set<String> getPaysCouverts() {
        return this.paysCouverts;
    }

    public final Set<String> getPaysDetectables() {
        return this.paysDetectables;
    }

    public final String getVersion() {
        return this.version;
    }

    /**
     * Le guide dont le code est {@code sourcePays} en majuscules, ou null.
     */
    public final GuidePays guideDePays(String sourcePays) {
        for (GuidePays guide : this.pays) {
            String code = guide.getCode();
            // Only the argument is upper-cased, not the stored code: "be" finds a guide with code
            // "BE" but not one with code "be".
            if (zf2Egal(code, sourcePays.toUpperCase(Locale.ROOT))) {
                return guide;
            }
        }
        return null;
    }

    /**
     * Le guide dont les cles de stockage contiennent {@code cle}, ou null.
     */
    public final GuidePays parCleStockage(String cle) {
        for (GuidePays guide : this.pays) {
            // When several guides list the same key, the first one in list order wins.
            if (guide.getCles().contains(cle)) {
                return guide;
            }
        }
        return null;
    }

    private static boolean zf2Egal(Object a, Object b) {
        return EqualsUtil.areEqual(a, b);
    }
}
