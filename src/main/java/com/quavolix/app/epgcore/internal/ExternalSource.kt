package com.quavolix.app.epgcore.internal

/**
 * Source de guide externe : sa cle, ses adresses et les pays qu'elle couvre.
 */
data class ExternalSource(
    val key: String,
    val urls: List<String>,
    val countries: Set<String>,
)
