package com.quavolix.app.ui.marvin.tv

/** Une ligne de la bande de chaînes : numéro, nom, logo et sous-titre,

 *  avec l'état « en cours » et « choisie ». */

data class LigneBandeTv(

    val numero: Int,

    val nom: String,

    val logo: String?,

    val sousTitre: String,

    val enCours: Boolean,

    val choisie: Boolean,

)
