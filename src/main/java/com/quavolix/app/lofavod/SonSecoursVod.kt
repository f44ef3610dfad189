/*
 * Recovers a VOD film whose audio decoder fails mid-play by restarting the same URL at the failure
 * position with FFmpeg audio, through a global temporary flag on EqualizerRenderersFactory.
 * surErreur decides, records the attempt in repli, sets the flag and hands the URL and position to
 * reprendre. fin must run when the film ends: it resets the flag and logs the outcome. The repli
 * state also blocks a second fallback within the same film.
 */
package com.quavolix.app.lofavod

import android.app.Activity
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import com.quavolix.app.decodeur.PisteEnEchec
import com.quavolix.app.decodeur.RegleSonSecours
import com.quavolix.app.decodeur.SelecteurSonSecours
import com.quavolix.app.equalizer.EqualizerRenderersFactory
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.vod.player.RegleLoopingAlternatif
import com.quavolix.app.vod.player.VodFullscreenPlayer
import com.quavolix.app.vod.player.VodPlayerEngine
import com.quavolix.app.vod.player.isSeries
import com.quavolix.app.vod.player.refreshStatus
import com.quavolix.app.vod.player.showSplash

/**
 * Le son de secours par FFmpeg : quand le décodeur son échoue en pleine lecture VOD, le film reprend
 * à l'endroit de la panne avec le son par FFmpeg, pour lui seul.
 *
 * Le repli passe par le drapeau temporaire [EqualizerRenderersFactory.setSonFfmpegTemporaire], remis à faux
 * à la fin du film. [surErreur] rend vrai quand la reprise a bien été lancée.
 */
internal class SonSecoursVod(
    private val ecran: VodFullscreenPlayer,
    private val engine: VodPlayerEngine,
    private val activity: Activity,
    private val ligne: (String) -> Unit,
    private val reprendre: (url: String, positionMs: Long) -> Unit,
) {
    /**
     * Stays non-null from a launched fallback until fin(). Its non-null state is passed to
     * reprendreAvecFfmpeg as "already tried".
     */
    private var repli: Repli? = null

    /** Le repli est toujours permis. */
    private val actif: Boolean get() = true

    /** À la sortie du film : la ligne du journal dit ce qui a tourné, et si le repli a réussi. */
    fun fin() {
        // The field is read, then cleared, before the flag reset. A second fin() call therefore
        // logs nothing, while the flag is reset on every call, fallback or not.
        val repli = repli
        this.repli = null
        EqualizerRenderersFactory.setSonFfmpegTemporaire(false)
        if (repli == null) return
        val decodeurAujourdHui = engine.dernierDecodeurSon?.takeIf(RegleSonSecours.INSTANCE::estFfmpeg)
        // Outcome: "echec" if the screen ended failed, "reussi" if the last audio decoder is an
        // FFmpeg one, otherwise "arrete".
        val resultat = if (ecran.failed) "echec" else if (decodeurAujourdHui != null) "reussi" else "arrete"
        val texte = RegleSonSecours.INSTANCE.texte(
            repli.mime, repli.decodeur, decodeurAujourdHui, resultat,
            if (ecran.isSeries()) "serie" else "film", repli.positionMs,
        )
        // A logging failure is reported to Erreurs instead of thrown, so leaving the film always
        // completes.
        runCatching { ActivityLog(activity).record(ActivityLog.Event.LECTURE_DECODEUR, texte) }
            .onFailure { e -> Erreurs.noter("lofavod", "écrire le repli du son", e) }
    }

    /** true si l'échec a ouvert une reprise avec le son par FFmpeg. */
    fun surErreur(error: PlaybackException, positionMs: Long): Boolean {
        // In tunnel mode no fallback is attempted.
        if (!actif || engine.enTunnel()) return false
        // The cause is the sample MIME of the failing renderer's format. It is known only for
        // renderer-type ExoPlaybackException; any other error gives null.
        val cause = (error as? ExoPlaybackException)
            ?.takeIf { it.type == ExoPlaybackException.TYPE_RENDERER }
            ?.rendererFormat?.sampleMimeType
        // The decoder name comes from the error, or else the engine's last known audio decoder.
        val decodeur = PisteEnEchec.nomDuDecodeur(error) ?: engine.dernierDecodeurSon
        val suite = RegleSonSecours.INSTANCE.echecSon(error.errorCode, cause)
        val reprendre = RegleSonSecours.INSTANCE.reprendreAvecFfmpeg(
            suite, cause, decodeur,
            repli != null,
            engine.modeLecture == RegleLoopingAlternatif.Mode.SECOURS,
            SelecteurSonSecours.ffmpegPresent(cause),
        )
        if (!reprendre) return false
        // Without a remembered URL the method gives up before touching repli or the flag.
        val url = ecran.lastUrl ?: return false
        repli = Repli(cause, decodeur, positionMs)
        // The flag is set before the restart so the player built by reprendre picks up FFmpeg
        // audio.
        EqualizerRenderersFactory.setSonFfmpegTemporaire(true)
        // Seconds are truncated: positionMs 83500 prints "83 s".
        ligne("Son : le décodeur ${decodeur ?: "?"} a échoué, reprise à ${positionMs / 1000} s avec le son par FFmpeg (ce film seulement)")
        // Clearing the failure keeps fin from reporting "echec" for the error that was just
        // handled.
        ecran.failed = false
        ecran.showSplash(ecran.isSeries())
        // The current engine is stopped and the status refreshed before the restart is requested.
        engine.stop()
        ecran.refreshStatus()
        this.reprendre(url, positionMs)
        return true
    }

    class Repli(val mime: String?, val decodeur: String?, val positionMs: Long)
}
