/*
 * Drives what the fullscreen VOD player shows on screen: status labels, the track and sound chips,
 * the centre badge, the loading splash, the control blocks and focus recovery. showControls fades
 * the top and bottom blocks in, then refreshes the status, chips and badge and restarts the
 * auto-hide countdown through touch. hideControls fades the blocks out and moves focus to the
 * overlay. The functions share the player's handler, which queues the autoHide and splashTimeout
 * callbacks, and the skip fields skipPending, skipTargetMs and skipBaseMs, so several views show a
 * pending seek target instead of the live position.
 */
package com.quavolix.app.vod.player

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import com.quavolix.app.arriereplan.ArrierePlan
import com.quavolix.app.arriereplan.Lecture
import com.quavolix.app.equalizer.EqualizerPresets
import com.quavolix.app.equalizer.EqualizerSettings
import com.quavolix.app.i18n.Tr
import com.quavolix.app.moteur.EtatCache
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.Viewport
import java.util.Date
import kotlin.math.abs

/** Restarts the auto-hide countdown of the controls (7 s). */
fun VodFullscreenPlayer.touch() {
    // Removing the callback before posting keeps only one autoHide queued, so repeated calls push
    // the deadline back instead of stacking hides.
    handler.removeCallbacks(autoHide)
    handler.postDelayed(autoHide, 7000L)
}

/**
 * Compares against the translated label, so a null provider or null info gives false.
 */
fun VodFullscreenPlayer.isSeries(): Boolean =
    infoProvider?.invoke()?.kindLabel == Tr.t("Série")

fun VodFullscreenPlayer.controlsVisible(): Boolean =
    bottomBlock?.visibility == View.VISIBLE

/**
 * Auto-hide is blocked while a modal is open, while the timeline is being edited, or while a skip
 * is pending. A missing timeline counts as not editing.
 */
fun VodFullscreenPlayer.canAutoHide(): Boolean =
    isOpen && modal == null && timeline?.editing != true && !skipPending

fun VodFullscreenPlayer.showSplash(series: Boolean) {
    val splashView = splash ?: return
    splashView.show(
        when {
            // Replay is tested first, so a replay gets its own message even when series is true.
            infoProvider?.invoke()?.kindLabel == Tr.t("Replay") -> Tr.t("Je prépare votre replay…")
            series -> Tr.t("Je prépare votre épisode…")
            else -> Tr.t("Je prépare votre film…")
        },
    )
    // Clearing the earlier timeout means reopening the splash restarts the full 90 s window.
    handler.removeCallbacks(splashTimeout)
    // Splash gives up after 90 s.
    handler.postDelayed(splashTimeout, 90000L)
}

fun VodFullscreenPlayer.hideSplash() {
    handler.removeCallbacks(splashTimeout)
    splash?.hide()
}

/** Refreshes the transport labels, the clock, the end time and the playback state pill. */
fun VodFullscreenPlayer.refreshStatus() {
    if (!isOpen) return
    // A non-positive duration becomes 0, which selects the "Durée inconnue" text below and the
    // "--:--" remaining label.
    val duration = horloge.duree().takeIf { it > 0 } ?: 0L
    val position = horloge.position().coerceAtLeast(0)
    timeline?.refresh()
    // While the timeline is being dragged, the labels are left alone; during a pending skip they
    // show the target instead of the live position.
    if (timeline?.editing != true) updateTimeLabels(if (skipPending) skipTargetMs else position)
    val now = System.currentTimeMillis()
    clockText?.text = clock.format(Date(now))
    val endInfo =
        if (duration > 0L) {
            // For example, duration 5 400 000 ms and position 1 800 000 ms give end 3 600 000 ms,
            // so "Fin à" shows the clock one hour from now.
            val end = (duration - position).coerceAtLeast(0L)
            Tr.f("Durée %1\$s   ·   Fin à %2\$s", VodFullscreenPlayer.formatTime(duration), clock.format(Date(now + end)))
        } else {
            Tr.t("Durée inconnue")
        }
    // The lambda builds the cache line from player.currentPosition and appends a tunnel note when
    // the engine reports tunnelling.
    endText?.text = TextesLecteur.INSTANCE.finEtCache(horloge !is HorlogeExo, endInfo) {
        EtatCache(player.currentPosition, 8000L, 60000L, 1f, false).texte() +
            (if (engine.enTunnel()) "  ·  " + Tr.t("tunnel actif") else "")
    }

    engine.releverSauts()
    // A clock that is not HorlogeExo is reported as a replay before the series and film checks
    // run.
    ArrierePlan.etatLecture(
        when {
            horloge !is HorlogeExo -> Lecture.REPLAY
            isSeries() -> Lecture.SERIE
            else -> Lecture.FILM
        },
        player.currentPosition,
        engine.journal?.sauts?.nombre() ?: 0,
        engine.journal?.interruptions() ?: 0,
    )

    // Playback states: 1 = idle, 2 = buffering, 4 = ended.
    val (state, stateColor) =
        when {
            // The branch order sets the priority: an error only when failed and back to idle, then
            // ended, then buffering, and only then playing or paused.
            failed && player.playbackState == 1 -> Tr.t("⚠  Erreur") to Color.rgb(200, 60, 60)

            player.playbackState == 4 -> Tr.t("■  Terminé") to Color.rgb(90, 98, 115)

            player.playbackState == 2 -> Tr.t("⏳  Chargement…") to Color.rgb(214, 140, 20)

            player.isPlaying -> Tr.t("▶  Lecture") to accent

            else -> Tr.t("❚❚  Pause") to Color.rgb(90, 98, 115)
        }
    stateText?.text = state
    stateText?.background = ui.roundedBackground(stateColor, 12f)
    // The Toon theme replaces the rounded background with a sticker. An accent sticker gets
    // surAccent text, and every other colour gets ENCRE.
    if (toon) {
        val etiquette =
            when {
                failed && player.playbackState == 1 -> Color.rgb(255, 107, 107)

                player.playbackState == 4 -> Toon.CREME2

                player.playbackState == 2 -> Toon.JAUNE

                player.isPlaying -> accent

                else -> Toon.CYAN
            }
        stateText?.background = Toon.autocollant(ui, etiquette)
        stateText?.setTextColor(if (etiquette == accent) Toon.surAccent(accent) else Toon.ENCRE)
    }
    // The button shows the action that toggles the current state: pause while playing, play
    // otherwise.
    playButton?.let { button ->
        setControlLabel(
            button,
            if (player.isPlaying) "❚❚" else "▶",
            if (player.isPlaying) Tr.t("Pause") else Tr.t("Lecture"),
        )
    }
}

