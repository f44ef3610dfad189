/*
 * Computes successive pause lengths through PacageTs.pauseCompenseeMs and keeps state between
 * calls. pause takes its time argument as the current clock. It samples disqueSec at most once
 * every RELEVE_MS and raises prudence to 1.2 while the last sample fell. It also passes the time
 * elapsed since the previous pause's planned end, or since the time given to fin, as hors.
 */
package com.quavolix.app.lofareplay;

public final class SuiviPacage {
    @Deprecated
    public static final long RELEVE_MS = 5_000;

    public static final class Companion {
        private Companion() {}
    }

    private static final Companion Companion = new Companion();

    private Double avanceRefS;
    private long avanceRefMs;
    private long finPauseMs;
    private boolean disqueDescend;

    public final void fin(final long maintenantMs) {
        this.finPauseMs = maintenantMs;
    }

    public final long pause(final long delaiChargementMs, final int pctMax, final Double tauxDepensMbps, final Double disqueSec) {

        final Double refPrecedente = avanceRefS;
        if (disqueSec != null &&
                (refPrecedente == null || 
                 (delaiChargementMs - avanceRefMs) >= RELEVE_MS)) {
            // For example, a reference of 30.0 taken at 0 and a value of 25.0 at 6 000 mark a
            // fall. A value read at 3 000 would not be sampled at all.
            disqueDescend = (refPrecedente != null && disqueSec < refPrecedente);
            avanceRefS = disqueSec;
            avanceRefMs = delaiChargementMs;
        }

        final double prudence = disqueDescend ? 1.2 : 1.0;

        final long attenteMs = this.finPauseMs;
        final long hors;

        // Before the first pause or fin call, finPauseMs is 0, so hors is 0.
        if (attenteMs != 0L) {
            hors = delaiChargementMs - attenteMs;
        } else {
            hors = 0L;
        }

        final long calcule = PacageTs.INSTANCE.pauseCompenseeMs(
                pctMax,
                tauxDepensMbps,
                hors,
                prudence
        );

        this.finPauseMs = delaiChargementMs + calcule;
        return calcule;
    }
}
