/*
 * Models, as a closed set of states, the stages of a stream that an engine reports to the
 * interface: opening, waiting, playing, retry, finished and abandonment. A retry carries its
 * attempt number, the maximum, a cause and an optional cut-off detail. An abandonment carries its
 * reason.
 */
package com.quavolix.app.moteur

/**
 * Les étapes importantes d'un flux, rapportées à l'interface.
 */
sealed class EtatFlux {
    /** Ouverture du flux. */
    data class Ouverture(val apresLecture: Boolean) : EtatFlux()

    /** Attente en cours ; le texte n'est montré que si `pourLaPersonne` est vrai. */
    data class Patience(
        val texte: String,
        val pourLaPersonne: Boolean = false,
    ) : EtatFlux() {
        /**
         * Returns the text only when pourLaPersonne is true and null otherwise, so a null result
         * means nothing is to be shown.
         */
        fun aMontrer(): String? = texte.takeIf { pourLaPersonne }
    }

    /** Le flux est lancé. */
    object EnLecture : EtatFlux()

    /** Nouvelle tentative. */
    data class Reprise(
        val essai: Int,
        val maximum: Int,
        val cause: String,
        // Détail de la coupure à l'origine de cette tentative, null s'il n'est pas connu.
        val detail: DetailCoupure? = null,
    ) : EtatFlux()

    /** Lecture terminée. */
    object Termine : EtatFlux()

    /** Lecture abandonnée, avec son motif. */
    data class Abandon(
        val motif: MotifAbandon,
    ) : EtatFlux()
}
