/*
 * Gives TvPage its row height, scaled text and toon-style backgrounds. Each helper delegates to
 * page.ui or the common Toon drawables and fills in page defaults such as the highlight colour.
 */
package com.quavolix.app.ui.tv

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.carteCerneToon
import com.quavolix.app.ui.common.focusAccentToon

/**
 * A channelRowPx of zero or less counts as unset, and the height then falls back to
 * page.ui.vh(0.072f).
 */
fun channelRowHeight(page: TvPage): Int = if (page.channelRowPx > 0) {
    page.channelRowPx
} else {
    page.ui.vh(0.072f)
}

/**
 * The caller's scale is multiplied by pageTextScale, so 1.2 × 0.9 gives 1.08.
 */
fun TvPage.pageText(view: TextView, scale: Float) {
    ui.textPx(view, scale * pageTextScale)
}

fun TvPage.softBg(): Int = ui.highlightSoftColor()

fun toonCarteCerne(
    page: TvPage,
    fill: Int,
    radiusDp: Float,
    strokeDp: Int = 2,
    strokeColor: Int = page.ui.highlightColor(),
    shadowDp: Int = 4,
): Drawable = carteCerneToon(page.ui, fill, radiusDp, strokeDp, strokeColor, shadowDp)

fun toonFocusAccent(
    page: TvPage,
    radiusDp: Float,
    accentDp: Int = 3,
): Drawable = focusAccentToon(page.ui, radiusDp, accentDp)

/** Fond arrondi de la couleur donnée, cerné d'un trait d'encre de 2 dp. */
fun toonPetit(page: TvPage, fill: Int, radiusDp: Float): Drawable {
    val drawable = GradientDrawable()
    drawable.setColor(fill)
    drawable.cornerRadius = page.ui.dp(radiusDp).toFloat()
    // Unlike toonCarteCerne, the stroke width is fixed at 2 dp and uses the Toon.ENCRE colour, not
    // the highlight colour.
    drawable.setStroke(page.ui.dp(2), Toon.ENCRE)
    return drawable
}

fun TvPage.tvCard(): Drawable = this.ui.roundedBackground(
    AppTheme.fill(-1),
    16f,
    AppTheme.line(Color.rgb(232, 237, 244)),
    1,
)
