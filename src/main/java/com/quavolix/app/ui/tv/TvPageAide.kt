/*
 * Shows a one-time hint over the preview area that explains how to reach fullscreen. A preference
 * flag makes sure it appears at most once per settings store. The hint fades in, stays for about
 * nine seconds, then fades out and removes itself.
 */
package com.quavolix.app.ui.tv

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.Viewport

const val PREF_AIDE_APERCU_VUE = "aide_apercu_plein_ecran_vue"

internal fun TvPage.afficherAideApercu() {
    if (released) return
    if (fullscreenOverlay != null) return
    // If reading previewHost throws or yields null, nothing is shown and the preference is not
    // set.
    val ecran = runCatching { previewHost }.getOrNull() ?: return
    if (prefs.getBoolean(PREF_AIDE_APERCU_VUE, false)) return
    // The flag is written before the view is built, so the hint counts as seen even if it is later
    // cut short.
    prefs.edit().putBoolean(PREF_AIDE_APERCU_VUE, true).apply()
    val aide = TextView(activity).apply {
        // Tablets have no OK key, so they get a touch instruction instead.
        text = if (Viewport.tablette) {
            Tr.t("Touchez l’image pour la voir en plein écran.")
        } else {
            Tr.t("Appuyez sur OK une fois de plus pour voir cette chaîne en plein écran.")
        }
        setTextColor(if (toon) Toon.ENCRE else Color.WHITE)
        ui.textPx(this, 0.0185f)
        setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        gravity = Gravity.CENTER
        // In toon style the bottom padding gains an extra 4 dp.
        setPadding(ui.vw(0.014f), ui.vh(0.010f), ui.vw(0.014f), ui.vh(0.010f) + if (toon) ui.dp(4f) else 0)
        background = if (toon) {
            Toon.carte(ui, Toon.CREME, 14f, 3, 4)
        } else {
            ui.roundedBackground(Color.argb(228, 16, 24, 40), 14f, ui.highlightColor(), 2)
        }
        // The hint cannot take focus or clicks, so D-pad navigation and touches pass it by.
        isFocusable = false
        isClickable = false
        alpha = 0f
    }
    val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
    lp.topMargin = ui.vh(0.020f)
    ecran.addView(aide, lp)
    aide.animate().alpha(1f).setDuration(300L).start()
    // l'aide s'estompe puis se retire d'elle-même
    handler.postDelayed({ estomperAide(aide) }, 9_000L)
}

internal fun estomperAide(aide: TextView) {
    aide.animate().alpha(0f).setDuration(500L).withEndAction { retirerAideDeParent(aide) }.start()
}

internal fun retirerAideDeParent(aide: TextView) {
    (aide.parent as? ViewGroup)?.removeView(aide)
}
