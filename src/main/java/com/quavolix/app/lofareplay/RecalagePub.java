/*
 * Records time jumps and returns the total correction that applies before a given point. noter is
 * synchronized and stores each jump at its position shifted by the total of the earlier jumps.
 * correctionMs goes over a copy-on-write list, so it can read without locking while noter is
 * adding.
 */
package com.quavolix.app.lofareplay;

import java.util.concurrent.CopyOnWriteArrayList;

public final class RecalagePub {

    private final CopyOnWriteArrayList<Saut> sauts = new CopyOnWriteArrayList<>();

    private volatile long total;

    public final synchronized void noter(long aPartirDe, long ecartMs) {
        // Example: noter(10000, 3000) and then noter(20000, 2000) store positions 10000 and 23000.
        // correctionMs(15000) then gives 3000, and correctionMs(30000) gives 5000.
        this.sauts.add(new Saut(aPartirDe + this.total, ecartMs));
        this.total += ecartMs;
    }

    // Somme des écarts des sauts situés avant finMs
    public final long correctionMs(long finMs) {
        Iterable<Saut> liste = this.sauts;
        long sum = 0;
        for (Saut saut : liste) {
            // The comparison is strict, so a jump exactly at finMs is not counted.
            long selection = saut.getCoordonneeMs() < finMs ? saut.getEcartMs() : 0;
            sum += selection;
        }
        return sum;
    }

    public static final class Saut {
        private final long coordonneeMs;
        private final long ecartMs;

        public final long getCoordonneeMs() {
            return this.coordonneeMs;
        }

        public final long getEcartMs() {
            return this.ecartMs;
        }

        public Saut(long coordonneeMs, long ecartMs) {
            this.coordonneeMs = coordonneeMs;
            this.ecartMs = ecartMs;
        }
    }
}
