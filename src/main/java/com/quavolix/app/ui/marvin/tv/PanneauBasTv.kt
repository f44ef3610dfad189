package com.quavolix.app.ui.marvin.tv

/** Le panneau du bas : la chaîne, le programme en cours (titre, résumé,
 *  horaires, avancement, reste), les drapeaux revoir/favori et les lignes
 *  du guide. */
data class PanneauBasTv(
    val nom: String,
    val logo: String?,
    val titre: String,
    val resume: String,
    val debut: String,
    val fin: String,
    val avancement: Float,
    val reste: String,
    val revoir: Boolean,
    val favori: Boolean,
    val guide: List<LigneGuideTv>,
)
