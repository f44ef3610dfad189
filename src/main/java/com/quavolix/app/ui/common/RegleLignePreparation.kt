/*
 * Chooses the status text for a guide line while the guide is being prepared or an old guide is
 * being put away.
 */
package com.quavolix.app.ui.common

import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.attente.RegleAttente

object RegleLignePreparation {

    const val PAS_MS = 3_000L

    fun sansProgramme(enPreparation: Boolean, fallback: String): String =
        if (enPreparation) Tr.t("Guide en préparation") else fallback

    /**
     * With zero loaded channels, preparation falls through to the rangement case. The ready count
     * is clamped, so 12 ready of 10 reads 10 of 10. Null means no text.
     */
    fun texte(enPreparation: Boolean, prets: Int, chargees: Int, rangement: Boolean = false): String? = when {
        enPreparation && chargees > 0 -> Tr.f(
            "Guide en préparation · %1\$s chaînes prêtes sur %2\$s",
            RegleAttente.nombre(prets.coerceAtMost(chargees)),
            RegleAttente.nombre(chargees)
        )
        rangement -> Tr.t("Rangement de l'ancien guide…")
        else -> null
    }
}
