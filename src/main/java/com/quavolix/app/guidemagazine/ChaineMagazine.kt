/*
 * Immutable value grouping an id, a list of versions, a name, a number and an optional logo.
 */
package com.quavolix.app.guidemagazine

data class ChaineMagazine(
    val id: String,
    val versions: List<String>,
    val nom: String,
    val numero: Int,
    val logo: String?,
)
