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
        Iterable $this$flatMap$iv = SEUILS;
        Collection destination$iv$iv = new ArrayList();
        for (Object element$iv$iv : $this$flatMap$iv) {
            double seuil = ((Number) element$iv$iv).doubleValue();
            Iterable<String> $this$map$iv = CollectionUtils.toList(CollectionUtils.toSet(fournisseur));
            Collection destination$iv$iv2 = new ArrayList(IterableUtils.collectionSizeOrDefault($this$map$iv, 10));
            Iterator lambdaVar = $this$map$iv.iterator();
            while (lambdaVar.hasNext()) {
                destination$iv$iv2.add(new Pair(lambdaVar.next(), seuil));
            }
            CollectionUtils.addAll(destination$iv$iv, (List) destination$iv$iv2);
        }
        return (List) destination$iv$iv;
    }

    public final List<Double> getSEUILS() {
        return SEUILS;
    }
}
