/*
 * Describes why a live playback was abandoned for good, as a closed set of variants: a server
 * refusal, a lost connection after retries, or an unreadable stream. Each variant carries its own
 * details alongside a ready-made text.
 */
package com.quavolix.app.moteur

/**
 * Pourquoi une lecture en direct a été définitivement abandonnée. Chaque
 * variante porte son libellé prêt à afficher.
 */
sealed class MotifAbandon {
    /**
     * Every variant supplies this text as a constructor field, so callers can display any reason
     * without checking which variant it is.
     */
    abstract val texte: String

    /** Refus du serveur (code et réponse connus si présents). */
    data class Refus(
        val code: Int?,
        val reponse: String?,
        val enCours: Boolean,
        override val texte: String,
    ) : MotifAbandon()

    /** Connexion perdue après un certain nombre d'essais. */
    data class ConnexionPerdue(
        val cause: String,
        val essais: Int,
        override val texte: String,
    ) : MotifAbandon()

    /** Flux reçu illisible (code et réponse connus si présents). */
    data class ChaineIllisible(
        val code: Int?,
        val reponse: String?,
        override val texte: String,
    ) : MotifAbandon()
}
