/*
 * Keeps statistics for background jobs. commencer opens a record with the start time and a copy of
 * the per-level time totals, and lot counts batches both in that record and in a running total.
 * terminer closes the record and builds a one-line summary from the elapsed time, the time gained
 * at each level, the batch count and the outcome. Seance snapshots the same totals for a longer
 * session and counts live-playback interruptions, while Companion formats durations and lines.
 * Per-level arrays are indexed by Niveau ordinal.
 */
package com.quavolix.app.arriereplan;

import com.quavolix.app.i18n.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.CollectionUtils;
import unnamed.ErreurImpossible;
import unnamed.ThemeColors;

/** Les relevés des travaux de fond : durée, lots et temps passé à chaque niveau. */
public final class RelevesTravaux {
    /**
     * Une séance : le temps passé à chaque niveau et les lots faits au début, et les
     * interruptions du direct comptées depuis.
     */
    public static final class Seance {
        /**
         * Per-level totals at the session start, indexed by Niveau ordinal and kept as passed in.
         */
        private final long[] tempsDebut;

        private final Map<Travail, Integer> lotsDebut;
        private int sansFond;
        private int avecFond;

        public Seance(long[] tempsDebut, Map<Travail, Integer> lotsDebut) {
            this.tempsDebut = tempsDebut;
            this.lotsDebut = lotsDebut;
        }

        public final int getAvecFond() {
            return avecFond;
        }

        public final int getSansFond() {
            return sansFond;
        }

        public final void interruption(boolean brutale) {
            // A brutale interruption counts in avecFond, reported as happening during background
            // work; any other counts in sansFond.
            if (brutale) {
                avecFond++;
            } else {
                sansFond++;
            }
        }

