/*
 * The fullscreen player's modal windows: a panel with a title and an optional note, choice buttons
 * stacked in it, and the overlay that holds it above the picture. openModal hides the controls and
 * gives focus to the chosen button; closeModal removes the overlay, runs surFermetureModal and, unless
 * told not to, brings the controls back with focus on the anchor.
 */
package com.quavolix.app.vod.player

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.ui.common.ModalFocus
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.boutonModal

fun VodFullscreenPlayer.modalPanel(title: String, note: String? = null): LinearLayout {
    val panel = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.vw(0.02f), ui.vh(0.02f), ui.vw(0.02f), ui.vh(0.02f) + if (toon) ui.dp(6) else 0)
        background = if (toon) Toon.carte(ui, Toon.CREME, 24f, 3, 6)
        else ui.roundedBackground(Color.argb(244, 18, 22, 32), 24f, accent, 2)
    }
    panel.addView(TextView(activity).apply {
        text = title
        setTextColor(if (toon) Toon.ENCRE else Color.WHITE)
        ui.textPx(this, 0.024f)
        setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        setPadding(0, 0, 0, ui.vh(0.014f))
    })
    if (!note.isNullOrBlank()) {
        panel.addView(TextView(activity).apply {
            text = note
            setTextColor(if (toon) Toon.ENCRE_DOUCE else Color.argb(210, 255, 255, 255))
            ui.textPx(this, 0.018f)
            setPadding(0, 0, 0, ui.vh(0.014f))
        })
    }
    return panel
}

fun VodFullscreenPlayer.choiceButton(label: String, selected: Boolean = false, action: () -> Unit): Button =
    boutonModal(activity, ui, toon, label, selected, action)

fun VodFullscreenPlayer.addChoice(panel: LinearLayout, button: View) {
    panel.addView(button, LinearLayout.LayoutParams(-1, ui.touch(ui.vh(0.062f))).apply { bottomMargin = ui.vh(0.008f) })
}

fun VodFullscreenPlayer.openModal(panel: View, anchor: View?, focus: View?, widthPercent: Float = 0.5f) {
    val root = overlay ?: return
    (modal?.parent as? ViewGroup)?.removeView(modal)
    handler.removeCallbacks(autoHide)
    topBlock?.visibility = View.GONE
    bottomBlock?.visibility = View.GONE
    val holder = FrameLayout(activity).apply {
        setBackgroundColor(Color.argb(110, 0, 0, 0))
        isFocusable = true
        addView(panel, FrameLayout.LayoutParams(ui.vw(widthPercent), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
    root.addView(holder, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    modal = holder
    modalReturnFocus = anchor
    holder.post {
        if (modal != holder) return@post
        ModalFocus.wire(panel)
        (focus ?: ModalFocus.targets(panel).firstOrNull() ?: holder).requestFocus()
    }
}

fun VodFullscreenPlayer.closeModal(restoreUi: Boolean = true) {
    val holder = modal ?: return
    (holder.parent as? ViewGroup)?.removeView(holder)
    modal = null
    val retour = modalReturnFocus
    modalReturnFocus = null
    surFermetureModal?.let { surFermetureModal = null; it() }
    if (restoreUi && isOpen) showControls(true, retour?.takeIf { it.isAttachedToWindow })
}

/** Le fond d'un bouton de choix : cerné d'accent au focus, teinté s'il est le choix en cours. */
fun VodFullscreenPlayer.updateChoiceBackground(selected: Boolean, view: View, hasFocus: Boolean) {
    view.background = when {
        hasFocus -> ui.roundedBackground(Color.argb(70, 255, 255, 255), 12f, accent, 2)
        selected -> ui.roundedBackground(Color.argb(45, 255, 255, 255), 12f)
        else -> ui.roundedBackground(Color.TRANSPARENT, 12f)
    }
}
