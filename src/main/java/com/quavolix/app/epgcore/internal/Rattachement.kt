package com.quavolix.app.epgcore.internal

/**
 * Comment une chaîne du fournisseur rejoint le guide : les clés de guide qui lui sont rattachées
 * et le type de ce rattachement.
 */
internal data class Rattachement(val cles: Set<String>, val type: TypeRattachement)
