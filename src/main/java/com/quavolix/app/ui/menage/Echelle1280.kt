/*
 * Scale factor from the 1280×720 design space of the full-screen scenes to the screen's pixels.
 */
package com.quavolix.app.ui.menage

import android.content.Context

object Echelle1280 {

    /** Le facteur qui fait tenir 1280×720 dans [largeur]×[hauteur] (l'écran entier si inconnus). */
    fun de(context: Context, largeur: Int, hauteur: Int): Float {
        val metriques = context.resources.displayMetrics
        val l = if (largeur > 0) largeur else metriques.widthPixels
        val h = if (hauteur > 0) hauteur else metriques.heightPixels
        return minOf(l / 1280f, h / 720f)
    }
}
