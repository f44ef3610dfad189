/*
 * Computes the next playback speed from the current speed, an offset within a frame period, and an
 * optional target. With a period of 41,708, milieu is 20,854. An offset of 25,000 is above 23,854,
 * so 1.0 becomes 1.001; an offset of 17,000 is below 17,854, so it becomes 0.999. A null offset
 * returns the target, or the current speed.
 */
package com.quavolix.app.synchroimageson;

public final class ReglageVitesse {
    public static final ReglageVitesse INSTANCE = new ReglageVitesse();
    public static final double RATTRAPAGE = 0.001d;
    public static final long MARGE_US = 3000L;

    private ReglageVitesse() {
    }

    public final double vitesse(double courante, Long ecartUs, long periodeUs, Double cible) {
        double vitesse;
        if (ecartUs == null) {
            return cible != null ? cible.doubleValue() : courante;
        }
        long ecart = ecartUs.longValue();
        long milieu = periodeUs / 2;
        long marge = MARGE_US;
        if (ecart > milieu + marge) {
            vitesse = 1.001d;
        } else if (ecart < milieu - marge) {
            vitesse = 0.999d;
        } else if (cible != null && cible.doubleValue() > courante && ecart > milieu) {
            return cible.doubleValue();
        } else {
            if (cible != null && cible.doubleValue() < courante && ecart < milieu) {
                return cible.doubleValue();
            }
            return courante;
        }
        // The change is multiplicative, so repeated calls compound.
        return courante * vitesse;
    }
}
