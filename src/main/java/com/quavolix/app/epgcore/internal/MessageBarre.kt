package com.quavolix.app.epgcore.internal

/** Un message de la barre d'état : son numéro, son texte et son instant. */
data class MessageBarre(val no: Int, val texte: String, val instantMs: Long)
