/*
 * Immutable value of id, qualite, rang and a langue that may be null.
 */
package com.quavolix.app.fiche

data class VersionSerieFiche(val id: String, val qualite: String, val rang: Int, val langue: String?)
