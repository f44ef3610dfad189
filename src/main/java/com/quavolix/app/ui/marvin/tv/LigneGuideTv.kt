package com.quavolix.app.ui.marvin.tv

/** Une ligne du guide : heure, titre et place dans la bande. */

data class LigneGuideTv(

    val heure: String,

    val titre: String,

    val place: RegleBandeTv.Place,

)
