package com.quavolix.app.fiche

/** Une saison de la fiche, avec son avancement de visionnage. */
data class SaisonFiche(
    val numero: Int,
    val nom: String,
    val episodes: Int,
    val vus: Int,
    val vue: Boolean,
    val enCours: Boolean,
)
