/*
 * Estimates receive throughput from cumulative byte totals: noter stores at most one (instant,
 * total) reading per second in a deque and prunes readings older than the window, while kbitParS
 * compares a new total with the oldest kept reading. Both methods are synchronized, so readings
 * can be recorded on one thread while the rate is asked for on another.
 */
package com.quavolix.app.lofareplay;

import java.util.ArrayDeque;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Débit de réception GLISSANT, en kbit/s.
 *
 * Ce compteur garde les relevés des [fenetreMs] dernières millisecondes et ne mesure que
 * cet intervalle.
 */
public final class DebitGlissant {
    private final long fenetreMs;
    private final ArrayDeque<Releve> releves;

    public DebitGlissant(long fenetreMs) {
        this.fenetreMs = fenetreMs;
        releves = new ArrayDeque<>();
    }

    /** Fenêtre de 60 s par défaut. */
    public DebitGlissant() {
        this(0L, 1, null);
    }

    public DebitGlissant(long fenetreMs, int masque, DefaultConstructorMarker marqueur) {
        // Bit 1 of masque selects the 60000 ms default and ignores fenetreMs.
        this((masque & 1) != 0 ? 60000L : fenetreMs);
    }

    public final synchronized Long kbitParS(long nowMs, long octetsTotal) {
        Releve ancien = releves.peekFirst();
        if (ancien == null) {
            return null;
        }
        long ecoule = nowMs - ancien.getInstantMs();
        // [null] si moins d'une seconde d'historique.
        if (ecoule < 1000L) {
            return null;
        }
        // Bytes times 8 per millisecond equals kbit/s: 250000 more bytes over 2000 ms gives
        // 2000000 / 2000 = 1000 kbit/s, and integer division truncates any remainder.
        return (octetsTotal - ancien.getOctets()) * 8L / ecoule;
    }

    /** Note au plus un relevé par seconde. */
    public final synchronized void noter(long nowMs, long octets) {
        // A reading less than 1000 ms after the last kept one is dropped, not merged.
        if (releves.isEmpty() || nowMs - releves.peekLast().getInstantMs() >= 1000L) {
            releves.addLast(new Releve(nowMs, octets));
        }
        // On garde toujours au moins un relevé : sans lui, [kbitParS] rendrait null.
        while (releves.size() > 1 && nowMs - releves.peekFirst().getInstantMs() > fenetreMs) {
            releves.removeFirst();
        }
    }

    public static final class Releve {
        private final long instantMs;
        private final long octets;

        public Releve(long instantMs, long octets) {
            this.instantMs = instantMs;
            this.octets = octets;
        }

        public final long getInstantMs() {
            return instantMs;
        }

        public final long getOctets() {
            return octets;
        }
    }
}
