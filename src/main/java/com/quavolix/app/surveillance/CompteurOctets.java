/*
 * Keeps a process-wide tally of received bytes and the time of the latest one, in static fields
 * that every caller shares.
 */
package com.quavolix.app.surveillance;

import java.util.concurrent.atomic.AtomicLong;

public final class CompteurOctets {

    public static final CompteurOctets INSTANCE = new CompteurOctets();

    private static final AtomicLong octets = new AtomicLong(0L);
    private static volatile long dernierOctetMs = 0L;

    private CompteurOctets() {
    }

    public static long dernierOctetMs() {
        return dernierOctetMs;
    }

    public static final void noter(int nombre, long maintenantMs) {
        // Zero or negative counts are dropped, so they neither change the total nor refresh the
        // last-byte time.
        if (nombre <= 0) {
            return;
        }
        octets.addAndGet(nombre);
        dernierOctetMs = maintenantMs;
    }

    public static final long total() {
        return octets.get();
    }
}
