/*
 * Decides which cause, if any, the report headline names from a window of outages. verdict
 * requires at least three outages and asks dominante for the most frequent of provider, internet
 * and box. It names that cause only if it covers at least half of all outages, counting
 * unknown-cause ones in the total. The result is one of the four Verdict values, and nothing is
 * stored between calls.
 */
package com.quavolix.app.sante;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.Grouping;
import kotlin.collections.GroupingKt;

import unnamed.ErreurImpossible;
import kotlin.Pair;
import unnamed.EnumEntriesFactory;
import unnamed.ArrayUtils;
import unnamed.IterableUtils;
import kotlin.enums.EnumEntries;

/**
 * Le verdict du bulletin de santé : à partir des coupures (par soir et par cause), ressort
 * la cause dominante ou le « tout va bien ». Logique pure.
 */
public final class VerdictSante {

    /** Au-dessous, trop peu de coupures : on se tait. */
    public static final int COUPURES_MINI = 3;

    /** La part minimale des coupures que la cause dominante doit réunir pour être nommée. */
    public static final double PART_DOMINANTE = 0.5;

    public static final VerdictSante INSTANCE = new VerdictSante();

    private VerdictSante() {}

    /**
     * Le verdict sur les coupures de la fenêtre (un Coupure = une coupure). Pure, déterministe.
     */
    public final VerdictSante.Verdict verdict(List<Coupure> coupures) {
        // Unknown-cause outages count in this total but can never be dominant, so they reduce the
        // share of every named cause.
        int total = coupures.size();
        if (total < COUPURES_MINI) {
            return VerdictSante.Verdict.TOUT_VA_BIEN;
        }
        Pair dominante = dominante(coupures);
        if (dominante == null) {
            return VerdictSante.Verdict.TOUT_VA_BIEN;
        }
        Cause cause = (Cause) dominante.getFirst();
        int nb = ((Number) dominante.getSecond()).intValue();
        // Example: with 10 outages of which 5 are internet, the share is 0.5, which is enough for
        // INTERNET_RALENTIT_LE_SOIR. With 4 of 10 the result is TOUT_VA_BIEN, as it is for any
        // list of only 2 outages.
        if (((double) nb) / total < PART_DOMINANTE) {
            return VerdictSante.Verdict.TOUT_VA_BIEN;
        }
        switch (cause) {
            case FOURNISSEUR:
                return VerdictSante.Verdict.FOURNISSEUR_SOIRS_DIFFICILES;
            case INTERNET:
                return VerdictSante.Verdict.INTERNET_RALENTIT_LE_SOIR;
            case BOX:
                return VerdictSante.Verdict.BOX_PEINE;
            // dominante only ever returns the three named causes, so this case is not reached from
            // it, but it still maps to the all-clear.
            case INCONNUE:
                return VerdictSante.Verdict.TOUT_VA_BIEN;
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }

    /** La cause qui revient le plus souvent, et son compte (null s'il n'y en a aucune) — pure. */
    public final Pair dominante(List<Coupure> coupures) {
        // Outages are grouped by their cause, with a count per cause, through eachCount and the
        // key function below.
        Map parCause = GroupingKt.eachCount(new Grouping() {
            @Override
            public Object keyOf(Object t) {
                return ((Coupure) t).getCause();
            }

            @Override
            public Iterator sourceIterator() {
                return coupures.iterator();
            }
        });
        // Only these three causes are candidates, and their order here also settles ties.
        Iterable iterable = ArrayUtils.listOf(new Cause[]{Cause.FOURNISSEUR, Cause.INTERNET, Cause.BOX});
        ArrayList result = new ArrayList(IterableUtils.collectionSizeOrDefault(iterable, 10));
        for (Object obj : iterable) {
            Cause cause = (Cause) obj;
            Integer nombre = (Integer) parCause.get(cause);
            if (nombre != null) {
                nombre = (Integer) nombre.intValue();
            } else {
                nombre = 0;
            }
            result.add(new Pair(cause, nombre));
        }
        // Causes with zero outages are dropped, so an empty or all-unknown list yields null.
        ArrayList nonNuls = new ArrayList();
        for (Object obj2 : result) {
            if (((Number) ((Pair) obj2).getSecond()).intValue() > 0) {
                nonNuls.add(obj2);
            }
        }
        // En cas d'égalité, la première cause de la liste l'emporte.
        Iterator iterator = nonNuls.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        Pair meilleure = (Pair) iterator.next();
        int max = ((Number) meilleure.getSecond()).intValue();
        while (iterator.hasNext()) {
            Pair suivante = (Pair) iterator.next();
            int n = ((Number) suivante.getSecond()).intValue();
            // The comparison is strict, so FOURNISSEUR 3, INTERNET 3, BOX 2 keeps FOURNISSEUR.
            if (max < n) {
                meilleure = suivante;
                max = n;
            }
        }
        return meilleure;
    }

    /** La phrase affichée en tête du bulletin, qui nomme la cause. */
    public enum Verdict {
        /** Trop peu de matière, ou aucune cause ne se détache : on ne nomme personne. */
        TOUT_VA_BIEN,
        /** Le fournisseur est la cause dominante. */
        FOURNISSEUR_SOIRS_DIFFICILES,
        /** La connexion internet est la cause dominante. */
        INTERNET_RALENTIT_LE_SOIR,
        /** La box est la cause dominante. */
        BOX_PEINE;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }
}
