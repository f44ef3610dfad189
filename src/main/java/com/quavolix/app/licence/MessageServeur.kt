package com.quavolix.app.licence

/**
 * Message envoyé par le serveur avec la réponse de licence.
 */
data class MessageServeur(
    val id: Int,
    val important: Boolean,
    val popup: Boolean,
    val titre: String,
    val texte: String,
    val date: String,
    val ferme: Boolean = false,
)
