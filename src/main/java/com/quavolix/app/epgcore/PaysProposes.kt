package com.quavolix.app.epgcore

/** Un pays proposé : son code et son nom. */
data class PaysProposes(val code: String, val nom: String)
