/*
 * Finds the surface that shows a player's picture: it walks the window's view tree for the
 * PlayerView bound to that player and returns the valid surface of its SurfaceView, or null.
 */
package com.quavolix.app.vod.player

import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

/** La surface qui affiche l'image d'un lecteur. */
object SurfaceDuFilm {
    fun trouver(racine: View?, lecteur: Player): Surface? {
        val vue = vueDuLecteur(racine, lecteur) ?: return null
        val surface = (vue.videoSurfaceView as? SurfaceView)?.holder?.surface ?: return null
        return surface.takeIf { it.isValid }
    }

    private fun vueDuLecteur(vue: View?, lecteur: Player): PlayerView? {
        if (vue is PlayerView && vue.player === lecteur) return vue
        if (vue !is ViewGroup) return null
        for (i in 0 until vue.childCount) vueDuLecteur(vue.getChildAt(i), lecteur)?.let { return it }
        return null
    }
}
