/*
 * Sizes views and paints their backgrounds from the current screen size and theme flags. vh and vw
 * turn fractions of the usable height and width into pixels, and text sizes follow the screen
 * height multiplied by the user's text factor. Screen size comes from Viewport when it reports a
 * positive value and from the display metrics otherwise, and the width shrinks to make room for
 * the rail unless fullScreen is set. The button factories combine textPx, a background builder and
 * compactButton, then attach listeners that forward to companion functions. Colours are read from
 * SettingsStore on every call, and roundedBackground and pageBackground branch on the Fripon,
 * Calyne and dark theme flags.
 */
package com.quavolix.app.ui.common

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.ui.calyne.fond.FondCalyne


import kotlin.math.roundToInt

/** Helpers to build views and backgrounds sized relative to the screen. */
class UiKit @JvmOverloads constructor(
    private val context: Context,
    private val fullScreen: Boolean = false,
    private val scaleText: Boolean = true,
    private val maxTextScale: Float = Float.MAX_VALUE,
) {
    // Unités relatives à la hauteur et à la largeur d'écran.
    fun vh(fraction: Float): Int = (screenHeightPx * fraction).roundToInt()

    /**
     * Rounds to the nearest pixel. Because the rail's space has already been removed, vw(0.5) is
     * half the usable width, not half the screen.
     */
    fun vw(fraction: Float): Int = (screenWidthPx * fraction).roundToInt()

    /** Cible tactile minimale : au moins 48 dp sur tablette, inchangée ailleurs. */
    fun touch(minSize: Int): Int = if (Viewport.tablette) maxOf(minSize, dp(48)) else minSize

    /**
     * Truncates toward zero instead of rounding: 1.5 dp at density 2.625 is 3.94, which becomes 3
     * px.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    fun dp(value: Float): Int = (value * context.resources.displayMetrics.density).toInt()

    val screenWidthPx: Int
        get() {
            // A Viewport width of 0 or less is treated as unknown, and the display metrics width
            // is used instead.
            val writ = Viewport.largeur.takeIf { it > 0 } ?: context.resources.displayMetrics.widthPixels
            if (fullScreen || !AppTheme.rail) return writ
            // avec le rail, on retire sa place (12,8 % de la hauteur) sans descendre sous la moitié
            val emprise = writ - (screenHeightPx * 0.128f).roundToInt()
            // For a 1920 × 1080 screen, the rail takes 1080 × 0.128 ≈ 138 px, leaving 1782. The
            // floor of 960 (half the width) only applies when the height is large compared with
            // the width.
            return if (emprise >= writ / 2) emprise else writ / 2
        }

    val screenHeightPx: Int
        get() {
            // la taille fournie par Viewport prime ; sinon celle de l'affichage
            return Viewport.hauteur.takeIf { it > 0 } ?: context.resources.displayMetrics.heightPixels
        }

    /** Échelle du texte choisie par l'utilisateur (bornée), multipliée par le facteur téléphone. */
    private fun textFactor(): Float {
        // maxTextScale caps the user's scale. When scaleText is false, the user's setting is
        // ignored but the phone factor still applies.
        val echelle = if (scaleText) minOf(AppTheme.textScale, maxTextScale) else 1f
        return RegleTexteTelephone.facteur(Viewport.telephone) * echelle
    }

    // Taille du texte en pixels, proportionnelle à la hauteur d'écran.
    fun textPx(view: TextView, fraction: Float) {
        // The size is set in raw pixels, so the system font scale does not multiply it again. For
        // example, height 1080, fraction 0.0165 and factor 1 give 17.82 px.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeightPx * fraction * textFactor())
        if (AppTheme.boldText) view.setTypeface(view.typeface, Typeface.BOLD)
    }

    /** Size, style and, when asked, one-line fitting of a text in one call. */
    fun styleText(view: TextView, fraction: Float, style: Int, oneLine: Boolean) {
        textPx(view, fraction)
        view.setTypeface(view.typeface, style)
        if (oneLine) fitOneLine(view)
    }

    fun fitOneLine(view: TextView) {
        // fitOneLine reads the current textSize, so it must run after textPx to pick up the final
        // size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Le texte peut rétrécir jusqu'à 62 % de sa taille actuelle, jamais sous 6.
        val taille = view.textSize.toInt()
        if (taille < 8) return
        // A 40 px text gives a minimum of 24 (24.8 truncated). A 9 px text gives 5, which is then
        // raised to 6. Sizes under 8 px were already skipped on the previous line.
        val minimum = (taille * 0.62f).toInt()
        view.setAutoSizeTextTypeUniformWithConfiguration(minimum.coerceAtLeast(6), taille, 1, TypedValue.COMPLEX_UNIT_PX)
    }

    /**
     * A height unit that follows text scaling: with a factor of 1.2, vhText(0.02) equals
     * vh(0.024).
     */
    fun vhText(fraction: Float): Int = vh(fraction * textFactor())

    /**
     * Clears both the TextView and the View minimum sizes, the state animator and the elevation.
     * After this, the button's size comes only from its text and from this padding: 0.9 % of the
     * usable width on each side and no vertical padding.
     */
    private fun compactButton(button: Button) {
        button.minHeight = 0
        button.minimumHeight = 0
        button.minWidth = 0
        button.minimumWidth = 0
        button.gravity = Gravity.CENTER
        button.includeFontPadding = false
        button.stateListAnimator = null
        val pad = vw(0.009f)
        button.setPadding(pad, 0, pad, 0)
        button.elevation = 0f
    }

    fun primaryButton(label: String, action: () -> Unit): Button {
        return Button(context).apply {
            text = label
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            textPx(this, 0.0165f)
            isAllCaps = false
            background = gradientBackground(highlightColor(), highlightDarkColor(), 11f)
            compactButton(this)
            elevation = 0f
            // The first focus change replaces this stroke-less background through
            // primaryButtonFocus, and so does every focus change after it.
            setOnClickListener { primaryButtonClick(action) }
            setOnFocusChangeListener { view, focused ->
                primaryButtonFocus(this@UiKit, view, focused)
            }
        }
    }

    fun secondaryButton(label: String, action: () -> Unit): Button {
        return Button(context).apply {
            text = label
            setTextColor(AppTheme.ink(Color.rgb(69, 79, 99)))
            setTypeface(typeface, Typeface.BOLD)
            textPx(this, 0.0155f)
            isAllCaps = false
            // The focused look comes from this state-list background, so secondaryButtonFocus only
            // resets scale and elevation.
            background = focusableButtonBackground()
            compactButton(this)
            elevation = 0f
            setOnClickListener { secondaryButtonClick(action) }
            setOnFocusChangeListener { view, _ ->
                secondaryButtonFocus(view)
            }
        }
    }

    /**
     * No background or text colour is set here; they come from the Button's default style unless
     * the caller sets them.
     */
    fun tabButton(label: String, action: () -> Unit): Button {
        return Button(context).apply {
            text = label
            textPx(this, 0.016f)
            setTypeface(typeface, Typeface.BOLD)
            isAllCaps = false
            compactButton(this)
            setOnClickListener { tabButtonClick(action) }
            setOnFocusChangeListener { view, _ ->
                tabButtonFocus(view)
            }
        }
    }

    fun focusableButtonBackground(): StateListDrawable {
        return StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_focused),
                roundedBackground(highlightSoftColor(), 11f, AppTheme.focusRing(), 3),
            )
            // Under Fripon, roundedBackground turns this 1 dp rest-state border into a 3 dp ink
            // outline, while the focused 3 dp ring stays as it is.
            addState(
                intArrayOf(),
                roundedBackground(AppTheme.fill(Color.rgb(249, 250, 252)), 11f, AppTheme.line(Color.rgb(216, 223, 233)), 1),
            )
        }
    }

    /**
     * The same structure as focusableButtonBackground, with its own rest-state fill and border
     * values.
     */
    fun focusableFieldBackground(): StateListDrawable {
        return StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_focused),
                roundedBackground(highlightSoftColor(), 11f, AppTheme.focusRing(), 3),
            )
            addState(
                intArrayOf(),
                roundedBackground(AppTheme.fill(Color.rgb(246, 248, 252)), 11f, AppTheme.line(Color.rgb(218, 224, 234)), 1),
            )
        }
    }

    fun gradientBackground(
        startColor: Int,
        endColor: Int,
        radiusDp: Float,
        strokeColor: Int? = null,
        strokeWidthDp: Int = 0,
    ): GradientDrawable {
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(startColor, endColor)).apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            // A stroke is drawn only when both a colour and a positive width are given; otherwise
            // the shape has no outline.
            if (strokeColor != null && strokeWidthDp > 0) {
                setStroke(dp(strokeWidthDp), strokeColor)
            }
        }
    }

    fun roundedBackground(
        color: Int,
        radiusDp: Float,
        strokeColor: Int? = null,
        strokeWidthDp: Int = 0,
    ): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.setColor(color)
        drawable.cornerRadius = dp(radiusDp).toFloat()
        if (strokeColor != null && strokeWidthDp > 0) {
            // Fripon : un contour fin qui n'est pas l'accent devient un trait d'encre épais
            if (AppTheme.fripon && strokeWidthDp <= 2 &&
                strokeColor != highlightColor() && strokeColor != highlightDarkColor()
            ) {
                drawable.setStroke(dp(3), Toon.ENCRE)
                return drawable
            }
            drawable.setStroke(dp(strokeWidthDp), strokeColor)
        }
        return drawable
    }

    fun highlightColor(): Int {
        // A new SettingsStore is built on each call, and UiKit caches nothing, so repeated calls
        // read the store again.
        return SettingsStore(context).highlightColorInt()
    }

    fun highlightDarkColor(): Int {
        return SettingsStore(context).highlightDarkColorInt()
    }

    /** Accent adouci ; en thème sombre, mélangé à la surface. */
    fun highlightSoftColor(): Int {
        if (!AppTheme.dark) return SettingsStore(context).highlightSoftColorInt()
        val highlight = highlightColor()
        val surface = AppTheme.Dark.SURFACE
        // Each channel is mixed on its own through highlightSoftMix.
        return Color.rgb(
            highlightSoftMix(Color.red(highlight), Color.red(surface)),
            highlightSoftMix(Color.green(highlight), Color.green(surface)),
            highlightSoftMix(Color.blue(highlight), Color.blue(surface)),
        )
    }

    fun highlightTextColor(): Int {
        // In the dark theme the accent goes through AppTheme.ink; in the light theme the dark
        // accent is used directly.
        return if (AppTheme.dark) AppTheme.ink(highlightColor()) else highlightDarkColor()
    }

    fun pageBackground(): Drawable {
        // The checks run in order: Fripon takes precedence over Calyne, and both take precedence
        // over dark. When several flags are set, only the first one applies.
        if (AppTheme.fripon) return Toon.fond()
        if (AppTheme.calyne) return FondCalyne(highlightColor())
        if (AppTheme.dark) return GradientDrawable().apply { setColor(AppTheme.Dark.BG) }

        return GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(
                AppTheme.fill(Color.rgb(252, 253, 255)),
                AppTheme.fill(Color.rgb(246, 249, 255)),
                AppTheme.fill(Color.rgb(252, 253, 255)),
            ),
        )
    }

    companion object {
        // One colour channel: 38 % accent, 62 % surface, kept within 0..255.
        private fun highlightSoftMix(highlight: Int, surface: Int): Int {
            // An accent channel of 255 over a surface channel of 20 gives 12.4 + 96.9 = 109.3,
            // which becomes 109.
            return ((surface * 0.62f) + (highlight * 0.38f)).toInt().coerceIn(0, 255)
        }

        private fun primaryButtonClick(action: () -> Unit) {
            action()
        }

        private fun primaryButtonFocus(kit: UiKit, view: View, hasFocus: Boolean) {
            // Scale and elevation are reset to neutral on every focus change, which overrides any
            // default lift.
            view.scaleX = 1f
            view.scaleY = 1f
            view.elevation = 0f
            // The background is rebuilt each time: when focused, it gets a 3 dp AppTheme.focusRing
            // stroke; when not focused, a 1 dp stroke in the dark accent.
            view.background = kit.gradientBackground(
                startColor = kit.highlightColor(),
                endColor = kit.highlightDarkColor(),
                radiusDp = 11f,
                strokeColor = if (hasFocus) AppTheme.focusRing() else kit.highlightDarkColor(),
                strokeWidthDp = if (hasFocus) 3 else 1,
            )
        }

        private fun secondaryButtonClick(action: () -> Unit) {
            action()
        }

        private fun secondaryButtonFocus(view: View) {
            view.scaleX = 1f
            view.scaleY = 1f
            view.elevation = 0f
        }

        private fun tabButtonClick(action: () -> Unit) {
            action()
        }

        private fun tabButtonFocus(view: View) {
            view.scaleX = 1f
            view.scaleY = 1f
            // Tabs also get their alpha reset to fully opaque whenever their focus changes.
            view.alpha = 1f
            view.elevation = 0f
        }
    }
}
