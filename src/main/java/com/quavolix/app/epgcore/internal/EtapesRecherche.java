/*
 * Builds the ordered list of search steps. Each distinct provider value is paired with the
 * threshold 0.3 first, and then all of them are paired again with 0.15.
 */
package com.quavolix.app.epgcore.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;

public final class EtapesRecherche {
    public static final EtapesRecherche INSTANCE = new EtapesRecherche();
    /**
     * Thresholds in the order they are tried.
     */
    private static final List<Double> SEUILS = ArrayUtils.listOf(Double.valueOf(0.3d), Double.valueOf(0.15d));

    private EtapesRecherche() {
    }

    /**
     * Duplicates in fournisseur are removed before pairing. An input of "a", "b", "a" gives four
     * steps: a and b with 0.3, then a and b with 0.15.
     */
    public final List<Pair<String, Double>> etapes(List<String> fournisseur) {
        Iterable seuils = SEUILS;
        Collection resultat = new ArrayList();
        for (Object element : seuils) {
            double seuil = ((Number) element).doubleValue();
            Iterable<String> fournisseursUniques = CollectionUtils.toList(CollectionUtils.toSet(fournisseur));
            Collection paires = new ArrayList(IterableUtils.collectionSizeOrDefault(fournisseursUniques, 10));
            Iterator iterateur = fournisseursUniques.iterator();
            while (iterateur.hasNext()) {
                paires.add(new Pair(iterateur.next(), seuil));
            }
            CollectionUtils.addAll(resultat, (List) paires);
        }
        return (List) resultat;
    }

    public final List<Double> getSEUILS() {
        return SEUILS;
    }
}
