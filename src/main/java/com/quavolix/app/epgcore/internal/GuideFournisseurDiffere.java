/*
 * Holds the names, age limits and choice rules for a provider guide that is downloaded first and
 * read later. The constants give the two file names and the time limits; enAttente accepts a
 * pending file only while its age is known and within twelve hours. choisi prefers the full file
 * over the cut one.
 */
package com.quavolix.app.epgcore.internal;

import java.io.File;

import kotlin.ranges.LongRange;

/** Le guide du fournisseur, téléchargé d'abord et lu plus tard. */
public final class GuideFournisseurDiffere {
	private GuideFournisseurDiffere() {}

    public static final GuideFournisseurDiffere INSTANCE = new GuideFournisseurDiffere();

    public static final String NOM_COMPLET = "guide-fournisseur-a-lire.xml";
    public static final String NOM_COUPE = "guide-fournisseur-a-lire-coupe.xml";

    /** Âge au-delà duquel l'attente n'est plus reconnue. */
    public static final long AGE_MAX_MS = 12L * 60 * 60 * 1000;

    /** Temps accordé à la lecture. */
    public static final long BUDGET_LECTURE_MS = 10L * 60 * 1000;

    /** Le démarrage commence toujours par le téléchargement. */
    public PhaseGuide phaseDuDemarrage(boolean differeExiste) {
        return PhaseGuide.TELECHARGER;
    }

    /** Vrai si l'âge est connu et reste dans l'intervalle admis. */
    public boolean enAttente(Long age) {
        // A null age, meaning unknown, is never treated as pending.
        return age != null && new LongRange(0L, AGE_MAX_MS).contains(age);
    }

    /** Le fichier complet s'il existe, sinon le fichier coupé. */
    public File choisi(File complet, File coupe) {
        // If both files are null the result is null.
        return complet != null ? complet : coupe;
    }
}
