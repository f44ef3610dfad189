/*
 * Lowers playback speed slightly when the retained reserve shrinks, so the buffer can refill
 * without stopping. Speed-ups are allowed only when the player is ready, not paused and not
 * loading extra margin. The speed chosen is then smoothed through PolitiqueCache.
 */
package com.quavolix.app.lofareplay;

import com.quavolix.app.moteur.PolitiqueCache;

public final class RalentiLofa {

    public static final RalentiLofa INSTANCE = new RalentiLofa();

    public static final int DEPART_MS = 15000;

    public static final long REPRISE_NORMALE_MS = 12000L;

    public static final long SOUS_DOUX_MS = 8000L;

    public static final long SOUS_PRUDENT_MS = 4000L;

    private RalentiLofa() {
    }

    public final boolean possible(boolean pret, boolean enPause, boolean chargementDeMarge) {
        return pret && !enPause && !chargementDeMarge;
    }

    public final long reserveRetenue(long brutMs, long finTenuMs) {
        // A negative held end counts as zero, so it can only add to the raw reserve.
        return brutMs + (finTenuMs < 0L ? 0L : finTenuMs);
    }

    // Ralentit légèrement la lecture quand la réserve retenue baisse
    public final float vitesseSouhaitee(long reserveRetenueMs, float courant, boolean enabled) {
        if (!enabled) {
            return 1.0f;
        }
        if (reserveRetenueMs >= REPRISE_NORMALE_MS) {
            return 1.0f;
        }
        if (reserveRetenueMs < SOUS_PRUDENT_MS) {
            return 0.95f;
        }
        // The band from 8000 to 12000 ms keeps the current state. At 10000 ms a player already at
        // 0.97 stays at 0.97, and one at 1.0 stays at 1.0. Full speed returns only at 12000 ms.
        if (reserveRetenueMs < SOUS_DOUX_MS || courant < 1.0f) {
            return 0.97f;
        }
        return 1.0f;
    }

    public final float lisser(float courant, float souhaite) {
        return PolitiqueCache.INSTANCE.lisser(courant, souhaite);
    }
}
