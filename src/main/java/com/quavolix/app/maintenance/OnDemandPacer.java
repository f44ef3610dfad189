/*
 * Spaces out record requests across the whole app by remembering, in a shared static field, when
 * the last one ended. A caller waits in awaitTurn until at least MIN_SPACING_MS have passed since
 * that moment, sends its request, then calls requestFinished to restart the gap.
 */
package com.quavolix.app.maintenance;

import kotlin.jvm.functions.Function0;

/**
 * Cadence partagée des requêtes de fiche : impose au moins une seconde entre
 * la fin d'une requête et le départ de la suivante.
 */
public final class OnDemandPacer {

    /** Minimum idle gap between the end of one request and the next. */
    public static final long MIN_SPACING_MS = 1_000L;

    /**
     * Zero until the first requestFinished call, so the first caller never waits.
     */
    private static long lastRequestEnd;
    public static final DemandesEnCours fiches = new DemandesEnCours();
    private static final Object lock = new Object();

    public static final OnDemandPacer INSTANCE = new OnDemandPacer();

    private OnDemandPacer() { }

    /**
     * Waits for a turn on the shared rhythm. Returns true once it is safe to send
     * a request, or false — without sending anything — if {@code continuer}
     * returns false while waiting or the thread is interrupted.
     */
    public static boolean awaitTurn(final Function0 continuer) {
        while (((Boolean) continuer.invoke()).booleanValue() && !Thread.currentThread().isInterrupted()) {
            long remaining;
            synchronized (lock) {
                remaining = lastRequestEnd + MIN_SPACING_MS - System.currentTimeMillis();
            }
            if (remaining <= 0L) {
                return true;
            }
            try {
                // Sleeps at most 100 ms per round so that continuer is polled often. Example: the
                // last request ended at 10 000 ms and it is now 10 400 ms, so remaining is 600 and
                // the thread sleeps 100 ms before checking again.
                Thread.sleep(Math.min(remaining, 100L));
            } catch (final InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public static DemandesEnCours getFiches() {
        return fiches;
    }

    public static void requestFinished() {
        synchronized (lock) {
            lastRequestEnd = System.currentTimeMillis();
        }
    }
}
