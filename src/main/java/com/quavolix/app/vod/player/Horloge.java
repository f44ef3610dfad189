/*
 * Lets callers read the current playback's position, duration and buffer, and jump within it,
 * without holding the player itself.
 */
package com.quavolix.app.vod.player;

/**
 * Ce que la lecture en cours dit de sa position, de sa durée et de son tampon, sans que rien ne
 * dise quelle lecture répond.
 */
public interface Horloge {

    /** Durée totale. */
    long duree();

    /** Vrai si un saut est possible maintenant. */
    boolean peutSauter();

    /** Position actuelle dans le film. */
    long position();

    /**
     * Moves the playback to instant; HorlogeExo notifies its listener before seeking.
     */
    void sauter(long instant);

    /** Position jusqu'où le tampon est rempli. */
    long tampon();
}
