/*
 * Immutable value with a title, summary, start and end values, genre and image.
 */
package com.quavolix.app.guidemagazine

data class EmissionMagazine(
    val titre: String,
    val resume: String,
    val debut: Long,
    val fin: Long,
    val genre: String,
    val image: String,
)
