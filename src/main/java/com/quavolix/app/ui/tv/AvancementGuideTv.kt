/*
 * Maps each progress poll to a display state, and remembers through enCours whether EnCours or
 * Rattachement was shown, so that the next empty poll yields Fini once and then Rien.
 */
package com.quavolix.app.ui.tv

class AvancementGuideTv {

    private var enCours = false

    fun suivant(
        guide: String?,
        faits: Int,
        total: Int,
        attache: Boolean,
    ): Affichage {
        if (guide != null) {
            enCours = true
            // A total of 0 or less becomes 1.
            return Affichage.EnCours(guide, faits, total.coerceAtLeast(1))
        }
        if (attache) {
            enCours = true
            return Affichage.Rattachement
        }
        return if (enCours) {
            enCours = false
            Affichage.Fini
        } else Affichage.Rien
    }

    sealed class Affichage {
        object Rien : Affichage()
        object Rattachement : Affichage()
        data class EnCours(val guide: String, val faits: Int, val total: Int) : Affichage()
        object Fini : Affichage()
    }
}
