/*
 * Builds the bottom bar of the TV player: a rounded vertical panel with the seek view on top and a
 * row of focusable buttons underneath. button() styles one button and hooks its focus changes so
 * the focused button gets a highlighted border and the caller's onFocus runs. create() then places
 * the given seek view and buttons and returns the panel together with the row in a Pair.
 * HIDE_DELAY_MS is exposed as a constant for callers.
 */
package com.quavolix.app.playback

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.UiKit
import kotlin.Pair
import unnamed.createLinearLayout

/** Assemblage pur de la barre basse du lecteur TV. */
internal object PlaybackBarLayout {
    const val HIDE_DELAY_MS = 8_000L

    /**
     * Replaces the background on every focus change. A focused button gets a soft highlight fill
     * with a dark border of width 3, and an unfocused one gets white with a light grey border of
     * width 1. onFocus fires only when focus is gained, not when it is lost.
     */
    private fun applyButtonFocus(kit: UiKit, onFocus: (View) -> Unit, view: View, focused: Boolean) {
        view.background = kit.roundedBackground(
            if (focused) kit.highlightSoftColor() else AppTheme.fill(Color.WHITE), 6f,
            if (focused) kit.highlightDarkColor() else AppTheme.fill(Color.rgb(214, 222, 232)),
            if (focused) 3 else 1,
        )
        if (focused) {
            onFocus(view)
        }
    }

    fun button(activity: Activity, label: String, onClick: () -> Unit, onFocus: (View) -> Unit): Button {
        val kit = UiKit(activity)
        return kit.secondaryButton(label, onClick).apply {
            id = View.generateViewId()
            isFocusable = true
            // Because it is not focusable in touch mode, a tap clicks at once instead of first
            // taking focus.
            isFocusableInTouchMode = false
            kit.textPx(this, 0.016f)
            maxLines = 2
            setTypeface(typeface, Typeface.BOLD)
            setPadding(kit.vw(0.004f), 0, kit.vw(0.004f), 0)
            onFocusChangeListener = View.OnFocusChangeListener { view, focused ->
                applyButtonFocus(kit, onFocus, view, focused)
            }
        }
    }

    fun create(activity: Activity, seekBar: View, buttons: List<Button>): Pair<*, *> {
        val kit = UiKit(activity)
        val root = activity.createLinearLayout(LinearLayout.VERTICAL).apply {
            setPadding(kit.vw(0.014f), kit.vh(0.012f), kit.vw(0.014f), kit.vh(0.012f))
            background = kit.roundedBackground(AppTheme.fill(Color.argb(245, 248, 250, 253)), 8f)
        }
        root.addView(seekBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, kit.vh(0.052f)).apply {
            bottomMargin = kit.vh(0.008f)
        })
        val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        // Buttons have zero width and share the row by weight. Positions 1 and 3 weigh 0.7 and the
        // others weigh 1, so with five buttons (1, 0.7, 1, 0.7, 1) the second button takes 0.7/4.4
        // of the width. A start margin is added only between buttons, never before the first.
        buttons.forEachIndexed { index, button ->
            row.addView(button, LinearLayout.LayoutParams(0, kit.vh(0.065f), if (index == 1 || index == 3) 0.7f else 1f).apply {
                if (index > 0) marginStart = kit.vw(0.006f)
            })
        }
        root.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // The panel and the button row are both returned, so callers can reach the row separately
        // from the root.
        return Pair(root, row)
    }
}
