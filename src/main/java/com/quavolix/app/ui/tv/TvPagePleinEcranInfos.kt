/*
 * Builds and refreshes what is shown about the playing channel: a multi-line text summary of the
 * channel, its guide programs and audio/video details, plus the fullscreen top bar with channel,
 * program, clock and end time. The summary can be shown in a standalone dialog or in a fullscreen
 * modal panel. Every function is an extension on TvPage and reads its shared state: channels,
 * playingChannelIndex, currentEpgPrograms, currentProgram, playerEngine and the fullscreen view
 * fields. buildFullscreenTop assigns the top-bar text fields that refreshFullscreenStatus later
 * writes into, and the refresh returns early while fullscreenOverlay is null.
 */
package com.quavolix.app.ui.tv

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.equalizer.EqualizerPresets
import com.quavolix.app.equalizer.EqualizerSettings
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.PageInfosLecteur
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.showUnique
import java.util.Date
import java.util.Locale
import kotlin.Pair
/**
 * Assembles the summary in a fixed order (name, guide source, current, next, video, audio,
 * subtitles, stream lines) and joins it with newlines; blank pieces are skipped, so an unknown
 * channel still yields the fallback lines.
 */
internal fun TvPage.buildChannelInformation(): String {
    val channel = channels.getOrNull(playingChannelIndex)
    val channelName = channel?.let { NomChaine.affiche(it) }.orEmpty()
    val now = System.currentTimeMillis()
    val current = currentProgramAt(currentEpgPrograms, now)
    // Next program: the earliest one starting after the current program (or now).
    val next = currentEpgPrograms
        .filter { item -> (item.startMillis ?: Long.MAX_VALUE) > (current?.startMillis ?: now) }
        .minByOrNull { item -> item.startMillis ?: Long.MAX_VALUE }
    // Entries without a start time count as Long.MAX_VALUE, so they pass the filter above but lose
    // to any dated program in minByOrNull.
    val lines = mutableListOf<String>()
    if (channelName.isNotBlank()) { lines.add(channelName) }
    if (currentEpgSourceLabel.isNotBlank()) { lines.add(Tr.f("EPG : %1\$s", currentEpgSourceLabel)) }
    if (current != null) {
        // A missing start or end becomes an empty string, and the range suffix is dropped only
        // when both are missing, so a start of 20:00 with no end shows "  20:00–".
        val start = current.startMillis?.let { value -> timeFormat.format(Date(value)) }.orEmpty()
        val end = current.endMillis?.let { value -> timeFormat.format(Date(value)) }.orEmpty()
        lines.add(
            Tr.f(
                "En cours : %1\$s%2\$s",
                current.title,
                if (start.isBlank() && end.isBlank()) { "" } else { "  $start–$end" }
            )
        )
    } else {
        lines.add(Tr.t("En cours : programme indisponible"))
    }
    if (next != null) {
        val nextStart = next.startMillis?.let { value -> timeFormat.format(Date(value)) }.orEmpty()
        lines.add(
            Tr.f(
                "Ensuite : %1\$s%2\$s",
                next.title,
                if (nextStart.isBlank()) { "" } else { Tr.f("  à %1\$s", nextStart) }
            )
        )
    }
    // When resumeMedia returns null, one placeholder line stands in for the video, audio and
    // subtitle lines.
    val media = playerEngine.resumeMedia()
    if (media != null) {
        // Each part is kept only when valid: a resolution needs both sides positive (1920 and 1080
        // give "1920×1080"), and the frame rate must be finite and positive. Locale.US fixes the
        // decimal point, so 25 shows as "25.00 fps" on any device locale.
        val video = listOf(
            media.width.takeIf { value -> value > 0 && media.height > 0 }?.let { "${media.width}×${media.height}" },
            media.frameRate.takeIf { value -> value.isFinite() && value > 0f }?.let { String.format(Locale.US, "%.2f fps", it) },
            media.videoMimeType?.takeIf { value -> value.isNotBlank() }
        ).filterNotNull()
        if (video.isNotEmpty()) { lines.add(Tr.f("Vidéo : %1\$s", video.joinToString(" • "))) }
        // Audio parts are the MIME type, the label of the selected track and a channel count such
        // as "2 ch"; distinct() below drops a label equal to the MIME type.
        val audio = listOf(
            media.audioMimeType?.takeIf { value -> value.isNotBlank() },
            playerEngine.pistesAudio().firstOrNull { track -> track.selected }?.label?.takeIf { value -> value.isNotBlank() },
            media.audioChannels.takeIf { value -> value > 0 }?.let { "$it ch" }
        ).filterNotNull()
        if (audio.isNotEmpty()) { lines.add(Tr.f("Audio : %1\$s", audio.distinct().joinToString(" • "))) }
        // Lists every subtitle track, not only the selected one, joined with the default ", "
        // separator.
        val subtitles = playerEngine.pistesSousTitres()
        lines.add(
            if (subtitles.isEmpty()) { Tr.t("Sous-titres : aucun") } else { Tr.f("Sous-titres : %1\$s", subtitles.joinToString { track -> track.label }) }
        )
    } else {
        lines.add(Tr.t("Informations A/V : détection en cours"))
    }
    // Stream lines come last; if lignesFlux throws, the error is logged through Erreurs.noter and
    // an empty list is used, so the rest of the summary still shows.
    lines.addAll(
        runCatching { playerEngine.lignesFlux(currentStreamUrl.orEmpty()) }
            .onFailure { error -> Erreurs.noter("tv", "lire les informations du flux", error) }
            .getOrDefault(emptyList())
    )
    return lines.joinToString("\n")
}

