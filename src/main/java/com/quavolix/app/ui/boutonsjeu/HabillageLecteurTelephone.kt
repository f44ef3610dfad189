/*
 * Builds and styles the phone player's controls: buttons wired to a click callback, white shadowed
 * text whose size follows the theme's text scale, dark fading gradients, and padding that grows to
 * clear the display cutout. The text helpers texte and messageCentre both go through habiller, so
 * they share the same color, weight, padding and ellipsis rules. margesHorsEncoche sets dp padding
 * at once and then recomputes it on every insets dispatch.
 */
package com.quavolix.app.ui.boutonsjeu

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.TextView
import com.quavolix.app.ui.common.AppTheme

object HabillageLecteurTelephone {
    /**
     * The description goes into both tag and contentDescription. The view is focusable for key
     * navigation but not in touch mode, so a tap clicks at once without first taking focus. A
     * generated id lets layouts reference the button.
     */
    fun bouton(
        context: Context,
        style: Int,
        texte: String,
        description: String,
        variante: Boolean = false,
        surClic: (BoutonJeu) -> Unit,
    ): BoutonJeu =
        BoutonJeu(context, style, variante, false, true).apply {
            id = View.generateViewId()
            text = texte
            tag = description
            contentDescription = description
            isFocusable = true
            isFocusableInTouchMode = false
            // The callback receives the button itself, so one handler can serve several buttons.
            setOnClickListener { surClic(this) }
        }

    /**
     * Starts at 166/255 black at the bottom edge and fades to transparent upward; degradeHaut
     * mirrors it from the top. Each call returns a new drawable, so instances never share bounds
     * or state.
     */
    fun degradeBas(): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(Color.argb(166, 0, 0, 0), Color.TRANSPARENT))

    fun degradeHaut(): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.argb(166, 0, 0, 0), Color.TRANSPARENT))

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 2.625 gives 26.25
     * + 0.5 = 26.75, which becomes 26.
     */
    fun dp(context: Context, valeur: Int): Int =
        (valeur * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Unrounded, because a shadow radius accepts fractional pixels.
     */
    private fun dpF(context: Context, valeur: Float): Float =
        valeur * context.resources.displayMetrics.density

    fun habiller(
        view: TextView,
        taille: Float,
        gras: Boolean,
        alpha: Int = 255,
        lignes: Int = 1,
    ) {
        view.setTextColor(Color.argb(alpha, 255, 255, 255))
        view.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            MesuresLecteurTelephone.tailleSp(taille, AppTheme.textScale),
        )
        // The theme's bold setting wins over gras = false, so gras can never force normal weight.
        view.typeface = if (gras || AppTheme.boldText) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        // No font padding and zero padding make the box hug the glyphs, so neighbouring views line
        // up on the visible text.
        view.includeFontPadding = false
        view.maxLines = lignes
        view.ellipsize = TextUtils.TruncateAt.END
        view.background = null
        view.setPadding(0, 0, 0, 0)
        // A 2 dp black shadow at 153/255 alpha keeps white text readable on light backgrounds.
        view.setShadowLayer(dpF(view.context, 2f), 0f, 0f, Color.argb(153, 0, 0, 0))
    }

    /**
     * Example: a left margin of 16 dp at density 2 is 32 px; with an 80 px cutout the left padding
     * becomes 112 px.
     */
    fun margesHorsEncoche(view: View, gauche: Int, haut: Int, droite: Int, bas: Int) {
        val base: Context = view.context
        view.setPadding(
            dp(base, gauche),
            dp(base, haut),
            dp(base, droite),
            dp(base, bas),
        )
        // Ajoute aux marges la zone occupée par l'encoche de l'écran.
        view.setOnApplyWindowInsetsListener { v, insets ->
            val encocheGauche: Int
            val encocheHaut: Int
            val encocheDroite: Int
            val encocheBas: Int
            // API 30+ reads the cutout through WindowInsets types, and API 28–29 through
            // DisplayCutout safe insets. Older systems, or a screen with no cutout, get zeros, so
            // the padding equals the plain dp margins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val coupure = insets.getInsets(WindowInsets.Type.displayCutout())
                encocheGauche = coupure.left
                encocheHaut = coupure.top
                encocheDroite = coupure.right
                encocheBas = coupure.bottom
            } else {
                val cutout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) insets.displayCutout else null
                if (cutout != null) {
                    encocheGauche = cutout.safeInsetLeft
                    encocheHaut = cutout.safeInsetTop
                    encocheDroite = cutout.safeInsetRight
                    encocheBas = cutout.safeInsetBottom
                } else {
                    encocheGauche = 0
                    encocheHaut = 0
                    encocheDroite = 0
                    encocheBas = 0
                }
            }
            // Padding is rebuilt from the dp margins each time, so repeated dispatches never stack
            // cutout insets.
            v.setPadding(
                dp(base, gauche) + encocheGauche,
                dp(base, haut) + encocheHaut,
                dp(base, droite) + encocheDroite,
                dp(base, bas) + encocheBas,
            )
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Insets reach only attached views. If the view is not attached yet, the request waits for
        // attachment and the attach listener then removes itself. The insets listener stays in
        // place and keeps running on later dispatches.
        if (view.isAttachedToWindow) view.requestApplyInsets() else view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }

    /**
     * Up to three bold, centered lines, capped at maxLargeur pixels.
     */
    fun messageCentre(view: TextView, maxLargeur: Int) {
        habiller(view, 15f, true, lignes = 3)
        view.gravity = Gravity.CENTER
        view.maxWidth = maxLargeur
        // After each layout the view shifts up by 38 dp plus half its height: a 100 px view at
        // density 2 moves by -76 - 50 = -126 px. Translation avoids triggering another layout
        // pass.
        val decalage = -dp(view.context, 38).toFloat()
        view.addOnLayoutChangeListener { v, _, haut, _, bas, _, _, _, _ ->
            v.translationY = decalage - ((bas - haut) / 2f)
        }
    }

    /**
     * Returns a new TextView styled through habiller, with no layout params set.
     */
    fun texte(
        context: Context,
        taille: Float,
        gras: Boolean,
        alpha: Int = 255,
        lignes: Int = 1,
    ): TextView = TextView(context).also { habiller(it, taille, gras, alpha, lignes) }
}
