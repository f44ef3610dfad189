/*
 * Builds the fullscreen player's modal windows for audio tracks, subtitles, the sleep timer, the
 * equalizer and extra settings, and opens and closes them. Each show function builds a card with
 * modalPanel and modalButton, chains up/down focus with wireVerticalFocus, then passes it to
 * openFullscreenModal. That function hides the fullscreen controls, wraps the card in a dimmed
 * full-size overlay and records the overlay, anchor and panel in shared TvPage fields.
 * closeFullscreenModal clears those fields, saves the focused row under the anchor's id and gives
 * focus back to the anchor. Only one modal is shown at a time.
 */
package com.quavolix.app.ui.tv

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.equalizer.EqualizerPanel
import com.quavolix.app.i18n.Tr
import com.quavolix.app.playback.SleepTimer
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.ModalFocus
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.boutonModal

fun TvPage.closeFullscreenModal() {
    // With no modal open this returns at once, so a second close (for example a button handler
    // racing an outside tap) changes nothing.
    val overlay = fullscreenModalOverlay ?: return
    // Falls back to the Plus button when the anchor has left the view tree, so focus never goes
    // back to a detached view.
    val returnFocus = fullscreenModalReturnFocus?.takeIf { it.parent != null } ?: fullscreenPlusButton
    modalPanelView?.let { panel ->
        val targets = ModalFocus.targets(panel)
        val current = activity.currentFocus
        val index = targets.indexOf(current)
        // Nothing is saved when focus is outside the targets (index -1) or there is no return
        // view.
        if (index >= 0) returnFocus?.id?.let { modalFocusPositions[it] = index }
    }
    modalPanelView = null
    (overlay.parent as? ViewGroup)?.removeView(overlay)
    // Clearing this makes any focus request still pending from openFullscreenModal see a different
    // overlay and skip itself.
    fullscreenModalOverlay = null
    fullscreenModalReturnFocus = null
    habillage?.fenetreFermee()
    showFullscreenControls(true, returnFocus)
}

fun TvPage.modalButton(
    text: String,
    selected: Boolean = false,
    handler: () -> Unit
): Button = boutonModal(activity, ui, toon, text, selected, handler)

fun TvPage.modalPanel(title: String): LinearLayout {
    val home = activity
    val pane = LinearLayout(home).apply {
        orientation = LinearLayout.VERTICAL
        // Padding is a fraction of the view size. The toon style adds 6dp at the bottom, which
        // lines up with the card built just below.
        setPadding(
            ui.vw(.02f),
            ui.vh(.018f),
            ui.vw(.02f),
            ui.vh(.018f) + if (toon) ui.dp(6f) else 0
        )
        background = if (toon) Toon.carte(ui, Toon.CREME, 24f, 3, 6)
        else ui.roundedBackground(
            AppTheme.fill(Color.argb(226, 250, 251, 253)),
            20f,
            AppTheme.fill(Color.argb(220, 224, 230, 239)),
            1
        )
    }
    return pane.also { panel ->
        panel.addView(TextView(home).apply {
            text = title
            setTextColor(if (toon) Toon.ENCRE else AppTheme.ink(Color.rgb(17, 28, 55)))
            ui.textPx(this, .021f)
            setTypeface(typeface, Typeface.BOLD)
            includeFontPadding = false
            setPadding(ui.vw(.004f), 0, 0, ui.vh(.014f))
        })
    }
}

