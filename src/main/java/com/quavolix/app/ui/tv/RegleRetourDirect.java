/*
 * Computes how long to wait before playback restarts when returning to live, counting down a fixed
 * three-second pause from the time already elapsed.
 */
package com.quavolix.app.ui.tv;

import unnamed.MathUtils;

/**
 * Attente avant de relancer la lecture au retour en direct.
 */
public final class RegleRetourDirect {

    public static final long PAUSE_MS = 3_000L;
    public static final RegleRetourDirect INSTANCE = new RegleRetourDirect();

    private RegleRetourDirect() {}

    /**
     * @param ecouleMs temps déjà écoulé, ou null pour attendre toute la pause ; le reste est
     * borné entre 0 et PAUSE_MS.
     */
    public static long attenteAvantReplay(Long ecouleMs) {
        if (ecouleMs == null) return PAUSE_MS;
        // For example, 1 200 ms elapsed leaves 1 800. 5 000 elapsed gives -2 000, clamped to 0,
        // and a negative elapsed time is clamped to 3 000.
        long reste = PAUSE_MS - ecouleMs;
        return MathUtils.clamp(reste, 0L, PAUSE_MS);
    }
}
