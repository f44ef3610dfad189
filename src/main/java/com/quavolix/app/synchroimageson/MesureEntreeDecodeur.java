/*
 * Collects decoder-input instants and derives a frame rate from them. Callers add batches with
 * ajouter, read mesure once enough instants exist, and clear with raz. All three synchronize on
 * the object, so a batch never interleaves with a reading. mesure first asks CadenceEcran to
 * recognise a rate and falls back to the median gap.
 */
package com.quavolix.app.synchroimageson;

import com.quavolix.app.lofavod.CadenceEcran;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptyList;

public final class MesureEntreeDecodeur {
    /**
     * Keeps instants ascending and drops duplicates, so overlapping snapshots added twice are
     * counted once.
     */
    private final TreeSet<Long> instants;
    public static final Companion Companion = new Companion(null);
    /**
     * The threshold is the third entry of PALIERS_TUNNEL, read once when the class loads.
     */
    private static final int IMAGES = ((Number) CadenceEcran.INSTANCE.getPALIERS_TUNNEL().get(2)).intValue();

    public MesureEntreeDecodeur() {
        this.instants = new TreeSet<>();
    }

    public final synchronized void ajouter(List<Long> e) {
        this.instants.addAll(e);
    }

    public final synchronized FilmMalCale.Mesure mesure() {
        // Returns null until the set holds at least IMAGES distinct instants.
        if (this.instants.size() < IMAGES) {
            return null;
        }
        List echantillons = CollectionUtils.toList(this.instants);
        Float ecran = CadenceEcran.INSTANCE.cadenceDesEchantillons(echantillons);
        if (ecran != null) {
            // A recognised rate is turned into an exact rate by FilmMalCale and marked with true.
            return new FilmMalCale.Mesure(FilmMalCale.INSTANCE.exacte(ecran.floatValue()), true, true);
        }
        // Écarts entre instants consécutifs
        Iterator iterator = echantillons.iterator();
        Iterable ecarts;
        if (!iterator.hasNext()) {
            ecarts = EmptyList.INSTANCE;
        } else {
            List differences = new ArrayList<>();
            Object precedent = iterator.next();
            while (iterator.hasNext()) {
                Object courant = iterator.next();
                differences.add(Long.valueOf(((Number) courant).longValue() - ((Number) precedent).longValue()));
                precedent = courant;
            }
            ecarts = differences;
        }
        // The upper middle is taken for even counts: gaps 40, 41, 42 and 50 give index 2, which is
        // 42.
        List tris = CollectionUtils.sorted(ecarts);
        double ecartMedian = ((Number) tris.get(tris.size() / 2)).longValue();
        // The rate is 1,000,000 divided by the median gap, so a median of 40,000 gives 25.0.
        return new FilmMalCale.Mesure(ecartMedian > 0.0 ? 1000000.0d / ecartMedian : 0.0d, false, true);
    }

    public final synchronized void raz() {
        this.instants.clear();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final int getIMAGES() {
            return MesureEntreeDecodeur.IMAGES;
        }
    }
}
