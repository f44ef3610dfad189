/*
 * Detects repeated micro-cuts during playback. Each reported cut is timestamped in a sliding
 * one-minute window, and the third cut inside that window, while the rule is active and another
 * decoder exists, triggers the offer. The offer fires once, then stays off until raz clears both
 * the timestamps and the flag.
 */
package com.quavolix.app.decodeur;

import java.util.ArrayList;

/**
 * La logique pure du signal de fluidité : trois micro-coupures en une
 * minute alors qu'au moins un autre décodeur est disponible → on propose
 * une fois.
 */
public final class RegleFluidite {

    /** Combien de micro-coupures en une minute déclenchent la proposition. */
    public static final int PAQUETS = 3;

    /** La fenêtre glissante. */
    public static final long FENETRE_MS = 60_000L;

    public static final Companion Companion = new Companion();

    private final ArrayList<Long> instants = new ArrayList<>();
    private boolean proposee;

    /**
     * @return true si ce paquet doit déclencher la proposition (la
     *         première fois seulement, jusqu'au prochain appel à {@link #raz}).
     */
    public boolean noter(boolean regleActive, int autresDecodeurs, long maintenantMs) {
        // Rejected calls are not recorded, so cuts noted while the rule is off or no other decoder
        // exists never count toward the window.
        if (!regleActive || proposee || autresDecodeurs <= 0) return false;
        instants.add(maintenantMs);
        // Timestamps more than 60 000 ms old are dropped, while exactly 60 000 ms stays: cuts at
        // 0, 30 000 and 60 000 give three, so true; at 0, 30 000 and 60 001 only two remain.
        instants.removeIf(i -> maintenantMs - i > FENETRE_MS);
        if (instants.size() >= PAQUETS) {
            proposee = true;
            return true;
        }
        return false;
    }

    public void raz() {
        instants.clear();
        proposee = false;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
