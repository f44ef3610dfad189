/*
 * Attaches a SurfaceHolder callback to a player's SurfaceView so that each creation or destruction
 * of the video surface passes through noter. noter writes an ActivityLog event whose text comes
 * from RegleSurface.texte, then calls the optional listener with true when the surface appears and
 * false when it goes. Each call to suivre registers one more callback on the holder, so calling it
 * twice for the same view logs every event twice.
 */
package com.quavolix.app.lecturecommune

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import androidx.media3.ui.PlayerView

/**
 * Observe le rendu vidéo (SurfaceView) d'un lecteur et en note les apparitions et disparitions
 * dans le journal d'activité.
 */
object SuiviSurface {

    /** Enregistre l'événement dans le journal puis prévient l'appelant. Chaque étape est protégée :
     *  une erreur ici ne doit pas arrêter la lecture. */
    private fun noter(context: Context, lecteur: String, apparue: Boolean, surChangement: ((Boolean) -> Unit)?) {
        // A logging failure is reported through Erreurs and does not stop the listener call below.
        runCatching {
            ActivityLog(context).record(
                ActivityLog.Event.SURFACE_VIDEO,
                RegleSurface.INSTANCE.texte(System.currentTimeMillis(), lecteur, apparue),
            )
        }.onFailure { Erreurs.noter("lecture", "noter la surface vidéo", it) }
        // The listener is also wrapped, so an exception from the caller's code never escapes into
        // the surface callback.
        runCatching { surChangement?.invoke(apparue) }
            .onFailure { Erreurs.noter("lecture", "compter la surface vidéo", it) }
    }

    /**
     * S'abonne à la SurfaceView du lecteur, s'il en a une. [surChangement] reçoit l'état de la surface
     * à chaque création ou destruction.
     */
    fun suivre(vueLecteur: PlayerView, lecteur: String, surChangement: ((Boolean) -> Unit)? = null) {
        // Players whose surface view is null or is not a SurfaceView are left untracked with no
        // log.
        val vue = vueLecteur.videoSurfaceView as? SurfaceView ?: return
        // Contexte applicatif : ne retient pas l'activité qui possède le lecteur.
        val contexte = vueLecteur.context.applicationContext
        vue.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = noter(contexte, lecteur, true, surChangement)
            // Format and size changes are ignored; only appearance and disappearance are recorded.
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = noter(contexte, lecteur, false, surChangement)
        })
    }
}
