/*
 * Holds the shared timing constants and stateless decision functions for animations.
 */
package com.quavolix.app.dessin;

import java.util.List;

import unnamed.CollectionUtils;

/**
 * Décisions d'animation qui concernent toute l'application.
 */
public final class RegleAnimations {
    private RegleAnimations() {}

    public static final RegleAnimations INSTANCE = new RegleAnimations();

    public static final long PAS_MIN_MS = 33L;
    public static final long PAS_ALLEGE_MS = 66L;
    public static final long MARGE_MS = 6L;
    public static final long LIBERATION_MAX_MS = 3_000L;
    public static final long REPOS_MS = 30_000L;

    public static long pas(long pasDemande, boolean decodeurAllege) {
        // The step is never below 33 ms, or 66 ms when decodeurAllege is true; e.g. a request of
        // 40 gives 40, or 66 when lightened.
        return Math.max(pasDemande, decodeurAllege ? PAS_ALLEGE_MS : PAS_MIN_MS);
    }

    public static Long pasCommun(List<Long> pas) {
        // Takes the first entry, or null for an empty list. The other entries are not compared.
        return CollectionUtils.firstOrNull(pas);
    }

    public static boolean peutAnimer(
            boolean decorPermis,
            boolean ecranVisible,
            Long pasMs,
            long reposMs) {
        // Animation is refused when decor is not allowed, when the screen is visible, or when a
        // known step is under 3000 ms. Otherwise it depends on rest time being under 30000 ms;
        // e.g. a null step with reposMs 10000 allows it.
        if (!decorPermis || ecranVisible) return false;
        if (pasMs != null && pasMs < LIBERATION_MAX_MS) return false;
        return reposMs < REPOS_MS;
    }

    /** La boucle d'attente ignore le décor, mais obéit toujours à l'écran visible. */
    public static boolean peutAnimerAttente(boolean ecranVisible) {
        return ecranVisible;
    }
}
