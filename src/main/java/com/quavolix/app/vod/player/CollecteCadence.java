/*
 * Gathers frame timestamps while armed and, each time the count reaches one of CadenceEcran's
 * PALIERS_TUNNEL levels, asks CadenceEcran for a rate. When a rate is found, or the last level is
 * reached without one, the samples are cleared, the collector disarms and a Resultat is returned.
 * armer, arreter and vider drive this state. The list itself is the lock; armee is volatile for a
 * quick check outside it.
 */
package com.quavolix.app.vod.player;

import com.quavolix.app.lofavod.CadenceEcran;

import java.util.ArrayList;

import unnamed.CollectionUtils;

/** Recueille les instants d'images jusqu'à un palier qui permet de mesurer la cadence. */
public final class CollecteCadence {

    public static final class Resultat {

        public final Float getCadence() { return cadence; }

        private final Float cadence;

        public Resultat(Float cadence) {
            this.cadence = cadence;
        }
    }

    private volatile boolean armee;

    /**
     * Capacity is the last level, the most samples a run keeps.
     */
    private final ArrayList<Long> instants = new ArrayList<Long>(((Number)CollectionUtils.last(CadenceEcran.INSTANCE.getPALIERS_TUNNEL())).intValue());

    public final ArrayList<Long> getInstants$app() { return instants; }

    public final boolean getEnCours() { return armee; }

    public final Resultat ajouter(long requise) {
        if (!armee) return null;

        synchronized (instants) {
            // Checked again under the lock, because arreter may have disarmed between the first
            // check and the lock.
            if (!armee) return null;
            instants.add(requise);

            int first = instants.size();

            CadenceEcran cadenceEcranVar = CadenceEcran.INSTANCE;

            if (!cadenceEcranVar.getPALIERS_TUNNEL().contains(first)) return null;

            Float cadence = cadenceEcranVar.cadenceDesEchantillons(instants);

            // Sans mesure, on attend le dernier palier avant de conclure.
            if (cadence == null) {
                // With no rate yet and the count below the last level, collection goes on. At the
                // last level, a Resultat with a null rate ends the run.
                int palierfin = ((Number)CollectionUtils.last(cadenceEcranVar.getPALIERS_TUNNEL())).intValue();

                if (first < palierfin) return null;
            }

            instants.clear();
            armee = false;

            return new Resultat(cadence);
        }
    }

    public final void armer() {
        // Arming while already armed keeps the samples collected so far.
        if (armee) return;

        synchronized (instants) {
            instants.clear();
            armee = true;
        }
    }

    public final void arreter() {
        synchronized (instants) {
            instants.clear();
            armee = false;
        }
    }

    public final void vider() {
        // vider clears the samples but stays armed, so collection starts over from zero.
        if (!armee) return;
        synchronized (instants) { instants.clear(); }
    }
}
