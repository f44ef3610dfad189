/*
 * Extension helpers that build and repaint the connection page's widgets: text labels, the soft
 * keyboard, cards, buttons and the two source-type tabs. Every painter branches on the page's toon
 * flag, using cerneToon and Toon card drawables in that mode and the theme's rounded or gradient
 * backgrounds otherwise. Focus drives the styling, so painters must be called again whenever focus
 * or selection changes.
 */
@file:JvmName("ConnectionPageOutilsKt")

package com.quavolix.app.ui.connection

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon

import kotlin.Triple

internal fun ConnectionPage.addText(texte: String, taille: Float, gras: Boolean = false, muted: Boolean = false, dark: Boolean = true): TextView {
    return TextView(activity).apply {
        text = texte
        // Colour comes in tiers: in toon mode, dark picks ink tones over the dark theme's text
        // colours; outside toon mode, fixed colours pass through AppTheme.ink. Muted picks the
        // softer tone at every tier.
        setTextColor(if (toon) {
                if (dark) {
                    if (muted) Toon.ENCRE_DOUCE else Toon.ENCRE
                } else {
                    if (muted) AppTheme.Dark.MUTED else AppTheme.Dark.TEXT
                }
            } else {
                if (muted) AppTheme.ink(Color.rgb(102, 118, 150)) else AppTheme.ink(Color.rgb(17, 28, 55))
            })
        ui.textPx(this, taille)
        // Reapplies the current typeface with the bold style, so its family is kept.
        if (gras) setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
    }
}

internal fun ConnectionPage.hideSystemKeyboard(field: View) {
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(field.windowToken, 0)
}

internal fun ConnectionPage.showSystemKeyboard(field: EditText) {
    field.requestFocus()
    // Places the cursor after any existing text; null text gives position 0.
    field.setSelection(field.text?.length ?: 0)
    // Posted so the keyboard request runs after the focus request has been handled, not within the
    // same pass.
    field.post {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
    }
}

internal fun ConnectionPage.paintCard(card: View, focused: Boolean) {
    // A focused toon card gets the accent-coloured outline layers; an unfocused one gets the plain
    // cream Toon card.
    if (toon) {
        // Carte crème cernée d'encre ; au focus, elle est cernée de la couleur d'accent.
        card.background = if (focused) cerneToon(ui, Toon.CREME2, ui.highlightColor(), 20f, 4)
        else Toon.carte(ui, Toon.CREME, 20f, 3, 4)
        return
    }
    // Outside toon mode, focus swaps a 1-wide grey border for a 5-wide highlight border on the
    // same fill.
    card.background = if (focused) {
        ui.roundedBackground(cardFill(), 16f, ui.highlightColor(), 5)
    } else {
        ui.roundedBackground(cardFill(), 16f, AppTheme.line(Color.rgb(226, 231, 239)), 1)
    }
}

internal fun ConnectionPage.cardFill(): Int =
    AppTheme.fill(Color.WHITE)

/**
 * Text is trimmed, and a missing key or null text yields an empty string.
 */
internal fun ConnectionPage.value(key: String): String =
    (fields[key] as EditText?)?.text?.toString()?.trim().orEmpty()

internal fun ConnectionPage.flattenButton(button: Button, hasFocus: (() -> Unit)? = null) {
    button.elevation = 0f
    button.stateListAnimator = null
    // The existing listener is captured before being replaced, so it still runs first on every
    // focus change, followed by hasFocus on both gain and loss.
    val manager = button.onFocusChangeListener
    button.setOnFocusChangeListener { view, focused ->
        manager?.onFocusChange(view, focused)
        hasFocus?.invoke()
        // Annule l'élévation et l'agrandissement éventuellement appliqués au focus.
        view.elevation = 0f
        view.scaleX = 1f
        view.scaleY = 1f
    }
}

internal fun ConnectionPage.peindreToon(button: Button, accent: Boolean, remplissage: Int, encre: Int) {
    // Accent buttons get the outlined cerneToon layers over Toon.VERT with a 3 offset; others get
    // a plain Toon card.
    button.background = if (accent) cerneToon(ui, remplissage, Toon.VERT, 14f, 3) else Toon.carte(ui, remplissage, 14f, 3, 3)
    button.setTextColor(encre)
}

internal fun ConnectionPage.peindreConnexionToon(focused: Boolean) {
    val accent = ui.highlightColor()
    // The accent outline appears only while focused; the fill is always the highlight colour, with
    // text coloured by Toon.surAccent.
    peindreToon(connectButton, focused, accent, Toon.surAccent(accent))
}

internal fun ConnectionPage.refreshTabs() {
    val blue = ui.highlightColor()
    val blueDark = ui.highlightDarkColor()
    val surface = AppTheme.fill(Color.rgb(246, 248, 252))
    val label = AppTheme.ink(Color.rgb(69, 79, 99))
    val line = AppTheme.fill(Color.rgb(228, 233, 241))
    // Focus is sampled once here and is not tracked afterwards.
    val xtreamFocus = xtreamButton.hasFocus()
    val m3uFocus = m3uButton.hasFocus()
    // In toon mode, selection and focus act separately: selection sets the fill and text colour,
    // while focus alone chooses the outlined style.
    if (toon) {
        listOf(
            Triple(xtreamButton, selectedType == ConnectionType.XTREAM, xtreamFocus),
            Triple(m3uButton, selectedType == ConnectionType.M3U, m3uFocus)
        ).forEach { entry ->
            val selected = entry.second
            peindreToon(
                entry.first,
                entry.third,
                if (selected) blue else Toon.CREME2,
                if (selected) Toon.surAccent(blue) else Toon.ENCRE
            )
            entry.first.setPadding(entry.first.paddingLeft, 0, entry.first.paddingRight, ombre(3f))
            entry.first.elevation = 0f
        }
        return
    }
    // Outside toon mode, a selected tab gets the highlight gradient with a 3-wide focus ring only
    // when focused. An unselected tab gets the light surface with a 1-wide line border, which
    // becomes a 3-wide focus ring when focused.
    xtreamButton.background = if (selectedType == ConnectionType.XTREAM) {
        ui.gradientBackground(blue, blueDark, 11f, if (xtreamFocus) AppTheme.focusRing() else null, if (xtreamFocus) 3 else 0)
    } else {
        ui.roundedBackground(surface, 11f, if (xtreamFocus) AppTheme.focusRing() else line, if (xtreamFocus) 3 else 1)
    }
    xtreamButton.setTextColor(if (selectedType == ConnectionType.XTREAM) Color.WHITE else label)

    m3uButton.background = if (selectedType == ConnectionType.M3U) {
        ui.gradientBackground(blue, blueDark, 11f, if (m3uFocus) AppTheme.focusRing() else null, if (m3uFocus) 3 else 0)
    } else {
        ui.roundedBackground(surface, 11f, if (m3uFocus) AppTheme.focusRing() else line, if (m3uFocus) 3 else 1)
    }
    m3uButton.setTextColor(if (selectedType == ConnectionType.M3U) Color.WHITE else label)
    xtreamButton.elevation = 0f
    m3uButton.elevation = 0f
}