fun TvPage.openFullscreenModal(
    panel: View,
    anchor: View?,
    focus: View?,
    widthPercent: Float = .66f
) {
    // Without the fullscreen host there is nowhere to attach the modal, so nothing changes.
    val host = fullscreenOverlay ?: return
    controlsIdle.cancel()
    fullscreenControlsShown = false
    // Cancels any running fade and resets alpha, so the hidden controls come back fully opaque
    // when shown again.
    fullscreenControlsView?.animate()?.cancel()
    fullscreenControlsView?.alpha = 1f
    fullscreenControlsView?.visibility = View.GONE
    (fullscreenModalOverlay?.parent as? ViewGroup)?.removeView(fullscreenModalOverlay)
    val overlay = FrameLayout(activity).apply {
        setBackgroundColor(Color.argb(82, 0, 0, 0))
        isFocusable = true
        isFocusableInTouchMode = true
        // Un appui commencé et relâché hors du panneau ferme la fenêtre.
        var outsideGesture = false
        // The panel is a direct child of this overlay, so its bounds and the event coordinates are
        // in the same space.
        setOnTouchListener { _, event ->
            val inside = event.x in panel.left.toFloat()..panel.right.toFloat() &&
                event.y in panel.top.toFloat()..panel.bottom.toFloat()
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    outsideGesture = !inside
                    // Returning true on a press outside the panel takes the gesture, so ACTION_UP
                    // arrives here. A press inside returns false and goes on to the panel.
                    outsideGesture
                }
                android.view.MotionEvent.ACTION_UP -> {
                    val tapOutside = outsideGesture && !inside
                    outsideGesture = false
                    // Closes only when both the press and the release are outside the panel. The
                    // close is posted so the overlay is removed after touch dispatch ends.
                    if (tapOutside) { post { closeFullscreenModal() }; true } else false
                }
                else -> outsideGesture
            }
        }
        // The width is a fraction of the view width, so .66 makes the card 66% wide, centered,
        // with its height set by its content.
        addView(
            panel,
            FrameLayout.LayoutParams(
                ui.vw(widthPercent),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
    }
    host.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    fullscreenModalOverlay = overlay
    fullscreenModalReturnFocus = anchor
    modalPanelView = panel
    // Focus waits until the overlay is attached. Priority is the remembered row, then the caller's
    // view, then the first target, then the overlay itself, so keys still reach the modal.
    overlay.post {
        if (fullscreenModalOverlay != overlay) return@post
        ModalFocus.wire(panel)
        val targets = ModalFocus.targets(panel)
        val remembered = anchor?.id?.let(modalFocusPositions::get)
            ?.let { targets.getOrNull(it) }
        val target = remembered ?: focus ?: targets.firstOrNull() ?: overlay
        target.requestFocus()
    }
}

fun TvPage.showAudioOverlay() {
    val panel = modalPanel(Tr.t("Piste audio"))
    val tracks = playerEngine.pistesAudio()
    val pinned = mutableListOf<View>()
    var focus: View? = null
    // A stream with no audio tracks gets only a note and the Back button.
    if (tracks.isEmpty()) {
        panel.addView(TextView(activity).apply {
            text = Tr.t("Aucune piste audio distincte annoncée par ce flux.")
            setTextColor(if (toon) Toon.ENCRE_DOUCE else AppTheme.ink(Color.rgb(83, 96, 122)))
            ui.textPx(this, .016f)
            includeFontPadding = false
            setPadding(ui.vw(.006f), 0, 0, ui.vh(.012f))
        })
    } else {
        tracks.forEach { track ->
            val button = modalButton(
                (if (track.selected) "✓  " else "") + track.label,
                track.selected
            ) {
                playerEngine.choisirPisteAudio(track)
                closeFullscreenModal()
            }
            // A width of -1 is MATCH_PARENT. The row height is a share of the view height passed
            // through ui.touch.
            panel.addView(button, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(.056f))).apply { bottomMargin = ui.vh(.006f) })
            pinned += button
            // Focus starts on the playing track, or on the first row when none is marked.
            if (track.selected) focus = button
        }
    }
    val close = modalButton(Tr.t("← Retour")) { closeFullscreenModal() }
    panel.addView(close, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(.056f))))
    pinned += close
    wireVerticalFocus(pinned)
    openFullscreenModal(panel, fullscreenAudioButton, focus ?: pinned.firstOrNull())
}

fun TvPage.showPlusOverlay() {
    val panel = modalPanel(Tr.t("Plus de réglages"))
    val focusables = mutableListOf<View>()
    // Entrées visibles, plus le bouton des sous-titres même s'il est masqué.
    fullscreenPlusEntries
        .filter { it.visibility != View.GONE || it == fullscreenSubtitleButton }
        .forEach { entry ->
            val label = entry.text?.toString().orEmpty()
            val description = (entry.tag as? String).orEmpty()
            // The description from the tag is shown alone when it already contains the label.
            // Otherwise it is appended, so label "A" and tag "B" give "A  B".
            val shown = description.takeIf { it.contains(label) } ?: "$label  $description"
            val button = modalButton(shown) {
                // Closes first so the entry's own action, which may open another modal, starts
                // with no modal recorded.
                closeFullscreenModal()
                entry.performClick()
            }
            panel.addView(button, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(.056f))).apply { bottomMargin = ui.vh(.006f) })
            focusables += button
        }
    val close = modalButton(Tr.t("← Retour")) { closeFullscreenModal() }
    panel.addView(close, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(.056f))))
    focusables += close
    wireVerticalFocus(focusables)
    // This menu is narrower, at 40% of the view width.
    openFullscreenModal(panel, fullscreenPlusButton, focusables.firstOrNull(), .40f)
}

