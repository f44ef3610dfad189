/*
 * Watches cumulative dropped and shown frame counters during live playback and raises a one-time
 * signal when drops pass the threshold over about ten seconds of continuous observation. Each
 * relevé is appended to a deque, entries beyond the window are trimmed, and the oldest remaining
 * one is the baseline for the differences. A gap in observation, or counters moving backwards,
 * empties the history; raz empties it and rearms the signal.
 */
package com.quavolix.app.decodeur;

import kotlin.collections.ArrayDeque;

/**
 * La logique pure du signal de saccades en direct : si, sur une fenêtre
 * d'observation continue, plus de {@link #SEUIL_POURCENT} % des images sont
 * perdues, on le signale une fois.
 *
 * On ne mesure que sur {@link #FENETRE_MS} d'OBSERVATION continue : rien
 * d'antérieur à une interruption n'est compté, et la mesure doit couvrir la
 * fenêtre à {@link #TOLERANCE_MS} près.
 */
public final class RegleSaccadesDirect {

    public static final long FENETRE_MS = 10_000L;

    /** Marge admise sur la durée de la fenêtre mesurée. */
    public static final long TOLERANCE_MS = 500L;

    /** Plus de 10 % des images perdues sur la fenêtre → signalement. */
    public static final long SEUIL_POURCENT = 10L;

    public static final Companion Companion = new Companion();

    /**
     * Raw cumulative counters at one instant; only the difference between two relevés is
     * meaningful.
     */
    public static final class Releve {
        private final long instantMs;
        private final long perdues;
        private final long montrees;

        public Releve(long instantMs, long perdues, long montrees) {
            this.instantMs = instantMs;
            this.perdues = perdues;
            this.montrees = montrees;
        }

        public long getInstantMs() {
            return instantMs;
        }

        public long getMontrees() {
            return montrees;
        }

        public long getPerdues() {
            return perdues;
        }
    }

    private final ArrayDeque<Releve> releves = new ArrayDeque<>();
    private boolean signalee;

    public RegleSaccadesDirect() {
    }

    /** Un relevé des compteurs cumulés d'images perdues et montrées. */
    public boolean noter(boolean observee, long instantMs, long perdues, long montrees) {
        // Once the signal is raised, nothing is recorded until raz.
        if (signalee) return false;
        if (!observee) {
            // ce qui s'est passé avant n'existe plus pour le comptage
            releves.clear();
            return false;
        }
        // Reads the newest relevé, the last one of the deque.
        var dernier = releves.isEmpty()
                ? null
                : releves.last();
        // des compteurs cumulés qui reculent signalent une remise à zéro
        if (dernier != null && (perdues < dernier.getPerdues() || montrees < dernier.getMontrees())) {
            releves.clear();
        }
        releves.addLast(new Releve(instantMs, perdues, montrees));
        // At least one relevé always stays, so the current one survives a long gap; an entry
        // exactly 10 000 ms old is kept.
        while (releves.size() > 1 && instantMs - releves.first().getInstantMs() > FENETRE_MS) {
            releves.removeFirst();
        }
        var premier = releves.first();
        // The measured span must reach 9 500 ms: a first relevé at 0 and a current one at 9 400
        // return false and keep waiting.
        if (instantMs - premier.getInstantMs() < FENETRE_MS - TOLERANCE_MS) return false;
        long differentielPerdues = perdues - premier.getPerdues();
        long differentielMontrees = montrees - premier.getMontrees();
        long rendus = differentielMontrees + differentielPerdues;
        // Integer comparison instead of division: 120 lost and 1 000 shown give 12 000 > 1 120 ×
        // 10 = 11 200, so signal; 100 lost and 1 000 shown give 10 000, not above 11 000. Zero
        // frames rendered never signals.
        if (rendus > 0 && differentielPerdues * 100 > rendus * SEUIL_POURCENT) {
            signalee = true;
            return true;
        }
        return false;
    }

    public void raz() {
        releves.clear();
        signalee = false;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