/**
 * Refreshes the elapsed and remaining time labels, each with its wall-clock time on a second line.
 */
fun VodFullscreenPlayer.updateTimeLabels(position: Long) {
    // On phones, tempsTelephone handles the labels and nothing below runs.
    if (Viewport.telephone) return tempsTelephone(position)
    val duration = horloge.duree().takeIf { it > 0 } ?: 0L
    val now = System.currentTimeMillis()
    val remaining = (duration - position).coerceAtLeast(0L)
    // The second line shows when playback would have started, which is now minus the position,
    // clamped at 0. For example, 600 000 ms played at 20:30 gives "début 20:20".
    elapsedText?.text = twoLines(
        VodFullscreenPlayer.formatTime(position),
        Tr.f("début %1\$s", clock.format(Date(now - position.coerceAtLeast(0L)))),
    )
    remainingText?.text =
        if (duration > 0L) {
            twoLines("−" + VodFullscreenPlayer.formatTime(remaining), Tr.f("fin %1\$s", clock.format(Date(now + remaining))))
        } else {
            "--:--"
        }
}

/**
 * Time label with a smaller, regular-weight second line.
 */
fun VodFullscreenPlayer.twoLines(top: String, bottom: String): CharSequence =
    SpannableStringBuilder(top).apply {
        append("\n")
        // from marks where the second line begins, so both spans cover only that line.
        val from = length
        append(bottom)
        setSpan(RelativeSizeSpan(0.7f), from, length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSpan(
            StyleSpan(android.graphics.Typeface.NORMAL),
            from,
            length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }

/**
 * Refreshes the audio, subtitle and sound chips from the current tracks and equalizer settings.
 */
fun VodFullscreenPlayer.refreshChips() {
    if (!isOpen) return
    val audios = engine.audioTracks()
    // The chip uses the selected track, otherwise the first track, otherwise the generic "Piste
    // audio" when there are no tracks.
    audioChip?.text = "🔊  " + (audios.firstOrNull { it.selected }?.label ?: if (audios.isEmpty()) Tr.t("Piste audio") else audios.first().label)
    val subs = engine.subtitleTracks()
    // A selected embedded subtitle wins. Otherwise the chip shows the online source if it is
    // active, or "Sans sous-titres".
    subtitleChip?.text = "💬  " + (
        subs.firstOrNull { it.selected }?.label?.let { Tr.f("Sous-titres : %1\$s", it) }
            ?: Tr.t(if (onlineSubtitles?.isActive() == true) "Sous-titres : OpenSubtitles" else "Sans sous-titres")
        )
    // Equalizer settings are read again on every refresh, so changes made elsewhere show up at the
    // next call.
    val equalizer = EqualizerSettings(activity).state()
    soundChip?.text = if (equalizer.enabled) Tr.f("Son : %1\$s", EqualizerPresets.label(equalizer.presetId)) else Tr.t("Son normal")
    soundChip?.setTextColor(if (equalizer.enabled) 0xFFFFFFFF.toInt() else VodFullscreenPlayer.INK_SOFT)
    soundChip?.background = if (equalizer.enabled) {
        ui.roundedBackground(accent, 14f)
    } else {
        ui.roundedBackground(AppTheme.fill(0xFFE9EEF5.toInt()), 14f)
    }
    if (toon) {
        soundChip?.setTextColor(if (equalizer.enabled) Toon.surAccent(accent) else Toon.ENCRE)
        soundChip?.background = Toon.autocollant(ui, if (equalizer.enabled) accent else Toon.CREME2)
    }
}

/** Centre badge: other player opening, pending skip preview, or paused playback. */
fun VodFullscreenPlayer.refreshCenterBadge() {
    val badge = centerBadge ?: return
    // The priority runs: other player opening, then skip preview, then the pause notice.
    if (autreLecteurAffiche) {
        badge.text = Tr.t("Ouverture de l'autre lecteur…")
        badge.visibility = View.VISIBLE
        return
    }
    if (skipPending) {
        // For example, base 600 000 ms and target 630 000 ms give delta +30 000, the forward
        // arrow, formatTime(30 000), then the target time.
        val delta = skipTargetMs - skipBaseMs
        val arrow = if (delta >= 0) "⏩  +" else "⏪  −"
        badge.text = arrow + VodFullscreenPlayer.formatTime(abs(delta)) + "   →   " + VodFullscreenPlayer.formatTime(skipTargetMs)
        badge.visibility = View.VISIBLE
        return
    }
    // Playback state 4 = ended.
    if (isOpen && controlsVisible() && !player.isPlaying && player.playbackState != 4) {
        badge.text = Tr.t("❚❚   En pause")
        badge.visibility = View.VISIBLE
    } else {
        badge.visibility = View.GONE
    }
}

fun VodFullscreenPlayer.showControls(
    focus: Boolean,
    anchor: View? = null,
) {
    // Nothing happens while the player is closed or a modal owns the screen.
    if (!isOpen || modal != null) return
    // Both blocks fade together.
    listOfNotNull(topBlock, bottomBlock).forEach { block ->
        block.animate().cancel()
        // Only hidden blocks restart from alpha 0, so a block caught mid-fade resumes from its
        // current alpha.
        if (block.visibility != View.VISIBLE) {
            block.alpha = 0f
            block.visibility = View.VISIBLE
        }
        if (block.alpha < 1f) block.animate().alpha(1f).setDuration(200).start()
    }
    refreshStatus()
    refreshChips()
    refreshCenterBadge()
    touch()
    // Focus is posted so it lands after layout, and open/modal are checked again at that moment.
    // The target is chosen in order: the anchor, then the last focused control if still attached
    // and visible (⏭ hides on the last episode), then the play button.
    if (focus) {
        (anchor ?: lastControlFocus?.takeIf { it.isAttachedToWindow && it.visibility == View.VISIBLE } ?: playButton)?.let { target ->
            target.post { if (isOpen && modal == null) target.requestFocus() }
        }
    }
}

/** Hide the whole overlay (top and bottom). */
fun VodFullscreenPlayer.hideControls() {
    // The overlay stays visible while a modal is open.
    if (modal != null) return
    handler.removeCallbacks(autoHide)
    // Cancel any timeline preview.
    timeline?.cancelPreview()
    // The end action hides a block only if it is still at alpha 0 and the player is open, so a
    // showControls during the 450 ms fade keeps it visible.
    listOfNotNull(topBlock, bottomBlock).forEach { block ->
        block.animate().alpha(0f).setDuration(450)
            .withEndAction { if (isOpen && block.alpha == 0f) block.visibility = View.GONE }.start()
    }
    // The badge is kept during a pending skip because it carries the skip preview.
    if (!skipPending) centerBadge?.visibility = View.GONE
    // Focus moves to the overlay so key events still reach the player once the controls are gone.
    overlay?.requestFocus()
}

/** Brings the focus back inside the player overlay when it has escaped elsewhere. */
fun VodFullscreenPlayer.reprendreFocus() {
    val root = overlay ?: return
    if (!activity.hasWindowFocus()) return
    if (splash?.isShowing() == true) return
    var current = activity.currentFocus
    if (current != null) {
        // Walk up from the focused view to see whether it already lies inside the overlay.
        var parent = current.parent
        // Climbs parents until it reaches the overlay root or runs out of View parents.
        while (current != root && parent is View) {
            current = parent
            parent = current.parent
        }
        if (current == root) return
    }
    val modalView = modal
    // A modal takes precedence over the controls for focus.
    if (modalView != null) {
        modalView.requestFocus()
        return
    }
    if (controlsVisible()) {
        // The last focused control is reused only if it is still attached and visible; otherwise
        // focus goes to the play button.
        val target = lastControlFocus?.takeIf { it.isAttachedToWindow && it.visibility == View.VISIBLE } ?: playButton
        target?.requestFocus()
    } else {
        root.requestFocus()
    }
}
