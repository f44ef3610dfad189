/*
 * Life cycle and keys of the TV page, as the host calls them. onHostPauseForSingleConnection stops
 * the stream so the provider sees one connection only, and remembers whether playback should come
 * back; onHostResume brings it back. Keys go first to an open replay, then to the page's skin, then
 * to the fullscreen overlay (the open window, number entry, zapping), then to the list.
 */
package com.quavolix.app.ui.tv

import android.view.KeyEvent
import com.quavolix.app.i18n.Tr
import com.quavolix.app.net.NetworkWatcher
import com.quavolix.app.ui.common.KeyRepeat

fun TvPage.release() {
    if (released) return
    // Set first, so callbacks already queued bail out.
    released = true
    handler.removeCallbacksAndMessages(null)
    KeyRepeat.cancel(this)
    if (fullscreenOverlay != null) closeFullscreen(false)
    (networkListener as? NetworkWatcher.Listener)?.let { NetworkWatcher.removeListener(it) }
    retour.release()
    playerEngine.release()
    imageLoader.release()
    catalogWorker.shutdownNow()
    modernGuideWorker.shutdownNow()
}

fun TvPage.onHostPauseForSingleConnection() {
    if (released) return
    hostPaused = true
    // What was playing comes back on resume; a switch still pending counts as playing.
    resumeAfterHostPause = resumeAfterHostPause || playingChannelIndex >= 0 || streamSwitchPending
    streamSwitchGeneration++
    streamSwitchPending = false
    handler.removeCallbacks(liveReconnectNotice)
    if (retour.isOpen()) retour.fermer(false)
    playerEngine.stop()
    playingChannelIndex = -1
    currentStreamUrl = null
    showPreviewStatus(Tr.t("Lecture suspendue"))
}

fun TvPage.onHostResume() {
    if (released) return
    hostPaused = false
    if (!resumeAfterHostPause) return
    resumeAfterHostPause = false
    if (channels.isNotEmpty()) playCurrentChannel()
}

fun TvPage.hasOpenPlayer(): Boolean = !released && (fullscreenOverlay != null || retour.isOpen())

fun TvPage.requestInitialFocus() {
    startupFocusRequested = true
    // Posted so focus is requested after layout; by then the page may be released.
    channelList.post {
        if (released) return@post
        if (channels.isNotEmpty()) focusChannelList() else categorySelect.requestFocus()
    }
}

fun TvPage.restoreLastContentFocus(): Boolean {
    if (released) return false
    val target = menuReturnFocus?.takeIf { it.isAttachedToWindow && it.isShown && it.isFocusable }
    if (target != null) return target.requestFocus()
    if (channels.isEmpty()) return categorySelect.requestFocus()
    focusChannelList()
    return true
}

/** Runs the action only while the page is still open. */
fun TvPage.runIfActive(action: () -> Unit) {
    if (!released) action()
}

fun TvPage.selectChannelIfActive(index: Int) {
    if (released || index !in channels.indices) return
    channelIndex = index
    updateChannelSelection(scroll = true)
}

/** Automatic start of the selected channel: not after a recent server refusal. */
fun TvPage.automaticPlaybackAllowed(): Boolean = !released && !hostPaused && !recentAccessRefusal()

fun TvPage.handleKeyEvent(event: KeyEvent): Boolean {
    if (released) return false
    if (retour.isOpen()) return retour.handleKeyEvent(event)
    if (habillage?.touche(event) == true) return true
    if (fullscreenOverlay != null) return fullscreenKey(event)
    if (retourLongVersPleinEcran(event)) return true
    if (event.action != KeyEvent.ACTION_DOWN) return false
    if (numberEntry.handle(event)) return true
    return when (event.keyCode) {
        KeyEvent.KEYCODE_CHANNEL_UP -> { stepChannel(1); true }
        KeyEvent.KEYCODE_CHANNEL_DOWN -> { stepChannel(-1); true }
        KeyEvent.KEYCODE_BACK -> {
            if (channelList.hasFocus()) {
                retourDepuisListeChaines()
                true
            } else {
                requestMenuFocus(activity.currentFocus ?: channelList)
                true
            }
        }
        else -> false
    }
}

private fun TvPage.fullscreenKey(event: KeyEvent): Boolean {
    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return true
        when {
            fullscreenModalOverlay != null -> closeFullscreenModal()
            fullscreenControlsShown -> showFullscreenControls(false, null)
            else -> closeFullscreen(true)
        }
        return true
    }
    // While a window or the controls are up, the focused view gets the key; the controls stay
    // hidden under a window.
    if (fullscreenModalOverlay != null || fullscreenControlsShown) {
        if (event.action == KeyEvent.ACTION_DOWN && fullscreenModalOverlay == null) showFullscreenControls(true, null)
        return false
    }
    if (event.action != KeyEvent.ACTION_DOWN) return true
    if (numberEntry.handle(event)) return true
    when (event.keyCode) {
        KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP -> stepChannel(1)
        KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN -> stepChannel(-1)
        KeyEvent.KEYCODE_INFO -> showChannelInformation()
        else -> showFullscreenControls(true, null)
    }
    return true
}
