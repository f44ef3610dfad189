/*
 * Keeps the Language button of the Marvin TV overlay in step with the stream: the button is
 * offered only when the stream has more than one audio track, and its label names the chosen one.
 */
package com.quavolix.app.ui.marvin.tv

import android.widget.LinearLayout
import com.quavolix.app.i18n.Tr
import com.quavolix.app.moteur.MoteurLecture

/**
 * Bouton « Langue » de la page TV Marvin.
 */
class LangueTvMarvin(
    private val moteur: () -> MoteurLecture,
    private val bouton: VuesTvMarvin.BoutonVue,
    private val rangee: () -> LinearLayout?,
) {
    /** Vrai quand le flux propose plus d'une piste audio. */
    var disponible = false
        private set

    /** Relit les pistes ; rend vrai si le bouton apparaît ou disparaît. */
    fun actualiser(): Boolean {
        val pistes = runCatching { moteur().pistesAudio() }.getOrDefault(emptyList())
        val avant = disponible
        disponible = pistes.size > 1
        val choisie = pistes.firstOrNull { it.selected }?.label?.takeIf { it.isNotBlank() }
        bouton.voix(choisie ?: Tr.t("Langue"), false)
        if (avant != disponible) rangee()?.requestLayout()
        return avant != disponible
    }
}
