/*
 * Decides whether a film's quality should be probed and turns text width and height values into a
 * size pair. It also holds wait constants in milliseconds: a 20000 ms limit and a 500 ms step.
 */
package com.quavolix.app.film;

import kotlin.Pair;
import unnamed.NumberUtil;
import unnamed.StringUtils;

public final class RegleSondeQualite {
    public static final long ATTENTE_FICHE_MS = 20000;
    public static final RegleSondeQualite INSTANCE = new RegleSondeQualite();
    public static final long PAS_ATTENTE_MS = 500;

    private RegleSondeQualite() {
    }

    /**
     * Trims the text and parses it in base 10. It returns null for null or unparsable text.
     */
    private final Integer entier(String text) {
        if (text != null) {
            String trimmed = StringUtils.trim(text).toString();
            if (trimmed != null) {
                return NumberUtil.parseIntOrNull(10, trimmed);
            }
        }
        return null;
    }

    /**
     * Probing requires permission and requires that the quality is not already known, not in
     * progress and not forbidden.
     */
    public final boolean sonder(boolean permis, boolean dejaConnu, boolean enCours, boolean interdit) {
        return permis && !dejaConnu && !enCours && !interdit;
    }

    public final Pair<Integer, Integer> taille(String largeur, String largeurSecours, String hauteur, String hauteurSecours) {
        // Each dimension falls back to its second source only when the first one is missing or unreadable.
        Integer premiereValeur = entier(largeur);
        int i = 0;
        int intValue;
        if (premiereValeur == null && (premiereValeur = entier(largeurSecours)) == null) {
            intValue = 0;
        } else {
            intValue = premiereValeur.intValue();
        }
        Integer secondeValeur = entier(hauteur);
        if (secondeValeur != null) {
            i = secondeValeur.intValue();
        } else {
            Integer secondeSecours = entier(hauteurSecours);
            if (secondeSecours != null) {
                i = secondeSecours.intValue();
            }
        }
        // A missing side is 0, and null is returned only when both sides are 0 or less. For
        // example, width "1920" with an unreadable height and no fallback gives (1920, 0).
        if (intValue <= 0 && i <= 0) {
            return null;
        }
        return new Pair<>(Integer.valueOf(intValue), Integer.valueOf(i));
    }
}
