/*
 * The full-screen VOD player of the Marvin and Looping detail pages. ecran builds the screen on
 * first use and hands it back for each playback; the page sets enCours to the id being played and
 * then opens the screen. sauver stores the position of enCours under the page's kind (at most every
 * 10 s unless forced) and reports an id whose end is reached. Closing the screen saves, then tells
 * the page through surFermeture.
 */
package com.quavolix.app.ui.marvin.fiche

import android.app.Activity
import android.view.KeyEvent
import com.quavolix.app.playback.ResumeStore
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.vod.player.VodFullscreenPlayer

/**
 * Lecteur plein écran d'une fiche.
 *
 * @param genre la sorte sous laquelle les positions se rangent ("MOVIE", "EPISODE").
 * @param finAtteinte reçoit l'id lu jusqu'au bout.
 */
class LecteurMarvin(
    private val activity: Activity,
    private val images: RemoteImageLoader,
    private val reprises: ResumeStore,
    private val genre: String,
    private val finAtteinte: (String) -> Unit = {},
    private val surFermeture: () -> Unit,
) {
    private var lecteur: VodFullscreenPlayer? = null
    private var derniereSauvegarde = 0L

    /** L'id en cours de lecture. */
    var enCours: String? = null

    /** Appelé quand la lecture part vers un autre lecteur. */
    var surAutreLecteur: (() -> Unit)? = null

    val ouvert: Boolean get() = lecteur?.isOpen == true

    /** L'écran, seulement quand il est ouvert. */
    val ecranOuvert: VodFullscreenPlayer? get() = lecteur?.takeIf { it.isOpen }

    /** L'écran de lecture, créé au premier appel. */
    fun ecran(): VodFullscreenPlayer = lecteur ?: VodFullscreenPlayer(activity) { fermeture() }.also {
        lecteur = it
        it.surAutreLecteur = { surAutreLecteur?.invoke() }
        // La position rendue par l'autre lecteur devient celle que la fermeture qui suit range.
        it.surRetourExterne = { position, _, fini ->
            if (fini) it.engine.player.seekTo(it.engine.player.duration) else if (position >= 0L) it.engine.player.seekTo(position)
        }
    }

    fun handleKeyEvent(event: KeyEvent): Boolean = lecteur?.takeIf { it.isOpen }?.handleKeyEvent(event) ?: false

    /** Met la lecture en pause, après avoir noté la position. */
    fun pause() {
        val ecran = ecranOuvert ?: return
        sauver(true)
        ecran.engine.player.pause()
    }

    /**
     * Range la position de enCours ; sans forcer, au plus une fois toutes les 10 s. La fin est
     * atteinte dans les 5 % finaux, au plus 30 s avant la fin.
     */
    fun sauver(forcer: Boolean) {
        val id = enCours ?: return
        val ecran = lecteur ?: return
        val maintenant = System.currentTimeMillis()
        if (!forcer && maintenant - derniereSauvegarde < 10_000L) return
        derniereSauvegarde = maintenant
        val player = ecran.engine.player
        val position = player.currentPosition
        val duree = player.duration
        if (duree <= 0L) return
        if (position >= duree - minOf(30_000L, duree / 20L)) finAtteinte(id)
        reprises.save(genre, id, position, duree)
    }

    /** Ferme l'écran s'il est ouvert, sans rappel de fermeture, et le libère. */
    fun liberer() {
        val ecran = lecteur ?: return
        if (ecran.isOpen) {
            sauver(true)
            ecran.close(false)
        }
        lecteur = null
        enCours = null
    }

    private fun fermeture() {
        sauver(true)
        surFermeture()
    }

    /** Une vignette demandée par l'écran, chargée par le chargeur de la fiche. */
    fun chargerVignette(adresse: String, vue: android.widget.ImageView) = images.load(adresse, vue)
}
