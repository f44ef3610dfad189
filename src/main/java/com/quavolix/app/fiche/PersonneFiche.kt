package com.quavolix.app.fiche

/** Une personne de la fiche : son nom, son rôle et sa photo éventuelle. */
data class PersonneFiche(
    val nom: String,
    val role: String,
    val photo: String?,
)
