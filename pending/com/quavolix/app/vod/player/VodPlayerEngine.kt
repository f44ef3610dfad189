/*
 * The VOD playback engine: owns the ExoPlayer that the fullscreen player shows, starts a film at a
 * position, stops it, and keeps the journal, counters and rules that the vod.player files read.
 */
package com.quavolix.app.vod.player

import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackGroup
import androidx.media3.exoplayer.ExoPlayer
import com.quavolix.app.equalizer.EqualizerAudioProcessor
import com.quavolix.app.equalizer.EqualizerSettings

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
    internal var imagesPerdues = 0L

    /** Images affichées en retard, jetées et perdues. */
    internal val compteursImages = CompteursImages()

    /** L'égaliseur branché sur le son décodé, réglé depuis les réglages enregistrés. */
    internal val equalizer = EqualizerAudioProcessor().apply { update(EqualizerSettings(appContext).state()) }

    /** Lance l'adresse à la position donnée avec un journal neuf. */
    fun play(url: String, positionMs: Long) {
        urlCourante = url
        journal = PlaybackJournal()
        imagesPerdues = 0L
        compteursImages.nouvelleLecture()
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

    /** Applique tout de suite un réglage du son à la lecture en cours. */
    fun appliquerSon(state: EqualizerSettings.State) {
        equalizer.update(state)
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

    /** Choisit la piste de sous-titres par sa langue. */
    fun selectSubtitleTrack(option: TrackOption) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setPreferredTextLanguage(option.group.formats[option.index].language)
            .build()
        noteJournal("Sous-titres : ${option.label}")
    }

    /** Choisit la piste audio par sa langue. */
    fun selectAudioTrack(option: TrackOption) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(option.group.formats[option.index].language)
            .build()
        noteJournal("Piste audio : ${option.label}")
    }

    /** Une piste proposée au choix : son groupe, son rang dans le groupe, son nom, choisie ou non. */
    class TrackOption(val group: TrackGroup, val index: Int, val label: String, val selected: Boolean)
}
