/*
 * Decides, from the buffered lead in milliseconds, whether to pause or resume the source, whether
 * playback may start, what percentage to show and when to slow the source. It keeps no state, so
 * callers pass the pause and finished flags on every call.
 */
package com.quavolix.app.cast.relais;

import unnamed.MathUtils;

/**
 * Règles d'avance du relais : quand mettre la source en pause ou la reprendre, quand
 * démarrer, quel pourcentage afficher, quand ralentir la source.
 *
 * On met en pause sous [PAUSE_SOUS_MS] mais on ne reprend qu'à partir de [DEPART_MS] ;
 * entre les deux on ne change rien.
 */
public final class RegleAvanceRelais {

    /** Geste décidé face à une avance donnée. */
    public enum Action { RIEN, PAUSE, REPRISE }

    /** Sous cette avance, on met la source en pause. */
    public static final long PAUSE_SOUS_MS = 15_000L;

    /** Avance voulue pour démarrer ou reprendre : 30 s. */
    public static final long DEPART_MS = 30_000L;

    /** Au-delà de cette avance, on ralentit la source. */
    public static final long MAX_MS = 10 * 60_000L;

    /** Que faire face à la lenteur, compte tenu de l'état courant ? */
    public static Action lenteur(long msBuffer, boolean enPause, boolean fini) {
        // A paused source resumes once the lead reaches 30 s or the stream is finished; paused at
        // 20,000 ms gives RIEN, at 30,000 ms REPRISE.
        if (enPause && (fini || msBuffer >= DEPART_MS)) return Action.REPRISE;
        // A finished stream is never paused.
        if (!enPause && !fini && msBuffer < PAUSE_SOUS_MS) return Action.PAUSE;
        return Action.RIEN;
    }

    /** Le tampon a-t-il assez d'avance pour démarrer (ou le flux est-il complet) ? */
    public static boolean peutDemarrer(long msBuffer, boolean fini) {
        return fini || msBuffer >= DEPART_MS;
    }

    /** Part de l'avance voulue pour démarrer, en pourcentage borné à 0–100. */
    public static int pourcent(long msBuffer) {
        long m = msBuffer < 0 ? 0 : msBuffer;
        // For example, 12,000 ms gives 40, and 45,000 ms gives 150 before bounding.
        int p = (int) (m * 100L / DEPART_MS);
        return MathUtils.clamp(p, 0, 100);
    }

    /** Faut-il ralentir la source ? */
    public static boolean ralentir(long msBuffer) {
        return msBuffer >= MAX_MS;
    }

    public static final RegleAvanceRelais INSTANCE = new RegleAvanceRelais();

    private RegleAvanceRelais() {
    }
}
