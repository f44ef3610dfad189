/*
 * Tracks validated, internet-capable networks through a ConnectivityManager callback and tells
 * listeners on the main thread when the last one disappears and when one comes back. The callback
 * passes each change to handle, which updates the shared OnlineTracker under its lock and posts
 * the resulting notifications. The callback also records the transport name of each validated
 * network. Nothing is reported until start has registered the callback; listeners may be added or
 * removed at any time.
 */
package com.quavolix.app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quavolix.app.messages.Erreurs;

import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

/**
 * Surveille le réseau : prévient les écouteurs, sur le fil principal, quand
 * plus aucun réseau validé ne reste et quand l'un revient, et retient le type
 * du dernier réseau validé.
 */
public final class NetworkWatcher {

    private NetworkWatcher() {}

    public static final NetworkWatcher INSTANCE = new NetworkWatcher();

    /** Les écouteurs, appelés sur le fil principal. */
    public interface Listener {
        void onLost();

        /** Le réseau est revenu après [offlineMs] ms de panne. */
        void onRestored(long offlineMs);
    }

    /**
     * Shared by all callback calls; handle locks on it because OnlineTracker itself does no
     * locking.
     */
    private static final OnlineTracker tracker = new OnlineTracker();
    /**
     * Copy-on-write list: iteration on the main thread sees a snapshot, so adding or removing a
     * listener during a notification does not disturb it.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static ConnectivityManager.NetworkCallback callback;
    /**
     * Set only after registration succeeds, so a start that failed or returned early can be
     * retried.
     */
    private static volatile boolean started;

    /** Le type du dernier réseau validé vu par le rappel ; « inconnu » au départ. */
    static volatile String transportName = "inconnu";

    /** Le type du réseau courant. */
    public static String transport() { return transportName; }

    /**
     * Le suivi pur des réseaux validés : hors ligne quand il n'en reste plus
     * aucun après en avoir eu un, en ligne dès qu'un revient.
     */
    public static final class OnlineTracker {
        /**
         * Keys of the networks currently validated; adding a key twice, or removing an unknown
         * one, leaves the set unchanged.
         */
        private final HashSet<Integer> validated = new HashSet<>();
        /**
         * Starts as online, so an update with no validated network before any network was ever
         * validated reports nothing.
         */
        private boolean online = true;
        /**
         * Prevents an offline report until at least one network has been validated.
         */
        private boolean everOnline;
        /** L'instant de la dernière perte. */
        private long offlineSince;

        public boolean getOnline() { return online; }

        /** L'instant de la dernière perte. */
        public long getOfflineSince() { return offlineSince; }

        /** Applique un pas ; retourne la transition éventuelle. */
        public Transition update(int key, boolean nowValidated, long nowMs) {
            if (nowValidated) validated.add(key);
            else validated.remove(key);
            final boolean hasOne = !validated.isEmpty();
            if (hasOne) everOnline = true;
            // Example: update(7, false) at start gives NONE; update(7, true) gives NONE since the
            // tracker is already online; update(7, false) at 50 000 gives WENT_OFFLINE with
            // offlineSince 50 000; update(9, true) then gives WENT_ONLINE.
            if (online && !hasOne && everOnline) {
                online = false;
                offlineSince = nowMs;
                return Transition.WENT_OFFLINE;
            }
            // offlineSince is left unchanged on return, so the caller can still read the start of
            // the outage that just ended.
            if (!online && hasOne) {
                online = true;
                return Transition.WENT_ONLINE;
            }
            return Transition.NONE;
        }
    }

    /** L'issue d'un pas : descente, retour, ou rien. */
    public enum Transition {
        NONE, WENT_OFFLINE, WENT_ONLINE;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() { return $ENTRIES; }
    }

    /**
     * Un réseau a changé : recalcule l'état et prévient les écouteurs sur le
     * fil principal ; au retour, avec la durée hors ligne (horloge monotone).
     * L'échec d'un écouteur est noté sans arrêter les autres.
     */
    static final void handle(int id, boolean nowValidated) {
        // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not affect
        // outage lengths.
        final long nowMs = SystemClock.elapsedRealtime();
        final long[] queue = new long[1]; // la durée de panne, portée au fil principal
        final Transition t;
        synchronized (tracker) {
            // offlineSince is read under the same lock as the update, so it belongs to the outage
            // this update ends: offline at 100 000 and back at 130 000 gives 30 000 ms.
            final long preConsigne = tracker.getOfflineSince();
            t = tracker.update(id, nowValidated, nowMs);
            queue[0] = t == Transition.WENT_ONLINE ? nowMs - preConsigne : 0;
        }
        switch (t) {
            case WENT_OFFLINE:
                // Each listener call runs in its own try block, so a listener that throws does not
                // stop the others.
                main.post(() -> {
                    for (Listener l : listeners) {
                        try {
                            l.onLost();
                        } catch (final Throwable e) {
                            Erreurs.INSTANCE.noter("net", "prévenir de la perte du réseau", e);
                        }
                    }
                });
                break;
            case WENT_ONLINE:
                final long offlineMs = queue[0];
                main.post(() -> {
                    for (Listener l : listeners) {
                        try {
                            l.onRestored(offlineMs);
                        } catch (final Throwable e) {
                            Erreurs.INSTANCE.noter("net", "prévenir du retour du réseau", e);
                        }
                    }
                });
                break;
            case NONE:
                break;
        }
    }

    public static void addListener(Listener listener) { listeners.add(listener); }

    public static void removeListener(Listener listener) { listeners.remove(listener); }

    /**
     * Enregistre le rappel réseau, une seule fois ; un échec est noté et
     * laisse un nouvel essai possible.
     */
    public static synchronized void start(final Context context) {
        if (started) return;
        final Object service = context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final ConnectivityManager cm = service instanceof ConnectivityManager
                ? ((ConnectivityManager) service) : null;
        // A missing connectivity service, or one of an unexpected type, returns without setting
        // started, so start can be called again.
        if (cm == null) return;
        // Only networks with the internet capability are reported to the callback.
        final NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        final ConnectivityManager.NetworkCallback rappel = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(final Network network,
                                              final NetworkCapabilities caps) {
                final boolean ok = caps.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                if (ok) {
                    // The name is updated only for validated networks. Ethernet is checked first,
                    // then Wi-Fi, then mobile, so a network with several transports takes the
                    // first match.
                    transportName = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            ? "Ethernet"
                            : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    ? "Wi-Fi"
                                    : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                            ? "mobile" : "inconnu";
                }
                // network.hashCode() is the tracker key, so a network's add and remove match only
                // when the same Network hashes the same on each call.
                handle(network.hashCode(), ok);
            }

            @Override
            public void onLost(final Network network) {
                // A lost network is removed from the validated set, which may trigger
                // WENT_OFFLINE.
                handle(network.hashCode(), false);
            }
        };
        try {
            // On failure started stays false and the error is only recorded, so a later start
            // tries again.
            cm.registerNetworkCallback(request, rappel);
            started = true;
            callback = rappel;
        } catch (final Throwable t) {
            Erreurs.INSTANCE.noter("net", "surveiller le réseau", t);
        }
    }
}
