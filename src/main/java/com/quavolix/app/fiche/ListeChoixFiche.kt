package com.quavolix.app.fiche

// Liste d'options sous un titre, avec l'indice de l'option choisie.
data class ListeChoixFiche(
    val titre: String,
    val options: List<com.quavolix.app.fiche.OptionFiche>,
    val choisie: Int,
)
