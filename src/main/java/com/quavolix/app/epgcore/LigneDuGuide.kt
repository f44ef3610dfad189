package com.quavolix.app.epgcore

/**
 * Un nœud du guide : son identifiant tel que le guide le nomme, avec les variantes rencontrées.
 */
data class LigneDuGuide(
    val id: String,
    val versions: List<String> = emptyList(),
)
