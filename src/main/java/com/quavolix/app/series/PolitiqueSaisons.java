/*
 * Classifies the state of the seasons panel from two flags and a response verdict. It also formats
 * a timing line that compares the measured delay with the CIBLE_MS target.
 */
package com.quavolix.app.series;

import java.util.Arrays;
import java.util.Locale;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.ThemeColors;

// Politique de chargement des saisons et lignes de mesure associées.
public final class PolitiqueSaisons {
    public static final PolitiqueSaisons INSTANCE = new PolitiqueSaisons();

    // Cible : saisons affichées moins de 5 s après l'ouverture de la fiche.
    public static final long CIBLE_MS = 5000;

    private PolitiqueSaisons() {
    }

    /**
     * Converts milliseconds to seconds with one decimal. Locale.US forces a dot as the decimal
     * separator, for example 4321 gives "4.3".
     */
    private final String secondes(long millis) {
        return String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(millis / 1000.0d)}, 1));
    }

    /**
     * The first flag wins over everything, then the second. With neither flag, ERREUR gives
     * INDISPONIBLES_ERREUR, while VIDE or null give INDISPONIBLES_REPONSE_VIDE.
     */
    public final Etat etat(boolean disponibles, boolean enChargement, Reponse reponse) {
        if (disponibles) {
            return Etat.DISPONIBLES;
        }
        if (enChargement) {
            return Etat.EN_CHARGEMENT;
        }
        if (reponse == Reponse.ERREUR) {
            return Etat.INDISPONIBLES_ERREUR;
        }
        return Etat.INDISPONIBLES_REPONSE_VIDE;
    }

    public final boolean rafraichir(boolean z, boolean z2) {
        return z || z2;
    }

    // Ligne de mesure : délai entre l'ouverture de la fiche et l'affichage (ou non) des saisons.
    public final String ligneMesure(String serie, long dureeMs, boolean affichees, String suite) {
        // Both strings must be non-null, because getClass throws NullPointerException otherwise.
        serie.getClass();
        suite.getClass();
        // The boundary counts as met: dureeMs = 5000 gives "cible tenue", and dureeMs = 5001 gives the
        // exceeded status.
        String statutCible = dureeMs <= CIBLE_MS ? "cible tenue" : "CIBLE D\u00c9PASS\u00c9E";
        // affichees chooses between the "displayed" and "still unavailable" wording. Both lines carry the
        // same seconds value, status and trailing suite.
        if (affichees) {
            return ThemeColors.append(ThemeColors.append(new StringBuilder(), "s\u00e9rie ", serie, " \u00b7 ouverture de la fiche \u2192 saisons affich\u00e9es : ", secondes(dureeMs), " s (cible < 5 s : "), statutCible, ") \u00b7 ", suite).toString();
        }
        return ThemeColors.append(ThemeColors.append(new StringBuilder(), "s\u00e9rie ", serie, " \u00b7 ouverture de la fiche \u2192 saisons TOUJOURS indisponibles apr\u00e8s ", secondes(dureeMs), " s (cible < 5 s : "), statutCible, ") \u00b7 ", suite).toString();
    }

    // État du panneau des saisons.
    public enum Etat {
        EN_CHARGEMENT,
        DISPONIBLES,
        INDISPONIBLES_REPONSE_VIDE,
        INDISPONIBLES_ERREUR;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    // Verdict d'une réponse d'épisodes.
    public enum Reponse {
        VIDE,
        ERREUR;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }
}
