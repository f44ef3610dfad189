/*
 * Keeps a list of (time in ms, cumulative bytes received) pairs added by noter, pruned to roughly
 * the last 70 seconds. kbit and octets both compare the oldest point inside the requested window
 * with the newest point overall. They therefore need points at least 3 s apart. Pruning from the
 * head and the window search both assume points arrive in time order.
 */
package com.quavolix.app.moteur;

import kotlin.Pair;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Débit récent, calculé à partir des totaux d'octets reçus notés au fil du temps.
 */
public final class DebitRecent {

    // Durée minimale que les points doivent couvrir pour donner une mesure.
    @Deprecated
    public static final long MESURE_MINI_MS = 3_000L;

    // Les points plus vieux que ça sont oubliés ; au moins un point reste.
    @Deprecated
    public static final long GARDE_MS = 70_000L;

    private static final Companion Companion = new Companion(null);

    /**
     * Each Pair holds the time in first and the cumulative byte count in second, both boxed as
     * Long.
     */
    private final java.util.ArrayList<Pair> points = new java.util.ArrayList<>();

    /** Note le total d'octets reçus à cet instant. */
    public void noter(long instantMs, long octetsRecus) {
        points.add(new Pair((Object) Long.valueOf(instantMs), (Object) Long.valueOf(octetsRecus)));
        // Drops head points more than 70 s older than the new one but never the last point. For
        // example, points at 0 and 80 000 ms leave only 80 000.
        while (points.size() > 1 && instantMs - ((Number) points.get(0).getFirst()).longValue() > GARDE_MS) {
            points.remove(0);
        }
    }

    /** Débit en kbit/s sur la fenêtre, ou null si la mesure couvre trop peu de temps. */
    public Long kbit(long maintenantMs, long fenetreMs) {
        Pair premier;
        Pair dernier = CollectionUtils.lastOrNull(this.points);
        if (dernier == null) {
            return null;
        }
        java.util.Iterator<Pair> iterator = this.points.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                premier = null;
                break;
            }
            Pair next = iterator.next();
            // The first point no older than fenetreMs before maintenantMs is the start; if none
            // qualifies, there is no measure.
            if (maintenantMs - ((Number) next.getFirst()).longValue() <= fenetreMs) {
                premier = next;
                break;
            }
        }
        Pair premier2 = premier;
        if (premier2 == null) {
            return null;
        }
        // The duration runs to the newest point, not to maintenantMs, and anything under 3000 ms
        // gives null.
        long duree = ((Number) dernier.getFirst()).longValue() - ((Number) premier2.getFirst()).longValue();
        if (duree < MESURE_MINI_MS) {
            return null;
        }
        // Bytes times 8 over milliseconds is bits per ms, which equals kbit/s, truncated by
        // integer division. For example, 375 000 bytes over 3000 ms gives 1000.
        return Long.valueOf((((Number) dernier.getSecond()).longValue() - ((Number) premier2.getSecond()).longValue()) * 8L / duree);
    }

    /** Octets reçus sur la fenêtre, ou null si la mesure couvre trop peu de temps. */
    public Long octets(long maintenantMs, long fenetreMs) {
        Pair premier;
        Pair dernier = CollectionUtils.lastOrNull(this.points);
        if (dernier == null) {
            return null;
        }
        java.util.Iterator<Pair> iterator = this.points.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                premier = null;
                break;
            }
            Pair next = iterator.next();
            if (maintenantMs - ((Number) next.getFirst()).longValue() <= fenetreMs) {
                premier = next;
                break;
            }
        }
        Pair premier2 = premier;
        if (premier2 == null) {
            return null;
        }
        // Same start search and 3000 ms minimum as kbit, but the raw byte difference is returned
        // instead of a rate.
        if (((Number) dernier.getFirst()).longValue() - ((Number) premier2.getFirst()).longValue() < MESURE_MINI_MS) {
            return null;
        }
        return Long.valueOf(((Number) dernier.getSecond()).longValue() - ((Number) premier2.getSecond()).longValue());
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
