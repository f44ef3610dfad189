/*
 * What the Marvin TV overlay does right after one of its windows (list, day guide, definition)
 * closes: the OK and the tap that closed it must not act again on the strip for a short while,
 * and the key zone falls back from the closed window to the strip.
 */
package com.quavolix.app.ui.marvin.tv

/**
 * Règles de l'habillage TV juste après la fermeture d'une fenêtre.
 */
object RegleFenetreFermee {

    /** Délai pendant lequel la touche ou le toucher qui a fermé la fenêtre est avalé. */
    const val GARDE_MS = 400L

    /** Vrai tant que la fermeture est assez récente pour avaler un OK. */
    fun garder(fermeeLe: Long, maintenant: Long): Boolean =
        fermeeLe > 0L && maintenant - fermeeLe in 0 until GARDE_MS

    /** La zone après fermeture : une fenêtre fermée rend la main à la bande. */
    fun zoneApres(zone: RegleTouchesTv.Zone): RegleTouchesTv.Zone = when (zone) {
        RegleTouchesTv.Zone.DEFINITION, RegleTouchesTv.Zone.COMMENT_FAIRE -> RegleTouchesTv.Zone.BANDE
        else -> zone
    }

    /**
     * Un toucher agit sur l'habillage s'il est montré, sans fenêtre modale par-dessus, et hors de
     * la garde qui suit une fermeture.
     */
    fun clicPermis(visible: Boolean, modale: Boolean, fermeeLe: Long, maintenant: Long): Boolean =
        visible && !modale && !garder(fermeeLe, maintenant)
}
