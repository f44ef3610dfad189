/*
 * Immutable eight-field value in which only langue may be null; equality compares every field.
 */
package com.quavolix.app.fiche

data class VersionFiche(
    val id: String,
    val qualite: String,
    val qualiteCourte: String,
    val rang: Int,
    val langue: String?,
    val nom: String,
    val positionMs: Long,
    val lourde: Boolean
)
