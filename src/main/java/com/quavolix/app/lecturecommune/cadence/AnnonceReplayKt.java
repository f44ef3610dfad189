/*
 * Two pure rules used by AnnonceReplay; the RegleAnnonceCadence argument is only checked for null.
 */
package com.quavolix.app.lecturecommune.cadence;

/** Les règles de l'annonce de la cadence du replay. */
public final class AnnonceReplayKt {

    /** Fermée : le lecteur est dans l'un des deux états où il n'y a rien à annoncer. */
    public static final boolean fermee(RegleAnnonceCadence regle, boolean arrete, boolean finie) {
        regle.getClass();
        return arrete || finie;
    }

    /**
     * La stratégie de changement de cadence du lecteur : {@code Integer.MIN_VALUE} quand une
     * cadence est annoncée, 0 sinon.
     */
    public static final int strategieReplay(RegleAnnonceCadence strategieReplay, boolean annoncee) {
        strategieReplay.getClass();
        // AnnonceReplay.strategie compares this value with the engine's current strategy to avoid
        // setting it again.
        return annoncee ? Integer.MIN_VALUE : 0;
    }
}
