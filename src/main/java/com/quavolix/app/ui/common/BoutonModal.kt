/*
 * Builds dialog buttons in two looks: a toon card with an ink shadow, or a light rounded fill,
 * each with an optional accent variant. boutonModal sets a resting background once and then
 * rebuilds it on every focus change. carteCerneToon stacks an outlined body over an offset shadow,
 * and focusAccentToon reuses it for a focused accent button.
 */
package com.quavolix.app.ui.common

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button

// Boutons des boîtes de dialogue, au style « toon » ou au style clair

fun boutonModal(
    activity: Activity, ui: UiKit, toonStyle: Boolean,
    label: String, accent: Boolean = false, onClick: () -> Unit,
): Button {
    val button = Button(activity).apply {
        id = View.generateViewId()
        text = label
        // Garde la casse du libellé (Android met le texte des Button en capitales par défaut)
        isAllCaps = false
        isFocusable = true
        // The button takes focus from the D-pad but not from touch, so a tap fires the click at
        // once instead of first focusing the button.
        isFocusableInTouchMode = false
        if (toonStyle) {
            setTextColor(if (accent) Toon.surAccent(ui.highlightColor()) else Toon.ENCRE)
            ui.textPx(this, 0.016f)
        } else {
            setTextColor(if (accent) ui.highlightTextColor() else AppTheme.ink(Color.rgb(58, 70, 94)))
            ui.textPx(this, 0.016f)
        }
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        // Annule la hauteur minimale qu'Android impose par défaut à un Button
        setMinHeight(0)
        setMinimumHeight(0)
        stateListAnimator = null
        elevation = 0f
        setPadding(ui.vw(0.014f), 0, ui.vw(0.014f), if (toonStyle) ui.dp(3f) else 0)
        background = if (toonStyle) {
            Toon.carte(ui, if (accent) ui.highlightColor() else Color.WHITE, 14f, 3, 3)
        } else if (accent) {
            ui.roundedBackground(ui.highlightSoftColor(), 13f, ui.highlightColor(), 1)
        } else {
            ui.roundedBackground(
                AppTheme.fill(Color.argb(218, 255, 255, 255)), 13f,
                AppTheme.fill(Color.argb(220, 232, 237, 244)), 1,
            )
        }
        setOnClickListener { onClick() }
        // The listener replaces the background chosen above, so its unfocused branches must
        // rebuild those same drawables, or a button would change look after losing focus once.
        onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            view.background = when {
                // Focus is tested before accent. A focused accent button gets the cyan-outlined
                // accent card, and a focused plain one gets the yellow-outlined card.
                toonStyle && hasFocus && accent -> focusAccentToon(ui, 14f, 3)
                toonStyle && hasFocus -> carteCerneToon(ui, Toon.JAUNE, 14f, 3)
                toonStyle && accent -> Toon.carte(ui, ui.highlightColor(), 14f, 3, 3)
                toonStyle -> Toon.carte(ui, Color.WHITE, 14f, 3, 3)
                // In the light style, focus shows the accent fill with stroke width 2 instead of
                // 1, whatever the accent flag.
                hasFocus -> ui.roundedBackground(ui.highlightSoftColor(), 13f, ui.highlightColor(), 2)
                accent -> ui.roundedBackground(ui.highlightSoftColor(), 13f, ui.highlightColor(), 1)
                else -> ui.roundedBackground(
                    AppTheme.fill(Color.argb(218, 255, 255, 255)), 13f,
                    AppTheme.fill(Color.argb(220, 232, 237, 244)), 1,
                )
            }
        }
    }
    return button
}

/** Carte cernée : ombre [Toon.ENCRE] décalée de [shadowDp] sous un corps [fill]
 *  au contour [strokeColor] d'épaisseur [strokeWidth]. */
fun carteCerneToon(
    ui: UiKit, fill: Int, radius: Float,
    shadowDp: Int = 2, strokeColor: Int = ui.highlightColor(), strokeWidth: Int = 4,
): Drawable {
    val shadow = ui.roundedBackground(Toon.ENCRE, radius)
    val carte = ui.roundedBackground(fill, radius, strokeColor, strokeWidth)
    return LayerDrawable(arrayOf(shadow, carte)).apply {
        // Layer 1, the body, is lifted by ui.dp(shadowDp) from the bottom, so the ink layer shows
        // only as a strip below it; with shadowDp 3 the strip is ui.dp(3f) high.
        setLayerInset(1, 0, 0, 0, ui.dp(shadowDp.toFloat()))
    }
}

/** Carte cernée à la couleur d'accent, contour [Toon.CYAN], pour le focus d'un bouton d'accent. */
fun focusAccentToon(ui: UiKit, radius: Float, shadowDp: Int = 3): Drawable =
    carteCerneToon(ui, ui.highlightColor(), radius, shadowDp, Toon.CYAN, 4)
