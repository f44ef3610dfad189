/*
 * Lays items out on the TV band. Companion.lire optionally groups the items, turns each group into
 * one displayed row with versLigne, and builds two lookups by key: the 1-based rank of every input
 * item and the group index each item falls in. numeros then gives, for each row, the rank its own
 * key had in the input, or 0. The constructor keeps the four collections as given.
 */
package com.quavolix.app.ui.marvin.tv;

import com.quavolix.app.ui.tv.VersionsTv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import unnamed.ArrayUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.IterableUtils;
import unnamed.Ranges;

/** Où les lignes vont sur la bande. */
public final class BandeTv<T> {
    public static final Companion Companion = new Companion(null);

    /**
     * One displayed row per group, in group order.
     */
    private final List<T> lignes;
    /**
     * The groups the rows came from: groupes.get(i) produced lignes.get(i).
     */
    private final List<List<T>> groupes;

    /**
     * For each row, the input rank matching the row's key, or 0 when no item has that key.
     */
    private final List<Integer> numeros;

    /**
     * Maps each item key to the index of its group, so an item can be placed on the band.
     */
    private final Map<String, Integer> ligneDe;

    /** Voir {@link Companion#lire}. */
    public static <T> BandeTv<T> lire(List<? extends T> items, boolean regrouper, Function1<? super T, ?> cle, Function1<? super T, ?> groupeDe, Function1<? super List<T>, ? extends T> versLigne) {
        return Companion.lire(items, regrouper, cle, groupeDe, versLigne);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }

        public <T> BandeTv<T> lire(List<? extends T> items, boolean regrouper, Function1 cle, Function1 groupeDe, Function1 versLigne) {
            List listeDe;
            items.getClass();
            cle.getClass();
            groupeDe.getClass();
            versLigne.getClass();
            if (regrouper) {
                // Which items share a group is decided by VersionsTv.regrouper using groupeDe.
                listeDe = VersionsTv.INSTANCE.regrouper(items, groupeDe);
            } else {
                // sans regroupement, chaque élément forme son propre groupe
                listeDe = new ArrayList(IterableUtils.collectionSizeOrDefault(items, 10));
                for (T t : items) {
                    listeDe.add(ArrayUtils.listOf((Object) t));
                }
            }

            // versLigne receives a whole group, not a single item, and returns the row shown for
            // it.
            ArrayList ligne = new ArrayList(IterableUtils.collectionSizeOrDefault(listeDe, 10));
            Iterator it = listeDe.iterator();
            while (it.hasNext()) {
                ligne.add(versLigne.invoke(it.next()));
            }

            // rang (à partir de 1) de chaque élément, par clé
            HashMap rangDe = new HashMap(items.size() * 2);
            int rang = 0;
            Iterator<? extends T> elements = items.iterator();
            while (elements.hasNext()) {
                T next = elements.next();
                int suivant = rang + 1;
                if (rang < 0) {
                    ArrayUtils.throwIndexOverflow();
                    throw null;
                }
                // For input items a, b and c, their keys map to 1, 2 and 3.
                Ranges.put(rangDe, cle.invoke(next), suivant);
                rang = suivant;
            }
            // indice du groupe de chaque élément, par clé
            HashMap ligneDe = new HashMap(items.size() * 2);
            int i = 0;
            for (Object groupe : listeDe) {
                int suivant = i + 1;
                if (i < 0) {
                    ArrayUtils.throwIndexOverflow();
                    throw null;
                }
                Iterator membres = ((List) groupe).iterator();
                while (membres.hasNext()) {
                    // Every member of group i maps to i, e.g. groups [[a, b], [c]] give a→0, b→0
                    // and c→1.
                    Ranges.put(ligneDe, cle.invoke(membres.next()), i);
                }
                i = suivant;
            }
            ArrayList numeros = new ArrayList(IterableUtils.collectionSizeOrDefault(ligne, 10));
            Iterator lignesIt = ligne.iterator();
            while (lignesIt.hasNext()) {
                // cle is applied to the row itself, so a rank is found only when a row's key
                // equals an input item's key. Any other row gets 0.
                Integer num = (Integer) rangDe.get(cle.invoke(lignesIt.next()));
                numeros.add(Integer.valueOf(num != null ? num.intValue() : 0));
            }
            return new BandeTv<>(ligne, listeDe, numeros, ligneDe);
        }

        private Companion() {
        }
    }

    public BandeTv(List<? extends T> lignes, List<? extends List<? extends T>> groupes, List<Integer> numeros, Map<String, Integer> ligneDe) {
        lignes.getClass();
        groupes.getClass();
        numeros.getClass();
        ligneDe.getClass();
        this.lignes = (List<T>) lignes;
        this.groupes = (List<List<T>>) (List) groupes;
        this.numeros = numeros;
        this.ligneDe = ligneDe;
    }

    public final List<List<T>> getGroupes() {
        return this.groupes;
    }

    public final Map<String, Integer> getLigneDe() {
        return this.ligneDe;
    }

    public final List<T> getLignes() {
        return this.lignes;
    }

    public final List<Integer> getNumeros() {
        return this.numeros;
    }
}
