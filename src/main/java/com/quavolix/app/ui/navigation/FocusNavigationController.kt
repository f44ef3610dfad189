/*
 * Tracks the current focus anchor (a zone name plus up to two indices, -1 when unused) and a
 * separate snapshot used to restore focus after the player. capturePlayerReturn goes through
 * remember, so the current anchor and the player return anchor match at capture time.
 * clearPlayerReturn drops only the snapshot, and restorePlayerView posts a focus request to the
 * saved view.
 */
package com.quavolix.app.ui.navigation

import android.view.View

/**
 * Central focus coordinator: remembers the current focus anchor and the view to
 * return to after the player.
 */
class FocusNavigationController {

    data class Anchor(
        val zone: String,
        val primaryIndex: Int = -1,
        val secondaryIndex: Int = -1
    )

    private var currentAnchor: Anchor? = null
    private var currentView: View? = null
    private var playerReturnAnchor: Anchor? = null
    private var playerReturnView: View? = null

    fun current(): Anchor? = currentAnchor

    fun playerReturn(): Anchor? = playerReturnAnchor

    fun remember(zone: String, view: View? = null, primaryIndex: Int = -1, secondaryIndex: Int = -1) {
        currentAnchor = Anchor(zone, primaryIndex, secondaryIndex)
        currentView = view
    }

    fun capturePlayerReturn(zone: String, view: View? = null, primaryIndex: Int = -1, secondaryIndex: Int = -1) {
        remember(zone, view, primaryIndex, secondaryIndex)
        // The snapshot holds the same Anchor instance; later remember calls replace currentAnchor
        // but leave this snapshot unchanged.
        playerReturnAnchor = currentAnchor
        playerReturnView = view
    }

    fun clearPlayerReturn() {
        playerReturnAnchor = null
        playerReturnView = null
    }

    /**
     * Returns true once a request is posted, not when focus is actually taken.
     */
    fun restorePlayerView(): Boolean = requestIfValid(playerReturnView)

    private fun requestIfValid(view: View?): Boolean {
        // A null view, or one that fails any of the four checks, returns false without posting
        // anything.
        if (view == null || !view.isAttachedToWindow || !view.isFocusable || !view.isShown || !view.isEnabled) {
            return false
        }
        // The view may have changed state before the posted request runs, so check again.
        view.post {
            if (view.isAttachedToWindow && view.isFocusable && view.isShown && view.isEnabled) {
                view.requestFocus()
            }
        }
        return true
    }
}
