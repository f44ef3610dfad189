/*
 * Hard shutdown at startup that touches only two things: it suspends the provider's network
 * requests and force-closes playback, in that order.
 */
package com.quavolix.app.telephone;

import com.quavolix.app.playback.ProviderNetworkGate;
import com.quavolix.app.playback.ProviderPlaybackGuard;

/**
 * Fermeture au démarrage : suspend les requêtes réseau du fournisseur et force la fermeture
 * de la lecture.
 */
final class ProviderNetworkGateDemarrage {

    public static final ProviderNetworkGateDemarrage INSTANCE = new ProviderNetworkGateDemarrage();

    private ProviderNetworkGateDemarrage() { }

    /**
     * Fermeture dure : SEULS la porte réseau et le filet de sécurité de lecture sont touchés.
     */
    public static void fermerTout() {
        ProviderNetworkGate.INSTANCE.suspendRequests();
        ProviderPlaybackGuard.INSTANCE.forceClose();
    }
}
