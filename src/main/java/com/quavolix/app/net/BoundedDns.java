/*
 * Wraps another ServiceLookup so that each lookup runs on a pool thread and is waited on only for
 * a bounded time. Non-empty answers are stored per host name. On a timeout or an unknown-host
 * failure, the stored answer is returned instead. A host that already has a stored answer gets the
 * shorter knownTimeoutMs wait.
 */
package com.quavolix.app.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ServiceLookup;

/**
 * Le résolveur de noms (DNS) à délai borné : au-delà, la dernière réponse
 * connue pour ce nom sert, s'il y en a une ; un nom déjà connu a un délai
 * plus court.
 */
public final class BoundedDns implements ServiceLookup {

    private final ServiceLookup delegate;
    /**
     * Last non-empty answer per host; each new non-empty answer replaces it, and entries are never
     * removed.
     */
    private final ConcurrentHashMap<String, List<InetAddress>> last;
    private final long timeoutMs;
    private final long knownTimeoutMs;
    private final ExecutorService executor;

    public BoundedDns(ServiceLookup lookup, long timeoutMs, long knownTimeoutMs) {
        last = new ConcurrentHashMap<>();
        // Des fils démons : une résolution bloquée ne retient pas l'application.
        executor = Executors.newCachedThreadPool(runnable -> {
            // The cached pool hands each lookup an idle or new thread, so one hung resolution does
            // not make another lookup wait behind it.
            final Thread th = new Thread(runnable, "quavolix-dns");
            th.setDaemon(true);
            return th;
        });
        this.delegate = lookup;
        this.timeoutMs = timeoutMs;
        this.knownTimeoutMs = knownTimeoutMs ;
    }

    public BoundedDns() {
        // Mask 7 sets bits 1, 2 and 4, so all defaults apply: the system resolver, 5000 ms and
        // 1000 ms.
        this(null, 0L, 0L, 7, null);
    }

    /** Les valeurs par défaut : les bits 1, 2 et 4 du masque prennent le résolveur du système, 5 s et 1 s. */
    public BoundedDns(ServiceLookup lookup, long timeoutMs, long knownTimeoutMs, int masque,
                      DefaultConstructorMarker marker) {
        this((masque & 1) != 0 ? ServiceLookup.DEFAULT_LOOKUP : lookup,
                (masque & 2) != 0 ? 5000L : timeoutMs,
                (masque & 4) != 0 ? 1000L : knownTimeoutMs);
    }

    @Override
    public List<InetAddress> lookup(String host) {
        // Everything thrown below, including the UnknownHostException built here and an interrupt
        // while waiting, reaches the outer catch and leaves unchanged.
        try {
            // The cache is read before the query, so the chosen wait reflects whether the name was
            // known when the lookup began.
            final List<InetAddress> cache = last.get(host);
            final Future<List<InetAddress>> task =
                    executor.submit(() -> delegate.lookup(host));
            try {
                final List<InetAddress> found = task.get(
                        cache != null ? knownTimeoutMs : timeoutMs,
                        TimeUnit.MILLISECONDS
                );
                // An empty answer is returned but not stored, which leaves an earlier address list
                // in place.
                if (!found.isEmpty()) last.put(host, found);
                return found;
            } catch (final TimeoutException e) {
                // Le retardataire n'a plus à répondre.
                task.cancel(true);
                // Trop lent : la dernière réponse connue, s'il y en a une.
                if (cache != null) return cache;
                throw new UnknownHostException("DNS trop lent pour " + host);
            } catch (final ExecutionException e) {
                final Throwable cause = e.getCause();
                // Nom inconnu : la dernière réponse connue sert encore ; les
                // autres échecs remontent comme nom inconnu.
                if (cache != null && cause instanceof UnknownHostException) return cache;
                throw cause instanceof UnknownHostException
                    ? (UnknownHostException) cause
                    : new UnknownHostException("DNS en échec pour ".concat(host));
            }
        } catch (final Throwable t) {
            // Les exceptions vérifiées remontent telles quelles, sans être déclarées.
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
