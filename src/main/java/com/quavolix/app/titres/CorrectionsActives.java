/*
 * Process-wide store of corrected titles and of the keys of corrected cards, both keyed by
 * CorrectionsTitres.cle on a root and a name. Readers go through volatile fields without locking;
 * only ficheCorrigee is synchronized, so two concurrent additions both land in the set, and each
 * call raises generation by one.
 */
package com.quavolix.app.titres;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.EmptyMapSentinel;
import unnamed.EmptySets;
import unnamed.IterableUtils;
import unnamed.SetOps;

public final class CorrectionsActives {
    public static volatile long generation;
    public static final CorrectionsActives INSTANCE = new CorrectionsActives();
    public static volatile Map<String, String> titres = EmptyMapSentinel.INSTANCE;
    public static volatile Set<String> fichesCorrigees = EmptySets.EMPTY;

    private CorrectionsActives() {}

    public final boolean estCorrigee(String racine, String nom) {
        return fichesCorrigees.contains(CorrectionsTitres.INSTANCE.cle(racine, nom));
    }

    public final String titre(String racine, String nom) {
        return titres.get(CorrectionsTitres.INSTANCE.cle(racine, nom));
    }

    /**
     * Replaces the whole map reference; no copy is made here.
     */
    public final void setTitres(Map<String, String> carte) {
        titres = carte;
    }

    public final Map<String, String> getTitres() {
        return titres;
    }

    public final Set<String> getFichesCorrigees() {
        return fichesCorrigees;
    }

    public final long getGeneration() {
        return generation;
    }

    /**
     * generation rises even when noms is empty, so it counts calls rather than new keys.
     */
    public final synchronized void ficheCorrigee(String racine, List<String> noms) {
        ArrayList<String> cles = new ArrayList<>(IterableUtils.collectionSizeOrDefault(noms, 10));
        for (String nom : noms) {
            cles.add(CorrectionsTitres.INSTANCE.cle(racine, nom));
        }
        fichesCorrigees = SetOps.plus(fichesCorrigees, cles);
        generation += 1L;
    }
}
