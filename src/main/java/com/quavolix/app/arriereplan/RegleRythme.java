/*
 * Stateless pacing rules for background work. cible picks a Niveau from the playback kind and the
 * remaining reserve. permis and etape then decide whether a job may run or should pause, and tour,
 * pauseMs and attenteDebitMs give the batch limit, the pause and the wait needed to hold the
 * level's rate.
 */
package com.quavolix.app.arriereplan;

import unnamed.ErreurImpossible;

/** Les règles de rythme du travail de fond selon le niveau. */
public final class RegleRythme {
    public static final RegleRythme INSTANCE = new RegleRythme();

    private RegleRythme() {
    }

    /** Ce qu'il faut faire avant le prochain lot. */
    public enum Etape { ATTENDRE, PAUSE, PARTIR }

    /**
     * Attendre si le niveau ne permet pas ce travail, marquer une pause en phase creuse
     * quand le niveau en prévoit une, sinon partir.
     */
    public static final Etape etape(Niveau niveau, Travail travail, boolean phaseCreuse) {
        if (!permis(niveau, travail)) return Etape.ATTENDRE;
        // Only NORMAL and DOUX have a nonzero pause, so PAUSE can only come at those levels during
        // a lull.
        return phaseCreuse && pauseMs(niveau) > 0 ? Etape.PAUSE : Etape.PARTIR;
    }

    /** Le niveau visé d'après la lecture et la réserve restante ; réserve inconnue = DOUX. */
    public static final Niveau cible(Lecture lecture, Long reserveMs) {
        if (lecture == Lecture.AUCUNE) return Niveau.PLEIN;
        // Example: DIRECT with an 8000 ms reserve is under 12000 but at least 6000, so the result
        // is DOUX.
        if (reserveMs == null) return Niveau.DOUX;
        if (reserveMs >= ReglagesArrierePlan.RESERVE_NORMAL_MS) return Niveau.NORMAL;
        if (reserveMs >= ReglagesArrierePlan.RESERVE_DOUX_MS) return Niveau.DOUX;
        return Niveau.ARRET;
    }

    /** Un travail réservé au rythme plein ne tourne qu'en PLEIN ; les autres tournent hors ARRET. */
    public static final boolean permis(Niveau niveau, Travail travail) {
        return travail.getPleinSeulement() ? niveau == Niveau.PLEIN : niveau != Niveau.ARRET;
    }

    /** Priorité basse à tout niveau sauf PLEIN. */
    public static final boolean prioriteBasse(Niveau niveau) {
        return niveau != Niveau.PLEIN;
    }

    /** Le tour à ce niveau : durée maximale d'un lot et débit. */
    public static final Tour tour(Niveau niveau) {
        switch (niveau) {
            // PLEIN has no batch limit and a zero rate, and attenteDebitMs treats a zero rate as
            // no throttling.
            case PLEIN:  return new Tour(niveau, Long.MAX_VALUE, 0L);
            case NORMAL: return new Tour(niveau, ReglagesArrierePlan.LOT_NORMAL_MS, ReglagesArrierePlan.DEBIT_NORMAL);
            case DOUX:   return new Tour(niveau, ReglagesArrierePlan.LOT_DOUX_MS, ReglagesArrierePlan.DEBIT_DOUX);
            // ARRET has a zero batch length, so lotFini is true at once.
            case ARRET:  return new Tour(niveau, 0L, 0L);
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }

    /** La pause entre deux lots à ce niveau. */
    public static final long pauseMs(Niveau niveau) {
        switch (niveau) {
            case NORMAL: return ReglagesArrierePlan.PAUSE_NORMAL_MS;
            case DOUX:   return ReglagesArrierePlan.PAUSE_DOUX_MS;
            case PLEIN:
            case ARRET:  return 0L;
            default:
                ErreurImpossible.throwNoBranch();
                return 0L;
        }
    }

    public static final boolean lotFini(Tour tour, long ecouleMs) {
        return ecouleMs >= tour.getLotMaxMs();
    }

    /** L'attente nécessaire pour ne pas dépasser le débit cible sur ce qui s'est déjà écoulé. */
    public static final long attenteDebitMs(long octetsEcrits, long ecouleMs, long debitCible) {
        if (debitCible <= 0 || octetsEcrits <= 0) return 0L;
        // Example: 2 MiB written at 4 MiB/s needs 500 ms; after 300 ms the wait is 200 ms, and
        // once 500 ms have passed it is 0, never negative.
        return Math.max(0L, octetsEcrits * 1000L / debitCible - ecouleMs);
    }
}
