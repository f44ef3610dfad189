/*
 * The VOD playback engine: owns the ExoPlayer that the fullscreen player shows, starts a film at a
 * position, stops it, and keeps the journal, counters and rules that the vod.player files read.
 */
package com.quavolix.app.vod.player

import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

class VodPlayerEngine(context: Context) {
    internal val appContext: Context = context.applicationContext ?: context

    var player: ExoPlayer = ExoPlayer.Builder(appContext).build()
        private set

    /** Le journal de la lecture en cours, neuf à chaque play ; null avant la première. */
    internal var journal: PlaybackJournal? = null
        private set

    /** L'adresse lue, pour relancer au même endroit. */
    internal var urlCourante: String? = null
        private set

    var modeLecture: RegleLoopingAlternatif.Mode = RegleLoopingAlternatif.Mode.NORMAL
        internal set
    internal var modeSynchro: RegleTunnel.Mode = RegleTunnel.Mode(false)

    /** Images perdues depuis le début de la lecture. */
    internal var imagesPerdues = 0

    /** Lance l'adresse à la position donnée avec un journal neuf. */
    fun play(url: String, positionMs: Long) {
        urlCourante = url
        journal = PlaybackJournal()
        imagesPerdues = 0
        noteJournal("Lecture de $url à $positionMs ms")
        player.setMediaItem(MediaItem.fromUri(url))
        if (positionMs > 0L) player.seekTo(positionMs)
        player.prepare()
        player.playWhenReady = true
    }

    fun stop() {
        player.stop()
    }

    fun noteJournal(ligne: String) {
        journal?.noter(ligne)
        Log.i("VodPlayerEngine", ligne)
    }

    fun enTunnel(): Boolean = modeSynchro.tunnel

    /** Relève les sauts d'image du lecteur dans le journal. */
    fun releverSauts() {
        val sauts = journal?.sauts ?: return
        com.quavolix.app.playback.RelevesSauts.relever(sauts, player)
    }

    fun audioTracks(): List<TrackOption> = VodPlayerPistesKt.trackOptions(this, C.TRACK_TYPE_AUDIO, "Piste")

    fun subtitleTracks(): List<TrackOption> = VodPlayerPistesKt.trackOptions(this, C.TRACK_TYPE_TEXT, "Sous-titres")

    fun disableSubtitles() {
        player.trackSelectionParameters =
            player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    }

    fun selectSubtitleTrack(option: TrackOption) {
        player.trackSelectionParameters =
            player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build()
        noteJournal("Sous-titres : ${option.label}")
    }

    /** Une piste proposée au choix : son groupe, son rang dans le groupe, son nom, choisie ou non. */
    class TrackOption(val group: Any?, val index: Int, val label: String, val selected: Boolean)
}