fun TvPage.showSleepOverlay() {
    val panel = modalPanel(Tr.t("Minuterie de veille"))
    val pinned = mutableListOf<View>()
    var focused: View? = null
    // The off row is ticked and focused while no timer runs.
    val off = modalButton((if (!SleepTimer.isRunning()) "✓  " else "") + Tr.t("Désactivée"), !SleepTimer.isRunning()) {
        SleepTimer.cancel()
        closeFullscreenModal()
    }
    panel.addView(off, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(.056f))).apply { bottomMargin = ui.vh(.006f) })
    pinned += off
    if (!SleepTimer.isRunning()) focused = off
    // Each preset in CHOICES_MIN restarts the timer for that many minutes.
    SleepTimer.CHOICES_MIN.forEach { minutes ->
        val button = modalButton(Tr.f("Arrêter dans %1\$d min", minutes)) {
            SleepTimer.start(minutes)
            closeFullscreenModal()
        }
        panel.addView(button, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(.056f))).apply { bottomMargin = ui.vh(.006f) })
        pinned += button
    }
    // While a timer runs, a status line with the minutes left sits between the presets and Back.
    if (SleepTimer.isRunning()) panel.addView(TextView(activity).apply {
        text = Tr.f("En cours : arrêt dans %1\$d min", SleepTimer.remainingMinutes())
        setTextColor(if (toon) Toon.ENCRE_DOUCE else AppTheme.ink(Color.rgb(83, 96, 122)))
        ui.textPx(this, .016f)
        setPadding(ui.vw(.006f), 0, 0, ui.vh(.010f))
    })
    val close = modalButton(Tr.t("← Retour")) { closeFullscreenModal() }
    panel.addView(close, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(.056f))))
    pinned += close
    wireVerticalFocus(pinned)
    openFullscreenModal(panel, fullscreenSleepButton, focused ?: pinned.firstOrNull())
}

fun TvPage.showSoundOverlay() {
    // The equalizer builds its own panel and preferred focus. The callbacks apply a state, close
    // the modal and query the engine.
    val content = EqualizerPanel(
        activity,
        { state -> playerEngine.appliquerEgaliseur(state) },
        { closeFullscreenModal() },
        { playerEngine.problemeEgaliseur() },
        { playerEngine.moteurEgaliseur() }
    ).build()
    openFullscreenModal(content.panel, fullscreenSoundButton, content.focus)
}

fun TvPage.showSubtitleOverlay() {
    val tracks = playerEngine.pistesSousTitres()
    // With no subtitle tracks the button opens nothing.
    if (tracks.isEmpty()) return
    val panel = modalPanel(Tr.t("Sous-titres"))
    val pinned = mutableListOf<View>()
    var focus: View? = null
    // Off is ticked and focused only when no track is selected.
    val off = modalButton((if (tracks.none { it.selected }) "✓  " else "") + Tr.t("Désactivés"), tracks.none { it.selected }) {
        playerEngine.couperSousTitres()
        closeFullscreenModal()
    }
    panel.addView(off, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(.056f))).apply { bottomMargin = ui.vh(.006f) })
    pinned += off
    if (tracks.none { it.selected }) focus = off
    tracks.forEach { track ->
        val button = modalButton((if (track.selected) "✓  " else "") + track.label, track.selected) {
            playerEngine.choisirPisteSousTitres(track)
            closeFullscreenModal()
        }
        panel.addView(button, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(.056f))).apply { bottomMargin = ui.vh(.006f) })
        pinned += button
        // If several tracks report selected, the last one gets focus.
        if (track.selected) focus = button
    }
    val close = modalButton(Tr.t("← Retour")) { closeFullscreenModal() }
    panel.addView(close, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(.056f))))
    pinned += close
    wireVerticalFocus(pinned)
    openFullscreenModal(panel, fullscreenSubtitleButton, focus ?: off)
}

/** Chaîne le focus haut/bas entre les vues ; la première et la dernière pointent sur elles-mêmes. */
fun TvPage.wireVerticalFocus(views: List<View>) {
    // Nothing to chain for an empty list.
    if (views.isEmpty()) return
    views.forEach { if (it.id == View.NO_ID) it.id = View.generateViewId() }
    views.forEachIndexed { i, view ->
        // With views A, B, C: A goes up to A and down to B, B links A and C, and C goes down to C,
        // so focus stays in the list.
        val previous = views.getOrNull(i - 1) ?: view
        val next = views.getOrNull(i + 1) ?: view
        view.nextFocusUpId = previous.id
        view.nextFocusDownId = next.id
    }
}
