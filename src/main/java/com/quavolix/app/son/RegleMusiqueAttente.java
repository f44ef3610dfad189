/*
 * Keeps the set of screens that want the waiting music, and gives the fade curves that
 * `MusiqueAttente` applies. `ouvrir` and `fermer` report only the changes from no screen to one
 * and from one to none, which is when playback starts or fades out. The `Companion` maps elapsed
 * milliseconds to a volume, clamped to the fade length.
 */
package com.quavolix.app.son;

import java.util.LinkedHashSet;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.MathUtils;

/**
 * Décide si la musique d'attente doit tourner, selon les écrans qui la demandent,
 * et donne la courbe du volume pendant les fondus.
 *
 * Un ensemble, et non un compteur : un retour répété ne décompte pas deux fois.
 */
public final class RegleMusiqueAttente {


    public static final long MONTEE_MS = 3000L;

    public static final long DESCENTE_MS = 800L;

    public static final long PAS_MS = 40L;

    // Volume atteint au bout de la montée.
    public static final float VOLUME = 0.02f;

    public static final Companion Companion = new Companion(null);

    /**
     * Only membership and emptiness are ever checked; the insertion order goes unused.
     */
    private final LinkedHashSet<String> ecrans = new LinkedHashSet<>();

    /**
     * Un écran entre. Rend `true` s'il n'y en avait aucun avant.
     */
    public boolean ouvrir(String ecran) {
        ecran.getClass();
        boolean vide = ecrans.isEmpty();
        boolean ajoute = ecrans.add(ecran);
        // `ouvrir(GUIDE)` on an empty set returns true. A following `ouvrir(ARMOIRES)`, or `GUIDE`
        // again, returns false.
        return vide && ajoute;
    }

    /**
     * Un écran sort. Rend `true` si c'était le dernier.
     */
    public boolean fermer(String ecran) {
        ecran.getClass();
        // Removing an absent screen returns false even when the set is empty, so a repeated
        // `arreter` cannot start a second fade-out.
        return ecrans.remove(ecran) && ecrans.isEmpty();
    }

    /**
     * Vrai si au moins un écran demande la musique.
     */
    public boolean unEcranAffiche() {
        return !ecrans.isEmpty();
    }

    /**
     * Oublie tous les écrans.
     */
    public void vider() {
        ecrans.clear();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marqueur) {
            this();
        }

        public final float montee(long ecoule) {
            // Linear rise: 750 ms gives 750/3000 × 0.02 = 0.005. Negative times give 0, and
            // anything past 3000 ms gives 0.02.
            return MathUtils.clamp(ecoule, 0L, MONTEE_MS) / (float) MONTEE_MS * VOLUME;
        }

        /**
         * Le volume pendant la descente : de `depart` à zéro en DESCENTE_MS.
         */
        public final float descente(float depart, long ecoule) {
            // With depart 0.02, 400 ms gives (1 − 0.5) × 0.02 = 0.01, and 800 ms or more gives 0.
            return (1f - MathUtils.clamp(ecoule, 0L, DESCENTE_MS) / (float) DESCENTE_MS) * depart;
        }
    }
}
