/*
 * Shows the subtitle cue for the current playback position in a styled TextView by polling on the
 * main thread. show() stores the cues and offset, resets the rendered cue and starts a tick that
 * reposts itself every TICK_MS. Each tick looks up the cue at position plus offset and touches the
 * view only when that cue changes. shift() changes the offset for later ticks, and clear() or
 * release() stop the loop and hide the view.
 */
package com.quavolix.app.opensubtitles

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.quavolix.app.ui.common.UiKit

/**
 * Affiche les sous-titres en ligne dans un TextView qu'un tick met à jour
 * depuis la position de lecture.
 */
class OnlineSubtitleOverlay(
    activity: Activity,
    private val positionMs: () -> Long,
) {
    /**
     * Created hidden in init; the caller has to attach it to a layout.
     */
    val view: TextView
    private val ui = UiKit(activity, true)
    private val handler = Handler(Looper.getMainLooper())

    private var cues: SubtitleCues? = null
    var offsetMs: Long = 0L
        private set
    /**
     * The last cue rendered; setting it to null makes the next tick re-render even when the cue is
     * unchanged.
     */
    private var shown: SubtitleCues.Cue? = null

    init {
        view = TextView(activity).apply {
            setTextColor(Color.WHITE)
            ui.textPx(this, 0.034f)
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setIncludeFontPadding(false)
            setShadowLayer(8f, 0f, 0f, Color.BLACK)
            setPadding(ui.vw(0.012f), ui.vh(0.006f), ui.vw(0.012f), ui.vh(0.006f))
            background = ui.roundedBackground(Color.argb(0x6E, 0, 0, 0), 12f)
            maxLines = 4
            maxWidth = ui.vw(0.80f)
            visibility = View.GONE
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            // Once clear() has nulled cues, a tick that is already queued returns here without
            // reposting, which ends the loop.
            val c = cues ?: return
            val cue = c.at(positionMs() + offsetMs)
            // Comparison by reference, so the same Cue instance on consecutive ticks leaves the
            // view untouched.
            if (cue !== shown) {
                shown = cue
                view.apply {
                    if (cue == null) visibility = View.GONE
                    else {
                        text = cue.text
                        visibility = View.VISIBLE
                    }
                }
            }
            // 200 ms gives about five lookups per second.
            handler.postDelayed(this, TICK_MS)
        }
    }

    /** Active l'affichage des cues avec le décalage donné. */
    fun show(cues: SubtitleCues, offsetMs: Long) {
        // Removing any queued tick first keeps repeated show() calls from running two loops at
        // once.
        handler.removeCallbacks(tick)
        this.cues = cues
        this.offsetMs = offsetMs
        shown = null
        handler.post(tick)
    }

    fun isActive(): Boolean = cues != null

    /** Ajoute deltaMs au décalage, retourne le décalage total. */
    fun shift(deltaMs: Long): Long {
        offsetMs += deltaMs
        // Nothing is posted here; the new offset takes effect on the next scheduled tick.
        shown = null
        return offsetMs
    }

    fun clear() {
        // Stopping the tick before hiding the view keeps a queued tick from showing text again.
        handler.removeCallbacks(tick)
        cues = null
        shown = null
        view.visibility = View.GONE
    }

    fun release() = clear()

    private companion object {
        const val TICK_MS = 200L
    }
}
