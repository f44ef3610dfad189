package com.quavolix.app.fiche

/** Une option proposée sur une fiche, avec un détail éventuel, et conseillée ou non. */
data class OptionFiche(
    val titre: String,
    val detail: String? = null,
    val conseille: Boolean = false,
)
