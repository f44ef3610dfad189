/*
 * Holds per-source counters that several threads update and read: volatile timestamps and flags,
 * atomic counters, a lock-free queue of closed resumption measurements, and byte counts per packet
 * kind. imageRecue restarts the byte counts at each new image, and octetsDepuisImage copies them
 * out for a reader. The getters hand out the atomic objects themselves, so callers update them in
 * place.
 */
package com.quavolix.app.moteur2;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/** Compteurs d'une source, partagés entre fils. */
public final class CompteursSource {
    /**
     * These are plain volatile fields: each write is seen by other threads, but read-modify-write
     * sequences on them are not atomic.
     */
    private volatile long dernierOctetMs;
    private volatile long derniereImageMs;
    private volatile boolean imageAttendue;
    private volatile long repriseDepuisMs;
    private final AtomicInteger reconnexions = new AtomicInteger();
    private final AtomicLong ecarteTicks = new AtomicLong();
    private final AtomicInteger ruptures = new AtomicInteger();
    private final AtomicInteger renvois = new AtomicInteger();
    /** Les mesures closes, dépilées au prochain contrôle : une file. */
    private final ConcurrentLinkedQueue<MesureReprise.Fin> reprises = new ConcurrentLinkedQueue<>();
    /** Octets reçus par nature de paquet depuis la dernière image. */
    private final AtomicLongArray depuisImage = new AtomicLongArray(NaturePaquet.values().length);
    private final AtomicLong pistesPriveesEcartees = new AtomicLong();

    public final AtomicLongArray getDepuisImage() {
        return depuisImage;
    }

    public final long getDernierOctetMs() {
        return dernierOctetMs;
    }

    public final long getDerniereImageMs() {
        return derniereImageMs;
    }

    public final AtomicLong getEcarteTicks() {
        return ecarteTicks;
    }

    public final boolean getImageAttendue() {
        return imageAttendue;
    }

    public final AtomicLong getPistesPriveesEcartees() {
        return pistesPriveesEcartees;
    }

    public final AtomicInteger getReconnexions() {
        return reconnexions;
    }

    public final AtomicInteger getRenvois() {
        return renvois;
    }

    public final long getRepriseDepuisMs() {
        return repriseDepuisMs;
    }

    /**
     * ElastiqueMoteur2.controler drains this queue with poll until it is empty.
     */
    public final ConcurrentLinkedQueue<MesureReprise.Fin> getReprises() {
        return reprises;
    }

    public final AtomicInteger getRuptures() {
        return ruptures;
    }

    /**
     * Sets the image time, then zeroes every slot of depuisImage one at a time, with one slot per
     * NaturePaquet constant.
     */
    public final void imageRecue(long derniereImageMs) {
        this.derniereImageMs = derniereImageMs;
        int length = depuisImage.length();
        for (int i = 0; i < length; i++) {
            depuisImage.set(i, 0L);
        }
    }

    /**
     * Returns a new array, reading each slot on its own, so later updates to the counters do not
     * change what the caller holds.
     */
    public final long[] octetsDepuisImage() {
        int length = depuisImage.length();
        long[] octets = new long[length];
        for (int i = 0; i < length; i++) {
            octets[i] = depuisImage.get(i);
        }
        return octets;
    }

    public final void setDernierOctetMs(long dernierOctetMs) {
        this.dernierOctetMs = dernierOctetMs;
    }

    public final void setDerniereImageMs(long derniereImageMs) {
        this.derniereImageMs = derniereImageMs;
    }

    public final void setImageAttendue(boolean imageAttendue) {
        this.imageAttendue = imageAttendue;
    }

    public final void setRepriseDepuisMs(long repriseDepuisMs) {
        this.repriseDepuisMs = repriseDepuisMs;
    }
}
