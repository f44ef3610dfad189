/*
 * Immutable value of id, titre and a nullable image, compared by value.
 */
package com.quavolix.app.fiche

data class TitreFiche(val id: String, val titre: String, val image: String?)
