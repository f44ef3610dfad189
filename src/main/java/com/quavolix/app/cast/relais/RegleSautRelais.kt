/*
 * Turns a seek request during relay playback into either a seek inside the stream the TV already
 * holds or a restart of the relay from a new film position. positionFilm maps a TV position back
 * to film time, and saut chooses between the two moves.
 */
package com.quavolix.app.cast.relais

/**
 * Déplacer la tête de lecture pendant que la télé joue le flux du relais :
 * soit la télé se déplace dans ce qu'elle a déjà, soit le relais repart
 * d'une nouvelle position du film.
 */
object RegleSautRelais {

    sealed class Saut {
        /** La télé se déplace elle-même dans son flux. */
        data class Direct(val positionTeleMs: Long) : Saut()

        /** Le relais repart de cette position du film. */
        data class Relance(val positionFilmMs: Long) : Saut()
    }

    /** Position dans le film : point de départ du flux plus la position de la télé, jamais négative. */
    fun positionFilm(teleMs: Long, debutMs: Long): Long = debutMs + teleMs.coerceAtLeast(0)

    fun saut(positionMs: Long, debutVivantMs: Long, bordDeDataMs: Long, fenetreMs: Long): Saut {
        val cible = positionMs.coerceAtLeast(0)
        // An empty or inverted window always restarts, e.g. window 10000..40000 with target 45000
        // gives Relance(45000).
        if (bordDeDataMs <= debutVivantMs || cible !in debutVivantMs until bordDeDataMs) return Saut.Relance(cible)
        // Target 25000 with fenetreMs 5000 gives Direct(20000), never below zero.
        return Saut.Direct((cible - fenetreMs).coerceAtLeast(0))
    }
}
