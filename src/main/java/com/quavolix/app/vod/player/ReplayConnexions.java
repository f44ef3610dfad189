/*
 * Process-wide registry of open raw-response data sources, together with a received-byte counter.
 * The sources register and unregister themselves, and fermerTout() aborts every source still
 * registered. All state is static, so INSTANCE is only an access point.
 */
package com.quavolix.app.vod.player;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registre des connexions brutes encore ouvertes, que ReponseBruteDataSource inscrit et
 * retire, avec la télémétrie des octets reçus.
 */
public final class ReplayConnexions {
    public static final ReplayConnexions INSTANCE = new ReplayConnexions();

    /**
     * A set, so registering the same source twice keeps a single entry; copy-on-write lets
     * fermerTout iterate while other threads add or remove sources.
     */
    private static final CopyOnWriteArraySet<ReponseBruteDataSource> ouvertes = new CopyOnWriteArraySet<>();

    /** Télémétrie de réception : total des octets reçus et instant du dernier octet. */
    private static final AtomicLong octets = new AtomicLong(0);
    /**
     * Volatile so readers on other threads see the latest stamp; 0 means no byte has been noted
     * yet.
     */
    private static volatile long dernierOctetMs = 0;

    private ReplayConnexions() { }

    public final void inscrire(ReponseBruteDataSource source) {
        ouvertes.add(source);
    }

    public final void retirer(ReponseBruteDataSource source) {
        ouvertes.remove(source);
    }

    /** Ferme toutes les connexions brutes encore ouvertes. Retourne leur nombre. */
    public final int fermerTout() {
        int nombre = 0;
        // The loop walks a snapshot, so sources that remove themselves during abort() don't
        // disturb it; the count is of the sources present when iteration began.
        for (ReponseBruteDataSource source : ouvertes) {
            source.abort();
            nombre++;
        }
        return nombre;
    }

    /** Ajoute des octets reçus au total et note l'instant de réception. */
    public final void noter(int lus) {
        octets.addAndGet(lus);
        // elapsedRealtime is monotonic time since boot, so this stamp only compares with other
        // elapsedRealtime values, not with wall-clock time.
        dernierOctetMs = android.os.SystemClock.elapsedRealtime();
    }

    public final long totalOctets() { return octets.get(); }
    public final long dernierOctetMs() { return dernierOctetMs; }

    public final int nombre() {
        return ouvertes.size();
    }
}
