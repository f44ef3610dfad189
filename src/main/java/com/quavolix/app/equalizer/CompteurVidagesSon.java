/*
 * Keeps thread-shared counts of flushes, suspect flushes and silence insertions. The writers are
 * synchronized so that no increments are lost. The fields are volatile so the getters can read
 * them without the lock, and raz sets all three counts back to zero.
 */
package com.quavolix.app.equalizer;

public final class CompteurVidagesSon {
    private volatile int vidages;
    private volatile int vidagesGardes;
    private volatile int silences;

    public final int getSilences() {
        return silences;
    }

    public final int getVidages() {
        return vidages;
    }

    public final int getVidagesGardes() {
        return vidagesGardes;
    }

    public final synchronized void raz() {
        vidages = 0;
        vidagesGardes = 0;
        silences = 0;
    }

    public final synchronized void silence() {
        silences++;
    }

    public final synchronized void vidage(boolean suspect) {
        vidages++;
        if (suspect) vidagesGardes++;
    }
}
