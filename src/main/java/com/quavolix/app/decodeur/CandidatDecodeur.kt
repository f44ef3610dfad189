package com.quavolix.app.decodeur

/**
 * Un décodeur candidat ; [materiel] distingue les décodeurs matériels des logiciels.
 */
data class CandidatDecodeur(
    val nom: String,
    val materiel: Boolean,
    val declare: Boolean,
)
