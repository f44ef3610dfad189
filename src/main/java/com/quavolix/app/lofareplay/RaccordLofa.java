/*
 * Decides whether the timestamp gap where two stream segments are joined is acceptable, and holds
 * the accepted jump in milliseconds.
 */
package com.quavolix.app.lofareplay;

public final class RaccordLofa {

    public static final RaccordLofa INSTANCE = new RaccordLofa();

    public static final long SAUT_ACCEPTE_MS = 5000;

    private RaccordLofa() {
    }

    // 135000000 ticks à 90 kHz = 25 minutes
    public final boolean ecartAccepte(long ecartTicks, long toleranceTicks) {
        // A gap passes if it is within the given tolerance or within the fixed bound. Every
        // negative gap therefore passes.
        return ecartTicks <= toleranceTicks || ecartTicks <= 135000000L;
    }
}
