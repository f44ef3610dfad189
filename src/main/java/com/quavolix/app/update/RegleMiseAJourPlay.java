/*
 * Holds stateless rules for update prompts: how often to check, how long a dismissed version stays
 * quiet, and whether an update is skipped, offered or forced. Times are milliseconds given by the
 * caller. The forced cases rest on versionInferieure, which parses both dotted versions with
 * morceaux and compares them number by number.
 */
package com.quavolix.app.update;

import java.util.ArrayList;
import java.util.List;

import unnamed.IterableUtils;
import unnamed.NumberParser;
import unnamed.StringUtils;

public final class RegleMiseAJourPlay {

    /** Délai minimal entre deux vérifications. */
    public static final long RETOUR_LONG_MS = 3600000L;

    /** Délai pendant lequel une version écartée n'est pas reproposée. */
    public static final long PLUS_TARD_MS = 86400000L;

    public static final RegleMiseAJourPlay INSTANCE = new RegleMiseAJourPlay();

    private RegleMiseAJourPlay() { }

    /**
     * Returns false only when the same version was dismissed less than 24 hours ago. For example,
     * ignored at 0 with now at 3600000 gives false, and now at 86400000 gives true. A negative
     * gap, from a clock that moved back, counts as expired.
     */
    public static final boolean reproposer(int versionCourante, int ignoree, long ignoreeMs, long maintenantMs) {
        if (versionCourante == ignoree) {
            long derriereMs = maintenantMs - ignoreeMs;

            if ((derriereMs >= 0L) && (derriereMs < PLUS_TARD_MS)) return false;
        }

        return true;
    }

    /**
     * Returns false only within one hour of the last check; last at 0 with now at 1800000 gives
     * false. A negative gap allows a new check.
     */
    public static final boolean reverifier(long derniereVerificationMs, long maintenantMs) {
        long derriereMs = maintenantMs - derniereVerificationMs;

        if ((derriereMs >= 0L) && (derriereMs < RETOUR_LONG_MS)) return false;

        return true;
    }

    public enum Decision { RIEN, PROPOSEE, IMPOSEE }

    /**
     * When versionCour is false the result is always RIEN. When niveauImpose is false the result
     * is PROPOSEE. When it is imposed, the result is IMPOSEE if courante is below urgente or
     * readOnly is true, otherwise PROPOSEE. For example, "1.2" against "1.3" gives IMPOSEE.
     */
    public static final Decision decider(String courante, boolean niveauImpose, boolean readOnly, String urgente, boolean versionCour) {
        if (!versionCour) return Decision.RIEN;

        if (!niveauImpose) return Decision.PROPOSEE;

        if (versionInferieure(courante, urgente)) return Decision.IMPOSEE;

        if (readOnly) return Decision.IMPOSEE;

        return Decision.PROPOSEE;
    }

    /**
     * True only when versionCour is false and courante is strictly below urgente.
     */
    public static final boolean minimaleSansMiseAJour(String courante, String urgente, boolean versionCour) {
        if (versionCour) return false;

        return versionInferieure(courante, urgente);
    }

    /** Découpe une version pointée en nombres ; null si aucun morceau n'a de chiffre de tête. */
    private static final List<Integer> morceaux(String valeur) {
        Iterable<String> parties = (Iterable<String>) StringUtils.split(StringUtils.trim(valeur).toString(), new char[] { '.' }, 0, 6);

        ArrayList<String> morceaux = new ArrayList<>(IterableUtils.collectionSizeOrDefault(parties, 10));

        for (String partie : parties) {
            char[] charArray = partie.toCharArray();
            int i = 0;

            // Seuls les chiffres de tête du morceau sont gardés.
            while (true) {
                if (i >= charArray.length) {
                    break;
                }

                char c = charArray[i];

                if (!Character.isDigit(c)) {
                    partie = partie.substring(0, i);
                    break;
                }

                i++;
            }

            // Every piece is kept even when it has no leading digit: "12rc" becomes "12" and
            // "beta" becomes "".
            morceaux.add(partie);
        }

        // A blank or unsplittable value gives null.
        if (morceaux.isEmpty()) return null;

        // The list is built as soon as any piece has a digit, and pieces that are empty or not
        // parseable become 0. For example, "1.x.3" gives [1, 0, 3], while "abc" gives null.
        for (String morceau : morceaux) {
            if (morceau.length() > 0) {
                ArrayList<Integer> nombres = new ArrayList<>(IterableUtils.collectionSizeOrDefault(morceaux, 10));

                for (String element : morceaux) {
                    Integer nombre = NumberParser.toIntOrNull(element);

                    nombres.add(nombre != null ? nombre : 0);
                }

                return nombres;
            }
        }

        return null;
    }

    /** Compare deux versions morceau par morceau ; un morceau absent vaut 0. */
    public static final boolean versionInferieure(String valeur, String minimale) {
        // If either side cannot be parsed the answer is false, so an unreadable version is never
        // treated as older.
        List<Integer> minimaleMorceaux = morceaux(minimale);

        if (minimaleMorceaux == null) return false;

        List<Integer> valeurMorceaux = morceaux(valeur);

        if (valeurMorceaux == null) return false;

        // The shorter list is padded with zeros: "1.2" against "1.2.0" is equal and gives false,
        // while "1.2" against "1.2.1" gives true.
        int taille = Math.max(minimaleMorceaux.size(), valeurMorceaux.size());

        int i = 0;

        while (i < taille) {
            int courant = i < valeurMorceaux.size() ? valeurMorceaux.get(i) : 0;

            int minimum = i < minimaleMorceaux.size() ? minimaleMorceaux.get(i) : 0;

            if (courant != minimum) {
                if (courant < minimum) return true;
                else return false;
            }

            i ++;
        }

        // Equal versions are not lower.
        return false;
    }
}