        /** Le résumé de la séance : temps par niveau, travaux qui ont avancé, interruptions. */
        public final String texte(long[] tempsActuel, Map<Travail, Integer> lotsActuels) {
            return (String) Tr.INSTANCE.enFrancais(() -> {
                List<Travail> fait = new ArrayList<>();
                for (Travail travail : Travail.values()) {
                    Integer lots = lotsActuels.get(travail);
                    Integer debut = lotsDebut.get(travail);
                    // A job counts as progressed when its batch total grew since the session
                    // start, and a job missing from either map counts as 0.
                    if ((lots != null ? lots : 0) > (debut != null ? debut : 0)) {
                        fait.add(travail);
                    }
                }
                return Companion.niveaux(Companion.ecart(tempsDebut, tempsActuel))
                    + " · " + Tr.INSTANCE.f("travaux : %1$s",
                    fait.isEmpty() ? Tr.INSTANCE.t("aucun")
                        : CollectionUtils.joinToString(fait, ", ", null, null,
                            RelevesTravaux::nomTraduit, 30))
                    + " · " + Tr.INSTANCE.f("interruptions du direct : %1$d pendant un travail de fond, %2$d sans", avecFond, sansFond);
            });
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * Insertion order is kept, so enCoursDepuis lists jobs in the order they started.
     */
    private final java.util.LinkedHashMap<Travail, EnCours> enCours = new java.util.LinkedHashMap<>();
    /**
     * Batches per job across all runs; terminer never resets these counts.
     */
    private final java.util.HashMap<Travail, Integer> lotsFaits = new java.util.HashMap<>();

    public final void commencer(Travail travail, long maintenantMs, long[] tempsParNiveau) {
        // A second commencer for a running job is ignored, so its first start time and snapshot
        // stay in place.
        if (!enCours.containsKey(travail)) {
            // The totals are copied so later changes to the caller's array don't shift this job's
            // baseline.
            enCours.put(travail, new EnCours(maintenantMs, java.util.Arrays.copyOf(tempsParNiveau, tempsParNiveau.length)));
        }
    }

    /** Les travaux en cours, et depuis combien de temps. */
    public final Map<Travail, Long> enCoursDepuis(long maintenantMs) {
        Map<Travail, Long> ages = new java.util.LinkedHashMap<>();
        for (Map.Entry<Travail, EnCours> entree : enCours.entrySet()) {
            long age = maintenantMs - entree.getValue().getDebutMs();
            // Clamped to 0 when the given time is earlier than the start.
            ages.put(entree.getKey(), Math.max(0L, age));
        }
        return ages;
    }

    public final boolean enCours(Travail travail) {
        return enCours.containsKey(travail);
    }

    public final void lot(Travail travail) {
        EnCours e = enCours.get(travail);
        if (e != null) {
            e.setLots(e.getLots() + 1);
        }
        // A batch for a job that has no open record still counts here, just not in a record.
        lotsFaits.put(travail, lotsFaits.getOrDefault(travail, 0) + 1);
    }

    public final Map<Travail, Integer> lotsFaits() {
        // Callers receive a copy, so they can't alter the running totals.
        return new java.util.HashMap<>(lotsFaits);
    }

    /** À la fin du travail. Rend la ligne du relevé, ou null si ce travail n'avait pas été commencé. */
    public final String terminer(
        Travail travail,
        long maintenantMs,
        long[] tempsParNiveau,
        Issue issue
    ) {
        // The record is removed first, so a second terminer for the same run returns null.
        EnCours e = enCours.remove(travail);
        if (e == null) {
            return null;
        }
        long duree = maintenantMs - e.getDebutMs();
        long[] passe = Companion.ecart(e.getTempsDebut(), tempsParNiveau);
        return Companion.ligne(travail, duree, passe, e.getLots(), issue);
    }

    public static final class EnCours {
        private final long debutMs;
        private final long[] tempsDebut;
        private int lots;

        public EnCours(long debutMs, long[] tempsDebut) {
            this.debutMs = debutMs;
            this.tempsDebut = tempsDebut;
        }

        public final long getDebutMs() {
            return debutMs;
        }

        public final long[] getTempsDebut() {
            return tempsDebut;
        }

        public final int getLots() {
            return lots;
        }

        public final void setLots(int i) {
            lots = i;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public static String duree(long ms) {
            // Negative input gives 0 s. Example: 125000 ms gives s=125 and "2 min 05 s"; 3725000
            // ms gives "1 h 02 min", dropping the seconds.
            long s = Math.max(0L, ms / 1000);
            if (s < 60) {
                return ThemeColors.concat(s, " s");
            }
            if (s < 3600) {
                return String.format(Locale.ROOT, "%d min %02d s", s / 60, s % 60);
            }
            return String.format(Locale.ROOT, "%d h %02d min", s / 3600, (s % 3600) / 60);
        }

        /** Le temps gagné à chaque niveau depuis le début, jamais négatif. */
        public final long[] ecart(long[] debut, long[] actuel) {
            long[] passe = new long[actuel.length];
            for (int i = 0; i < passe.length; i++) {
                // The result length follows actuel: levels missing from debut count from 0, and a
                // total below its snapshot gives 0.
                passe[i] = Math.max(0L, actuel[i] - (i >= 0 && i < debut.length ? debut[i] : 0L));
            }
            return passe;
        }

        public final String ligne(Travail travail, long dureeMs, long[] passe, int lots, Issue issue) {
            return (String) Tr.INSTANCE.enFrancais(() -> Tr.INSTANCE.f("%1$s · durée %2$s · %3$s · %4$d lots · %5$s", Tr.INSTANCE.t(travail.getNom()), duree(dureeMs), niveaux(passe), lots, texteIssue(issue)));
        }

        public final String niveaux(long[] passe) {
            // Needs arrays of at least four entries read by Niveau ordinal, printed in the order
            // full, normal, gentle, stopped.
            return (String) Tr.INSTANCE.enFrancais(() -> Tr.INSTANCE.f("plein %1$s · normal %2$s · doux %3$s · arrêt %4$s", new Object[]{duree(passe[Niveau.PLEIN.ordinal()]), duree(passe[Niveau.NORMAL.ordinal()]), duree(passe[Niveau.DOUX.ordinal()]), duree(passe[Niveau.ARRET.ordinal()])}));
        }

        public final String texteIssue(Issue issue) {
            // Matched by ordinal, so the labels follow the declaration order FINI, INTERROMPU,
            // ECHEC.
            int ordinal = issue.ordinal();
            if (ordinal == 0) {
                return Tr.INSTANCE.t("fini");
            }
            if (ordinal == 1) {
                return Tr.INSTANCE.t("interrompu");
            }
            if (ordinal == 2) {
                return Tr.INSTANCE.t("en échec");
            }
            ErreurImpossible.throwNoBranch();
            return null;
        }
    }

    /**
     * Label function used when joining the progressed jobs in Seance.texte.
     */
    private static CharSequence nomTraduit(Travail travail) {
        return Tr.INSTANCE.t(travail.getNom());
    }
}
