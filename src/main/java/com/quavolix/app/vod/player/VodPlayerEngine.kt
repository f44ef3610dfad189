/*
 * The VOD playback engine: owns the ExoPlayer that the fullscreen player shows, starts a film at a
 * position, stops it, and keeps the journal, counters and rules that the vod.player files read.
 */
package com.quavolix.app.vod.player

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer

class VodPlayerEngine(context: Context) {
    internal val appContext: Context = context.applicationContext ?: context

    var player: ExoPlayer = ExoPlayer.Builder(appContext).build()
        private set

    /** Une piste proposée au choix : son groupe, son rang dans le groupe, son nom, choisie ou non. */
    class TrackOption(val group: Any?, val index: Int, val label: String, val selected: Boolean)
}
