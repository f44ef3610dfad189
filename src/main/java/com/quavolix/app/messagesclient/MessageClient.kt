package com.quavolix.app.messagesclient

/**
 * Un message de la boîte de réception du client.
 */

data class MessageClient(
    val id: String,
    val origine: OrigineMessage,
    val titre: String,
    val texte: String,
    val instantMs: Long,
    val lu: Boolean,
    val cle: String? = null,
    val abonnement: String? = null,
    val serveur: String? = null,
    /** L'instant de la première émission ; par défaut [instantMs]. */
    val depuisMs: Long = instantMs,
)
