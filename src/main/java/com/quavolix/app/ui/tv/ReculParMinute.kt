/*
 * Counts remote presses as minutes of rewind on one channel and turns them into a start time on
 * release. appui adds to the count, and valider decides and always resets the count and the
 * channel.
 */
package com.quavolix.app.ui.tv

class ReculParMinute(
    private val pasMs: Long = PAS_MS,
    private val miniMs: Long = 2 * PAS_MS
) {
    companion object {
        /** Une pression télécommande = une minute. */
        const val PAS_MS = 60_000L
        const val ATTENTE_MS = 1_500L
    }

    var minutes: Int = 0
        private set
    private var chaine: String? = null

    fun appui(chaineCourante: String?): Int {
        // A change of channel restarts the count at 1 instead of adding to the old one.
        if (minutes == 0 || chaineCourante != chaine) {
            minutes = 0
            chaine = chaineCourante
        }
        minutes += 1
        return minutes
    }

    /** Décision au relâchement : début = maintenant − minutes × pas. */
    fun valider(maintenantMs: Long, chaineCourante: String?): Decision {
        // With the defaults, 3 presses give 180000 ms, which passes miniMs of 120000, so the
        // result is Ouvrir(now − 180000); a single press gives TropCourt.
        val depuisMs = minutes * pasMs
        val ouvrable = minutes > 0 && chaineCourante == chaine
        minutes = 0
        chaine = null
        return when {
            !ouvrable -> Decision.Abandon
            depuisMs < miniMs -> Decision.TropCourt
            else -> Decision.Ouvrir(maintenantMs - depuisMs)
        }
    }

    sealed class Decision {
        data class Ouvrir(val depuisMs: Long) : Decision()
        object TropCourt : Decision()
        object Abandon : Decision()
    }
}