/**
 * The left column takes the remaining width through weight 1 and holds channel and program; the
 * right column stacks clock, end time and an initially hidden cache line. Assigning the
 * fullscreen*Text fields here is what lets refreshFullscreenStatus update them later.
 */
internal fun TvPage.buildFullscreenTop(): View =
    LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
        // A top-to-bottom fade from nearly opaque black to transparent keeps white text readable
        // over video; the larger bottom padding leaves room for the fade below the text.
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.argb(225, 0, 0, 0), Color.argb(150, 0, 0, 0), Color.TRANSPARENT)
        )
        setPadding(
            ui.vw(0.04f),
            ui.vh(0.04f),
            ui.vw(0.04f),
            ui.vh(0.09f)
        )
        addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                fullscreenChannelText = buildFullscreenTopLine(0.042f, strong = true).also { text ->
                    if (toon) { Toon.titre(ui, text) }
                }
                fullscreenProgramText = buildFullscreenTopLine(0.024f, alpha = 215).apply {
                    setPadding(0, ui.vh(0.01f), 0, 0)
                }
                addView(fullscreenChannelText)
                addView(fullscreenProgramText)
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
        addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.END
                fullscreenClockText = buildFullscreenTopLine(0.046f, strong = true).apply {
                    gravity = Gravity.END
                }
                fullscreenEndText = buildFullscreenTopLine(0.021f, alpha = 215).apply {
                    gravity = Gravity.END
                    setPadding(0, ui.vh(0.008f), 0, 0)
                }
                addView(fullscreenClockText, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ))
                addView(fullscreenEndText, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ))
                fullscreenCacheText = buildFullscreenTopLine(0.019f, alpha = 200).apply {
                    gravity = Gravity.END
                    visibility = View.GONE
                    setPadding(0, ui.vh(0.006f), 0, 0)
                }
                addView(fullscreenCacheText, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ))
                // Removing before posting leaves only one pending cacheTick when the bar is
                // rebuilt, instead of stacking one per build.
                this@buildFullscreenTop.handler.removeCallbacks(cacheTick)
                this@buildFullscreenTop.handler.post(cacheTick)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = ui.vw(0.02f) }
        )
    }

/**
 * Shared style for top-bar text: white at the given alpha via AppTheme.ink, size as a screen
 * fraction via ui.textPx, one line ellipsized at the end so a long name cannot push the clock
 * aside.
 */
