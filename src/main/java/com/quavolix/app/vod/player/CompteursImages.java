/*
 * Atomic counters that can be updated from any thread. They count frames shown late per playback
 * and per film, frames dropped and lost per film, and a three-bucket spread of late frames per
 * playback. nouvelleLecture resets the playback counters and nouveauFilm the film ones. film
 * builds a CompteursRendu from the stored totals plus counts the caller has not yet added. The
 * Companion helpers turn raw differences into counts that are never negative.
 */
package com.quavolix.app.vod.player;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.ArrayUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;

/** Compteurs d'images affichées en retard, jetées et perdues, par lecture et par film. */
public final class CompteursImages {

    public static final Companion Companion = new Companion(null);

    private final AtomicLong afficheesLecture = new AtomicLong();
    private final AtomicLong afficheesFilm = new AtomicLong();
    private final AtomicLong jeteesFilm = new AtomicLong();
    private final AtomicLong perduesFilm = new AtomicLong();
    private final AtomicLong retard100 = new AtomicLong();
    private final AtomicLong retard250 = new AtomicLong();
    private final AtomicLong retard500 = new AtomicLong();

    public final void afficheeEnRetard(long retardMicrosecondes) {
        afficheesLecture.incrementAndGet();
        afficheesFilm.incrementAndGet();

        // The sign of the argument is flipped. A value of -150000 becomes 150000 µs and lands in
        // retard250; up to 99999 goes to retard100 and from 250000 up to retard500. A positive
        // argument becomes negative and is counted in retard100.
        long retard = -retardMicrosecondes;

        if (retard < 100000) retard100.incrementAndGet();
        else {
            if (retard < 250000) retard250.incrementAndGet();
            else retard500.incrementAndGet();
        }
    }

    public final long afficheesEnRetardLecture() { return afficheesLecture.get(); }

    public final void ajouterAuFilm(long jetees, long perdues) {
        // Negative inputs are treated as 0, so these totals never go down.
        jeteesFilm.addAndGet(jetees < 0L ? 0L : jetees);
        perduesFilm.addAndGet(perdues < 0L ? 0L : perdues);
    }

    public final RegleLoopingAlternatif.CompteursRendu film(long jetees, long perdues) {
        // The extra values are added to a snapshot and are not stored. The three get calls are
        // separate, so a concurrent update may fall between them.
        return new RegleLoopingAlternatif.CompteursRendu(jeteesFilm.get() + (jetees < 0L ? 0L : jetees), perduesFilm.get() + (perdues < 0L ? 0L : perdues), afficheesFilm.get());
    }

    public final void nouveauFilm() {
        // The lateness buckets are kept; only nouvelleLecture clears them.
        afficheesLecture.set(0L);
        afficheesFilm.set(0L);
        jeteesFilm.set(0L);
        perduesFilm.set(0L);
    }

    public final void nouvelleLecture() {
        afficheesLecture.set(0L);
        retard100.set(0L);
        retard250.set(0L);
        retard500.set(0L);
    }

    public final List<Long> retardsLecture() {
        return ArrayUtils.listOf(new Long[] { retard100.get(), retard250.get(), retard500.get() });
    }

    public static final class Companion {

        /**
         * The required count minus the deduced count, never below 0: 30 and 25 give 5, and 20 and
         * 25 give 0.
         */
        public final long jeteesEnRetard(int REQUIS, int deduites) {
            long jetees = REQUIS - deduites;

            if (jetees < 0L) return 0L;

            return jetees;
        }

        /**
         * A negative count is reported as 0.
         */
        public final long perduesAuDecodeur(int depuisDernierAppel) {
            long perduesImages = depuisDernierAppel;

            if (perduesImages < 0L) return 0L;

            return perduesImages;
        }

        private Companion() { }

        public Companion(DefaultConstructorMarker marqueur) {
            this();
        }
    }
}
