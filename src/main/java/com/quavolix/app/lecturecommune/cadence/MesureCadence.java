/*
 * Frame times are fed to image under the object lock, while getCadence reads the volatile result
 * without locking. The first call after construction or raz only records the start. Each later,
 * strictly increasing instant counts one more frame. An instant that is not later than the
 * previous one restarts the measure from that frame.
 */
package com.quavolix.app.lecturecommune.cadence;

import com.quavolix.app.lofavod.CadenceEcran;

import kotlin.jvm.internal.DefaultConstructorMarker;

/*
  Mesure de la cadence du flux video, a partir des temps de presentation
  des images. Une fois dureeUs ecoulee (2 secondes par defaut, cf. DUREE_US)
  et au moins 3 images vues, la cadence est calculee puis ramenee a une
  cadence connue, et n'evolue plus jusqu'a la remise a zero.
*/
public final class MesureCadence {
    public static final Companion Companion = new Companion(null);
    public static final long DUREE_US = 2000000;
    private final long dureeUs;
    /**
     * Volatile so getCadence sees the value without the lock; once set, it short-circuits image
     * until raz.
     */
    private volatile Float cadence;
    private int nombre;
    private long premier;

    private long dernier;

    public MesureCadence(long dureeUs) {
        this.dureeUs = dureeUs;
        this.premier = -1L;
        this.dernier = -1L;
    }

    public MesureCadence(long dureeUs, int masque, DefaultConstructorMarker marker) {
        // Bit 0 of masque selects the default duration DUREE_US instead of the argument.
        this((masque & 1) != 0 ? 2000000L : dureeUs);
    }

    public MesureCadence() {
        this(0L, 1, null);
    }

    public final Float getCadence() {
        return this.cadence;
    }

    public final synchronized Float image(long instantUs) {
        Number number = this.cadence;
        if (number != null) {
            return Float.valueOf(number.floatValue());
        }
        long premier = this.premier;
        if (premier >= 0 && instantUs > this.dernier) {
            this.dernier = instantUs;
            int intervalles = this.nombre;
            // intervalles is the frame count before this frame, which is the number of gaps
            // between the first frame and the current one.
            int images = ++this.nombre;
            if (instantUs - premier >= this.dureeUs && images >= 3) {
                // Example: 61 frames spanning 2,000,000 µs give 60 × 1e6 / 2e6 = 30 i/s. That
                // value is replaced by CadenceEcran.cadenceConnue's result when that result is
                // non-null.
                float f = intervalles * 1000000.0f / (instantUs - premier);
                Float cadenceConnue = CadenceEcran.INSTANCE.cadenceConnue(f);
                if (cadenceConnue != null) {
                    f = cadenceConnue.floatValue();
                }
                this.cadence = Float.valueOf(f);
                return Float.valueOf(f);
            }
            return null;
        }
        // Reached on the first frame and whenever an instant is not later than the previous one;
        // both cases start counting again from this frame.
        this.premier = instantUs;
        this.dernier = instantUs;
        this.nombre = 1;
        return null;
    }

    public final synchronized void raz() {
        this.premier = -1L;
        this.dernier = -1L;
        this.nombre = 0;
        this.cadence = null;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
