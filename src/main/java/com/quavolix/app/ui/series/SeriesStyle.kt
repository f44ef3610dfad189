/*
 * Builders for the widgets and drawables of the series page: action buttons, favourite
 * backgrounds, toon button cards, section labels and text sizing. Default colours go through
 * AppTheme. When toon is true, drawables from Toon and Glass replace the rounded backgrounds.
 * actionButton rebuilds its background on every focus change from the same selected flag it was
 * created with.
 */
package com.quavolix.app.ui.series

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Glass
import com.quavolix.app.ui.common.Toon

internal fun SeriesPage.actionButton(label: String, selected: Boolean = false, onClick: () -> Unit): Button =
    Button(activity).apply {
        this.id = View.generateViewId()
        text = label
        isAllCaps = false
        isFocusable = true
        isFocusableInTouchMode = false
        setTextColor(if (selected) Color.WHITE else AppTheme.ink(Color.rgb(58, 70, 94)))
        seriesText(this, 0.0134f)
        setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        // Clearing the default Button minimum sizes, press animator and elevation leaves size and
        // look to the padding and background alone.
        minHeight = 0
        minimumHeight = 0
        minWidth = 0
        minimumWidth = 0
        stateListAnimator = null
        elevation = 0f
        setPadding(ui.vw(0.006f), 0, ui.vw(0.006f), 0)
        background = if (selected) ui.roundedBackground(ui.highlightColor(), 13f) else ui.roundedBackground(AppTheme.fill(Color.rgb(250, 251, 253)), 13f, AppTheme.border(Color.rgb(216, 223, 233)), 1)
        if (toon) {
            setTextColor(if (selected) Toon.surAccent(ui.highlightColor()) else Toon.ENCRE)
            // Toon buttons get extra bottom padding.
            setPadding(ui.vw(0.006f), 0, ui.vw(0.006f), ui.dp(4))
            background = toonBouton(selected, focused = false)
            // Only the selected toon button is tilted.
            if (selected) rotation = -1.5f
        }
        setOnClickListener { onClick() }
        // The unfocused branches give back the background set at creation, so losing focus
        // restores the first look.
        setOnFocusChangeListener { view, focused ->
            view.background = when {
                toon -> toonBouton(selected, focused)
                selected && focused -> ui.roundedBackground(ui.highlightDarkColor(), 13f, ui.highlightColor(), 2)
                selected -> ui.roundedBackground(ui.highlightColor(), 13f)
                focused -> ui.roundedBackground(ui.highlightSoftColor(), 13f, ui.highlightColor(), 2)
                else -> ui.roundedBackground(AppTheme.fill(Color.rgb(250, 251, 253)), 13f, AppTheme.border(Color.rgb(216, 223, 233)), 1)
            }
        }
    }

internal fun SeriesPage.favoriteButtonBackground(selected: Boolean): android.graphics.drawable.Drawable = when {
    // In toon mode, the favourite state is shown with the focused card style, never with the
    // selected fill.
    toon -> toonBouton(selected = false, focused = selected)
    selected -> ui.roundedBackground(ui.highlightSoftColor(), 12f, ui.highlightColor(), 2)
    else -> ui.roundedBackground(AppTheme.fill(Color.rgb(250, 251, 253)), 12f, AppTheme.border(Color.rgb(216, 223, 233)), 1)
}

internal fun SeriesPage.toonBouton(selected: Boolean, focused: Boolean): android.graphics.drawable.Drawable {
    val highlight = ui.highlightColor()
    // A selected button is filled with the highlight colour and others with cyan. When focused,
    // the outline is yellow on a selected button and the highlight colour otherwise, so it always
    // differs from the fill.
    val fill = if (selected) highlight else Toon.CYAN
    if (focused) {
        return Glass.toonFocus(ui, fill, 20f, if (selected) Toon.JAUNE else highlight, 3, 3, 4)
    }
    return Toon.carte(ui, fill, 20f, 3, 4)
}

internal fun SeriesPage.sectionLabel(text: String): TextView = TextView(activity).apply {
    this.text = text
    setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
    seriesText(this, 0.0135f)
    setTypeface(typeface, Typeface.BOLD)
    includeFontPadding = false
    gravity = Gravity.CENTER_VERTICAL or Gravity.START
}

internal fun SeriesPage.seriesText(view: TextView, relativeSize: Float) {
    // Every size is scaled by 1.155, so 0.016 becomes 0.01848 before it is passed to textPx.
    ui.textPx(view, relativeSize * 1.155f)
}
