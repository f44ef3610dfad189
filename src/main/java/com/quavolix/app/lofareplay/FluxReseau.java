/*
 * Network stream read by the buffer through lire and closed with fermer.
 */
package com.quavolix.app.lofareplay;

/**
 * Flux réseau lu par le tampon.
 */
public interface FluxReseau {
    void fermer();

    int lire(byte[] tampon);
}
