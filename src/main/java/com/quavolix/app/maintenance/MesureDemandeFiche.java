/*
 * Holds four durations in milliseconds for one record request: waiting for the permit,
 * downloading, waiting for the database and writing. Each step sets its own field through a
 * setter, readers such as ReleveFiche read the values back, and remettre clears all four before a
 * new measurement.
 */
package com.quavolix.app.maintenance;

/**
 * Chronomètre de la recherche d'une fiche : ce qu'a pris chaque étape —
 * attendre le permis, télécharger, attendre que la base soit libre, puis
 * écrire. {@link #remettre()} remet les quatre compteurs à zéro.
 */
public final class MesureDemandeFiche {

    /** Le temps pris par chaque étape de la demande. */
    private volatile long attenteBaseMs;
    /**
     * Every field is volatile, so a value set on one thread is seen by the others, but the four
     * fields are written one by one and not as a group.
     */
    private volatile long ecritureMs;
    private volatile long permisMs;
    private volatile long telechargementMs;

    public long getAttenteBaseMs() {
        return attenteBaseMs;
    }

    public long getEcritureMs() {
        return ecritureMs;
    }

    public long getPermisMs() {
        return permisMs;
    }

    public long getTelechargementMs() {
        return telechargementMs;
    }

    /** Remet le chronomètre à zéro. */
    public void remettre() {
        final long zero = 0L;
        permisMs = zero;
        telechargementMs = zero;
        attenteBaseMs = zero;
        ecritureMs = zero;
    }

    public void setAttenteBaseMs(final long value) {
        attenteBaseMs = value;
    }

    public void setEcritureMs(final long value) {
        ecritureMs = value;
    }

    public void setPermisMs(final long value) {
        permisMs = value;
    }

    public void setTelechargementMs(final long value) {
        telechargementMs = value;
    }
}
