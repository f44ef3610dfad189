/*
 * Pure rules for the floating panel: whether it shows, whether the preview stays in the guide
 * page, and which frame it takes in the stage. Callers pass the requested flags and the measured
 * frames.
 */
package com.quavolix.app.ui.tv

/**
 * Aiguillage pur du panneau flottant (sans Android).
 */
object RegleApercuFlottant {

    data class Cadre(val gauche: Int, val haut: Int, val largeur: Int, val hauteur: Int) {
        /**
         * A zero or negative width or height counts as empty.
         */
        val vide: Boolean get() = largeur <= 0 || hauteur <= 0
    }

    /** Faux seulement si l'aperçu et le plein écran sont demandés ensemble. */
    fun apercuDansPageGuide(apercuDemande: Boolean, pleinEcranDemande: Boolean): Boolean =
        !apercuDemande || !pleinEcranDemande

    /**
     * Depends only on the preview flag and is true whenever no preview is requested.
     */
    fun cacheNoirAuPleinEcran(apercuDemande: Boolean): Boolean = !apercuDemande

    /** Vrai si le flottant doit être à l'écran. */
    fun montree(apercuDemande: Boolean, pleinEcranDemande: Boolean): Boolean =
        apercuDemande || pleinEcranDemande

    /**
     * Cadre du panneau dans le stage.
     * - Plein écran : tout le stage.
     * - Aperçu sans cadre mesuré : pas de cadre.
     * - Aperçu : vidéo mesurée moins les marges (gauche, haut, droite, bas).
     */
    fun cadre(
        pleinEcranDemande: Boolean,
        videoViewport: Cadre,
        margesVideo: IntArray,
        stage: Cadre
    ): Cadre? = when {
        // Full screen wins over any measured video and starts at 0,0, ignoring the stage's own
        // offset.
        pleinEcranDemande -> Cadre(0, 0, stage.largeur, stage.hauteur)
        // An unmeasured viewport yields null. Otherwise, a video at (10,20,800,450) with margins
        // [4,6,4,6] gives (14,26,792,438).
        videoViewport.vide -> null
        else -> Cadre(
            gauche = videoViewport.gauche + margesVideo[0],
            haut = videoViewport.haut + margesVideo[1],
            largeur = videoViewport.largeur - margesVideo[0] - margesVideo[2],
            hauteur = videoViewport.hauteur - margesVideo[1] - margesVideo[3]
        )
    }
}
