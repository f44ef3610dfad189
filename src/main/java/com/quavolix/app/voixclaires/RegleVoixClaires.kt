/*
 * The rules of the clear-voice feature: the three sound choices, the clear-voice levels with the
 * speech-band boost each one applies, and whether the feature is offered.
 */
package com.quavolix.app.voixclaires

/** Règles des voix claires : choix du son, niveaux et disponibilité. */
object RegleVoixClaires {
    /** Le son choisi : d'origine, passé par l'égaliseur, ou avec les voix claires. */
    enum class Choix { ORIGINE, EGALISEUR, VOIX_CLAIRES }

    /** Niveau des voix claires ; [gainDb] est le relèvement de la bande de la parole. */
    enum class Niveau(val actif: Boolean, val gainDb: Float) {
        ARRET(false, 0f),
        MOYEN(true, 5f),
        FORT(true, 9f),
    }

    /** Le traitement est proposé quand le son est décodé par la box ([decodeLocal]). */
    fun disponible(decodeLocal: Boolean): Boolean = decodeLocal
}