private fun TvPage.buildFullscreenTopLine(
    sizeFactor: Float,
    strong: Boolean = false,
    alpha: Int = 255
): TextView =
    TextView(activity).apply {
        setTextColor(AppTheme.ink(Color.argb(alpha, 255, 255, 255)))
        ui.textPx(this, sizeFactor)
        if (strong) { setTypeface(typeface, android.graphics.Typeface.BOLD) }
        includeFontPadding = false
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

/**
 * Moves the list selection onto the channel being played. If playingChannelIndex is out of range,
 * channelIndex is clamped into the list instead, so with 10 channels an index of 12 becomes 9; the
 * early return matters because coerceIn(0, -1) throws on an empty list.
 */
internal fun TvPage.focusPlayingChannel() {
    if (channels.isEmpty()) { return }
    val playingIndex = playingChannelIndex.takeIf { index -> index in channels.indices }
        ?: channelIndex.coerceIn(0, channels.lastIndex)
    channelIndex = playingIndex
    updateChannelSelection(true)
    channelList.requestFocus()
    channelList.setSelection(playingIndex)
}

internal fun TvPage.refreshFullscreenStatus() {
    if (fullscreenOverlay == null) { return }
    // A negative playing index falls back to channelIndex; an index past the list end gives null
    // and an empty channel name.
    val channel = channels.getOrNull(playingChannelIndex.takeIf { index -> index >= 0 } ?: channelIndex)
    fullscreenChannelText?.text = channel?.let { NomChaine.affiche(it) }.orEmpty()
    val program = currentProgram
    val startAt = timelineProgramStart()
    val endAt = timelineProgramEnd()
    val usefulProgram = program?.title?.takeIf { value -> value.isNotBlank() } ?: Tr.t("Programme indisponible")
    fullscreenProgramText?.text = usefulProgram
    fullscreenClockText?.text = timeFormat.format(Date())
    fullscreenEndText?.text = endAt?.let { value ->
        Tr.f("Fin du programme à %1\$s", timeFormat.format(Date(value)))
    } ?: Tr.t("En direct")
    fullscreenStopText?.text = endAt?.let { value -> timeFormat.format(Date(value)) } ?: "--:--"
    // While the timeline is being edited, the start label and the bar are left untouched so this
    // periodic refresh does not overwrite the edit.
    if (fullscreenTimeline?.editing != true) {
        fullscreenStartText?.text = startAt?.let { value -> timeFormat.format(Date(value)) } ?: "--:--"
        // Without a timeline view, the plain progress bar is set from programProgress instead.
        fullscreenTimeline?.refresh() ?: run {
            fullscreenProgramBar?.progress = programProgress(program)
        }
    }
    val tracks = playerEngine.pistesAudio()
    // Prefers the selected audio track, then the first track, then a generic label.
    fullscreenAudioChip?.text =
        "🔊  " + (tracks.firstOrNull { it.selected }?.label ?: tracks.firstOrNull()?.label ?: Tr.t("Piste audio"))
    val subtitleTrack = playerEngine.pistesSousTitres().firstOrNull { it.selected }
    fullscreenSubtitleChip?.text =
        "💬  " + (subtitleTrack?.label?.let { Tr.f("Sous-titres : %1\$s", it) } ?: Tr.t("Sans sous-titres"))
    // Equalizer settings are read anew on every refresh, so a change made elsewhere shows up on
    // the next call.
    val equalizerState = EqualizerSettings(activity).state()
    fullscreenSoundChip?.text =
        if (equalizerState.enabled) { Tr.f("Son : %1\$s", EqualizerPresets.label(equalizerState.presetId)) } else { Tr.t("Son normal") }
}

internal fun TvPage.showChannelInformation() {
    val dialog = Dialog(activity).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
    val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // The toon style adds 5 dp of extra bottom padding on top of the base padding.
        setPadding(
            ui.vw(0.02f),
            ui.vh(0.018f),
            ui.vw(0.02f),
            ui.vh(0.018f) + if (toon) { ui.dp(5f) } else { 0 }
        )
        background = if (toon) { Toon.carte(ui, Toon.CREME, 22f, 3, 5) } else { ui.roundedBackground(AppTheme.fill(Color.WHITE), 18f, AppTheme.line(Color.rgb(224, 230, 239)), 1) }
    }
    content.addView(
        TextView(activity).apply {
            text = Tr.t("Informations")
            setTextColor(if (toon) Toon.ENCRE else AppTheme.ink(Color.rgb(17, 28, 55)))
            pageText(this, 0.021f)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            includeFontPadding = false
        }
    )
    content.addView(
        TextView(activity).apply {
            text = buildChannelInformation()
            setTextColor(if (toon) Toon.ENCRE_DOUCE else AppTheme.ink(Color.rgb(69, 79, 99)))
            pageText(this, 0.016f)
            includeFontPadding = false
            setPadding(0, ui.vh(0.012f), 0, ui.vh(0.014f))
        }
    )
    // The correction button appears only when playingChannelIndex points at a channel; its click
    // dismisses the dialog before crayonChaine opens.
    val channel = channels.getOrNull(playingChannelIndex)
    if (channel != null) {
        content.addView(
            Button(activity).apply {
                text = Tr.t("✎  Corriger le nom ou le guide")
                setAllCaps(false)
                isFocusable = true
                background = ui.focusableButtonBackground()
                if (toon) { Toon.filtre(ui, this) }
                setOnClickListener {
                    dialog.dismiss()
                    crayonChaine(channel)
                }
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.vh(0.052f)).apply { bottomMargin = ui.vh(0.01f) }
        )
    }
    content.addView(
        Button(activity).apply {
            text = Tr.t("FERMER")
            setAllCaps(false)
            isFocusable = true
            background = ui.focusableButtonBackground()
            if (toon) { Toon.filtre(ui, this) }
            setOnClickListener { dialog.dismiss() }
            // Back, D-pad center and Enter close the dialog on key down; other keys return false
            // so focus navigation keeps working.
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    dialog.dismiss()
                    true
                } else {
                    false
                }
            }
        },
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.vh(0.052f))
    )
    dialog.setContentView(content)
    // The window is styled once it is shown: a transparent background lets the rounded content
    // background show, the width is 52% of the screen, and focus goes to the last child, the close
    // button.
    dialog.setOnShowListener {
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ui.vw(0.52f), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        content.getChildAt(content.childCount - 1)?.requestFocus()
    }
    dialog.showUnique()
}

