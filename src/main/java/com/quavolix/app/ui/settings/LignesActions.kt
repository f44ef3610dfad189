/*
 * Builds two kinds of settings rows: one that opens the shared detail panel when the centre key is
 * pressed, and one that only displays a value. actionsRow gives ligneCourte a key handler and a
 * focus painter. The details lambda is called only when the panel has to be refilled for this row.
 */
package com.quavolix.app.ui.settings

import android.graphics.Color
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout

internal fun SettingsPage.actionsRow(
    title: String,
    info: String?,
    totalLabel: String,
    details: () -> List<PanneauDetail.Choix>,
): LinearLayout {
    val goal = label("$totalLabel  ›", 0.019f, color = Pal.CMUTED)
    goal.maxLines = 1
    goal.ellipsize = TextUtils.TruncateAt.END
    goal.maxWidth = ui.vw(0.14f)
    // The key handler refers to the row it belongs to, so row is declared first and assigned from
    // ligneCourte's result; the handler only reads it on key events, which come after that
    // assignment.
    lateinit var row: LinearLayout
    row =
        ligneCourte(
            title,
            info,
            goal,
            { keyCode ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    // Le panneau de détail n'est rempli que s'il montre une autre ligne.
                    if (cartes.panneau.ligne !== row) {
                        // details() is called here, so the detail views are built fresh each time
                        // the panel switches to this row.
                        cartes.panneau.montrer(row, title, info, details())
                    }
                    // The panel is entered whether or not it was refilled, so a second press on
                    // the same row reuses the views already shown.
                    cartes.panneau.entrer()
                    true
                } else {
                    // Other keys are not consumed and keep their default handling.
                    false
                }
            },
            { focused -> goal.setTextColor(if (focused && !toon) Color.WHITE else Pal.CMUTED) },
            promptGauche = true,
            details = details,
        )
    return row
}

/** Une ligne informative simple : on lit, on ne clique pas. */
internal fun SettingsPage.infoRow(title: String, description: String?, value: String) {
    // The value is shown in bold and limited to one line ending in an ellipsis. It turns white on
    // focus, except in toon mode, where it stays muted.
    val goal = label(value, 0.019f, bold = true, color = Pal.CMUTED)
    goal.maxLines = 1
    goal.ellipsize = TextUtils.TruncateAt.END
    goal.maxWidth = ui.vw(0.14f)
    // The key handler always returns false, so the row consumes no key and has nothing to open.
    settingRow(
        title,
        description,
        goal,
        { false },
        { focused -> goal.setTextColor(if (focused && !toon) Color.WHITE else Pal.CMUTED) },
    )
}
