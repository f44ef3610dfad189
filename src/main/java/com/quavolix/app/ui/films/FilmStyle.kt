/*
 * Builds the film page's buttons, card backgrounds and labels in two looks: rounded highlight
 * shapes, or the toon style when toon is set. Buttons set an unfocused background up front, and
 * their focus listener rebuilds it on every focus change. All text sizes pass through filmText.
 */
package com.quavolix.app.ui.films

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Glass
import com.quavolix.app.ui.common.Toon

internal fun FilmPage.actionButton(
    label: String,
    primary: Boolean = false,
    action: () -> Unit,
): Button = Button(activity).apply {
    // Each button gets a fresh generated id.
    id = View.generateViewId(); text = label; isAllCaps = false
    isFocusable = true; isFocusableInTouchMode = false
    setTextColor(if (primary) Color.WHITE else AppTheme.ink(0xFF3A465E.toInt()))
    filmText(this, 0.0134f); setTypeface(typeface, Typeface.BOLD); includeFontPadding = false
    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    // Clearing the minimum sizes, state animator and elevation lets the padding alone size the
    // button and stops press lift.
    minHeight = 0; minimumHeight = 0
    minWidth = 0; minimumWidth = 0
    stateListAnimator = null; elevation = 0f
    setPadding(ui.vw(0.006f), 0, ui.vw(0.006f), 0)
    background = if (primary) ui.roundedBackground(ui.highlightColor(), 13f)
    else ui.roundedBackground(AppTheme.fill(0xFFFAFBFD.toInt()), 13f, AppTheme.ink(0xFFD8DFE9.toInt()), 1)
    // The toon look replaces colour, padding (adding dp(4) at the bottom) and background, and
    // tilts a primary button by -1.5 degrees.
    if (toon) {
        setTextColor(if (primary) Toon.surAccent(ui.highlightColor()) else Toon.ENCRE)
        setPadding(ui.vw(0.006f), 0, ui.vw(0.006f), ui.dp(4))
        background = toonBouton(primary, focus = false)
        if (primary) rotation = -1.5f
    }
    setOnClickListener { action() }
    setOnFocusChangeListener { v, focused ->
        v.background = if (toon) {
            toonBouton(primary, focused)
        } else when {
            primary && focused -> ui.roundedBackground(
                ui.highlightDarkColor(), 13f, ui.highlightColor(), 2,
            )
            primary -> ui.roundedBackground(ui.highlightColor(), 13f)
            focused -> ui.roundedBackground(
                ui.highlightSoftColor(), 13f, ui.highlightColor(), 2,
            )
            else -> ui.roundedBackground(
                AppTheme.fill(0xFFFAFBFD.toInt()),
                13f, AppTheme.ink(0xFFD8DFE9.toInt()), 1,
            )
        }
    }
}

/**
 * When unfocused, the card has no background in either look.
 */
internal fun FilmPage.actorCardBackground(focused: Boolean) =
    if (toon && focused) {
        Glass.toonFocus(ui, Toon.CREME2, 14f, ui.highlightColor(), 2, 2, 0)
    } else if (focused) {
        ui.roundedBackground(ui.highlightSoftColor(), 14f, ui.highlightColor(), 2)
    } else ColorDrawable(Color.TRANSPARENT)

internal fun FilmPage.favoriteButtonBackground(focused: Boolean) =
    if (toon) toonBouton(false, focused)
    else if (focused) {
        ui.roundedBackground(
            ui.highlightSoftColor(), 12f,
            ui.highlightColor(), 2,
        )
    } else {
        ui.roundedBackground(
            AppTheme.fill(0xFFFAFBFD.toInt()),
            12f, AppTheme.ink(0xFFD8DFE9.toInt()), 1,
        )
    }

internal fun FilmPage.filmText(view: TextView, textSp: Float) {
    // Every size is scaled by 1.155, so 0.0134 becomes about 0.01548 before ui.textPx.
    ui.textPx(view, textSp * 1.155f)
}

internal fun FilmPage.sectionLabel(text: String) = TextView(activity).apply {
    this.text = text
    setTextColor(AppTheme.ink(0xFF212D42.toInt())); filmText(this, 0.017f); setTypeface(typeface, Typeface.BOLD)
    includeFontPadding = false }

internal fun FilmPage.toonBouton(primary: Boolean, focus: Boolean): Drawable {
    val highlight = ui.highlightColor()
    // A primary button fills with the highlight, and any other with Toon.CYAN. On focus, the
    // primary outline switches to Toon.JAUNE and the others use the highlight.
    val cler = if (primary) highlight else Toon.CYAN
    return if (focus) Glass.toonFocus(ui, cler, 20f, if (primary) Toon.JAUNE else highlight, 3, 3, 4)
    else Toon.carte(ui, cler, 20f, 3, 4)
}
