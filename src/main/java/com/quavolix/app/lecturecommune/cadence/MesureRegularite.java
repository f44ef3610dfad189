/*
 * image is fed once per frame, and the getters read running totals; all of them take the object
 * lock, so readers see a consistent state. Long.MIN_VALUE in ecartPrecedentUs means there is no
 * previous frame. nouvelleChaine resets only that marker, so the totals are kept and only the
 * variation across the call goes uncounted.
 */
package com.quavolix.app.lecturecommune.cadence;

import kotlin.jvm.internal.DefaultConstructorMarker;

/*
  Mesure la regularite des images : pour chaque image, on compare l'ecart
  entre l'horloge et le temps de presentation a celui de l'image precedente,
  et on garde la moyenne et la plus grande de ces variations.
  Une variation de plus de SAUT_US est tenue pour un saut et ignoree.
*/
public final class MesureRegularite {
    public static final Companion Companion = new Companion(null);
    public static final long SAUT_US = 500000;
    private long ecartPrecedentUs = Long.MIN_VALUE;
    private long nombre;
    private long plusGrande;
    private long somme;

    // ptsUs en microsecondes, horlogeNs en nanosecondes.
    public final synchronized void image(long ptsUs, long horlogeNs) {
        // Clock in µs minus pts: a constant offset means perfectly regular frames, so only its
        // change from frame to frame is measured.
        long ecartUs = (horlogeNs / 1000) - ptsUs;
        long precedentUs = this.ecartPrecedentUs;
        this.ecartPrecedentUs = ecartUs;
        if (precedentUs == Long.MIN_VALUE) {
            return;
        }
        long variation = Math.abs(ecartUs - precedentUs);
        // Example: offsets of 10,000 and then 12,500 µs give a variation of 2,500 µs. A variation
        // of 600,000 µs is dropped, yet its offset has already become the new reference.
        if (variation > 500000) {
            return;
        }
        this.somme += variation;
        this.nombre++;
        if (variation > this.plusGrande) {
            this.plusGrande = variation;
        }
    }

    public final synchronized long images() {
        return this.nombre;
    }

    public final synchronized Double moyenneMs() {
        long nombre = this.nombre;
        if (nombre == 0) {
            return null;
        }
        // Integer division comes first: a sum of 5,000 µs over 3 variations gives 1666 µs,
        // reported as 1.666 ms.
        return Double.valueOf((this.somme / nombre) / 1000.0d);
    }

    public final synchronized void nouvelleChaine() {
        this.ecartPrecedentUs = Long.MIN_VALUE;
    }

    /**
     * Zero when nothing has been counted yet, unlike moyenneMs, which then returns null.
     */
    public final synchronized double plusGrandeMs() {
        return this.plusGrande / 1000.0d;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
