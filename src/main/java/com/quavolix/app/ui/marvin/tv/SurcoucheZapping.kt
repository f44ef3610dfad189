/*
 * Follows one zap on the Marvin TV page, from the stream opening to its first picture, so the
 * overlay stays up while the user waits and for a moment once the picture is there.
 */
package com.quavolix.app.ui.marvin.tv

/**
 * Suivi d'un zapping de la page TV Marvin.
 */
class SurcoucheZapping {

    private var enAttente = false
    private var premiereImageLe = 0L

    /** Un flux s'ouvre : l'habillage attend sa première image. */
    fun ouverture() {
        enAttente = true
        premiereImageLe = 0L
    }

    /** La première image est là. */
    fun premiereImage(maintenant: Long) {
        if (!enAttente) return
        enAttente = false
        premiereImageLe = maintenant
    }

    /** La lecture est abandonnée : plus rien à attendre. */
    fun abandon() {
        enAttente = false
        premiereImageLe = 0L
    }

    /** Vrai tant que l'image est attendue, puis pendant MONTRE_MS après la première image. */
    fun garder(maintenant: Long): Boolean =
        enAttente || (premiereImageLe > 0L && maintenant - premiereImageLe < MONTRE_MS)

    private companion object {
        const val MONTRE_MS = 3_000L
    }
}