/**
 * Same summary in the fullscreen modal. The panel receives a function that rebuilds the lines
 * rather than fixed text, and the correction row is added only when playingChannelIndex is valid,
 * even though the title uses the channelIndex fallback.
 */
internal fun TvPage.showInfosPage(view: View?) {
    if (fullscreenOverlay == null) { return }
    val channel = channels.getOrNull(playingChannelIndex.takeIf { index -> index >= 0 } ?: channelIndex)
    val channelName = channel?.let { NomChaine.affiche(it) }.orEmpty()
    val panel = PageInfosLecteur.creer(
        activity,
        ui,
        ui.highlightColor(),
        if (channelName.isBlank()) { Tr.t("Informations") } else { channelName },
        Tr.t("ⓘ Infos A/V"),
        { buildChannelInformation().lines() },
        { closeFullscreenModal() },
        channels.getOrNull(playingChannelIndex)?.let { current ->
            Pair(
                Tr.t("✎  Corriger le nom ou le guide")
            ) {
                closeFullscreenModal()
                crayonChaine(current)
            }
        }
    )
    // The panel opens at 0.88, anchored on the view that triggered it, with the panel's own close
    // action.
    openFullscreenModal(panel.vue, view, panel.fermer, 0.88f)
}

internal fun TvPage.updateFullscreenInfo() {
    fullscreenInfoText?.text = buildChannelInformation()
}

/**
 * Both the short and long labels follow player.isPlaying at call time, so this must run again
 * after each play/pause change.
 */
internal fun TvPage.updateFullscreenPlayLabel() {
    fullscreenSetLabel(
        fullscreenPlayButton,
        if (player.isPlaying) { "❚❚" } else { "▶" },
        if (player.isPlaying) { Tr.t("❚❚ Pause") } else { Tr.t("▶ Lire") }
    )
}

/**
 * Without a usable program window (a missing start or end, or end <= start such as 20:00–20:00),
 * the bar is reset to 0 and the fullscreen refresh is skipped.
 */
internal fun TvPage.updateProgress() {
    val program = currentProgram
    val start = program?.startMillis
    val end = program?.endMillis
    if (start == null || end == null || end <= start) {
        progress.progress = 0
        updateModernFocusedProgress()
        return
    }
    // The fullscreen status refreshes here only while the overlay exists and its controls are
    // visible.
    if (fullscreenOverlay != null && fullscreenControlsShown) { refreshFullscreenStatus() }
    progress.progress = programProgress(program)
    updateModernFocusedProgress()
}
