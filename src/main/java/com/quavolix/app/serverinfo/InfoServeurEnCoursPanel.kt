/*
 * Renders an InfoServeurEnCours.Snapshot as a static Android view tree: a rounded vertical card
 * with a title, a subtitle, one focusable block per section holding two-column label/value rows,
 * and the snapshot note at the bottom. All building happens in the constructor; callers then read
 * view and attach it themselves. Sizes come from UiKit's vw/vh helpers with fractional arguments,
 * and colours pass through AppTheme. Nothing updates afterwards, so showing newer data needs a new
 * snapshot and a new panel.
 */
package com.quavolix.app.serverinfo

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.UiKit

/**
 * The activity is not kept as a field, but UiKit receives it and the constructor creates every
 * child view with it.
 */
class InfoServeurEnCoursPanel(
    activity: Activity,
    snapshot: InfoServeurEnCours.Snapshot
) {
    private val ui = UiKit(activity)
    /**
     * Assigned only at the end of init, once the whole tree is built.
     */
    val view: View

    init {
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.vw(0.025f), ui.vh(0.020f), ui.vw(0.025f), ui.vh(0.020f))
            background = ui.roundedBackground(AppTheme.fill(Color.rgb(252, 253, 255)), 20f, AppTheme.stroke(Color.rgb(226, 232, 241)), 1)
        }
        layout.addView(TextView(activity).apply {
            text = Tr.t("Informations serveur en cours")
            setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
            ui.textPx(this, 0.022f)
            setTypeface(typeface, Typeface.BOLD)
            includeFontPadding = false
        })
        layout.addView(TextView(activity).apply {
            text = Tr.t("Diagnostic en lecture seule du fournisseur actif et de la porte reseau quavoLix.")
            setTextColor(AppTheme.ink(Color.rgb(83, 96, 122)))
            ui.textPx(this, 0.0155f)
            includeFontPadding = false
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.vh(0.006f); bottomMargin = ui.vh(0.010f) })

        snapshot.sections.forEachIndexed { index, section ->
            val block = LinearLayout(activity).apply {
                // Each section block can take focus, so focus can move between sections even
                // though they hold no controls.
                orientation = LinearLayout.VERTICAL; isFocusable = true; setPadding(ui.vw(0.008f), ui.vh(0.006f), ui.vw(0.008f), ui.vh(0.006f))
                // The resting background uses the same 12f corner radius as the focused one, so
                // swapping them on focus changes only the fill and border.
                background = ui.roundedBackground(android.graphics.Color.TRANSPARENT, 12f)
                onFocusChangeListener = View.OnFocusChangeListener { v, f ->
                    v.background = if (f) ui.roundedBackground(ui.highlightSoftColor(), 12f, ui.highlightColor(), 2)
                    else ui.roundedBackground(android.graphics.Color.TRANSPARENT, 12f)
                }
            }
            // Only blocks after the first get a top margin, so the gap below the subtitle is set
            // by the subtitle's bottom margin alone.
            layout.addView(block, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { if (index > 0) topMargin = ui.vh(0.008f) })
            block.addView(TextView(activity).apply {
                text = section.title; setTextColor(AppTheme.ink(Color.rgb(50, 64, 90))); ui.textPx(this, 0.0165f); setTypeface(typeface, Typeface.BOLD); includeFontPadding = false
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = ui.vh(0.004f) })
            section.rows.forEach { row ->
                block.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // Both cells share this fixed height. Width 0 with weight 1f each splits the
                    // row into equal halves.
                    val h = ui.vh(0.032f)
                    // The label is cut to one line with no ellipsis, while the value cell ends
                    // long text with an ellipsis.
                    addView(TextView(activity).apply { text = row.label; setTextColor(AppTheme.ink(Color.rgb(102, 118, 150))); ui.textPx(this, 0.0145f); includeFontPadding = false; maxLines = 1; gravity = Gravity.START or Gravity.CENTER_VERTICAL }, LinearLayout.LayoutParams(0, h, 1f))
                    addView(TextView(activity).apply { text = row.value; setTextColor(AppTheme.ink(Color.rgb(17, 28, 55))); ui.textPx(this, 0.0145f); setTypeface(typeface, Typeface.BOLD); includeFontPadding = false; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.END or Gravity.CENTER_VERTICAL }, LinearLayout.LayoutParams(0, h, 1f))
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.vh(0.003f) })
            }
        }
        layout.addView(TextView(activity).apply {
            // Unlike the rows, the note has no line limit, and its 1.06 spacing multiplier spreads
            // the lines when it wraps.
            text = snapshot.note; setTextColor(AppTheme.ink(Color.rgb(102, 118, 150))); ui.textPx(this, 0.0135f); includeFontPadding = false; setLineSpacing(0f, 1.06f)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.vh(0.012f) })
        view = layout
    }
}
