/*
 * Supplies the Looping screens with their typefaces, colours and drawables. Fonts are read lazily
 * from packaged font resources on first request and kept in process-wide nullable fields. When a
 * font can't be loaded, a system typeface stands in. Theme-dependent colours are getters that
 * reread AppTheme.dark on every access, so they must be read when drawing rather than stored. The
 * protagonist gradient pairs the MarvinCouleurs accent with a second stop derived from it by a hue
 * rotation, and flat case backgrounds draw an outline only when it would be visible.
 */
package com.quavolix.app.ui.looping

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.marvin.MarvinCouleurs

/**
 * Les réglages visuels propres à l'univers Looping : la famille typographique, le
 * dégradé protagoniste, la surface des cartes, les contours et les couleurs
 * lisibles sur une case dégradée.
 *
 * Les couleurs dépendantes du thème sont relues à chaque appel. Les polices sont
 * chargées une fois par processus, au premier usage, depuis les ressources de
 * polices embarquées (`res/font`).
 */
object StyleLooping {

    /** `true` quand le thème sombre est actif. */
    private val sombre: Boolean get() = AppTheme.dark

    // -- Polices (Outfit + Unbounded), chargées une fois par processus -------

    private var titreCache: Typeface? = null
    /**
     * Each cache stays null until its getter first runs, then holds whatever charger returned,
     * fallback included, so a failed load is not retried for the rest of the process.
     */
    private var titreDemiCache: Typeface? = null
    private var texteCache: Typeface? = null
    private var texteDemiCache: Typeface? = null

    /**
     * Goes through the application context, and any exception thrown by getFont turns into null
     * and then the given fallback.
     */
    private fun charger(context: Context, resId: Int, repli: Typeface): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching { context.applicationContext.resources.getFont(resId) }.getOrNull() ?: repli
        } else {
            // Resources.getFont only exists from API 26, so older systems always get the fallback
            // typeface.
            repli
        }

    /** Police des titres (Unbounded gras). */
    fun policeTitre(context: Context): Typeface = titreCache
        ?: charger(context, com.quavolix.app.R.font.unbounded_gras, Typeface.DEFAULT_BOLD).also { titreCache = it }

    /** Même famille, graisse intermédiaire. */
    fun policeTitreDemi(context: Context): Typeface = titreDemiCache
        ?: charger(context, com.quavolix.app.R.font.unbounded_demi, Typeface.DEFAULT_BOLD).also { titreDemiCache = it }

    /** Police de lecture (Outfit). */
    fun policeTexte(context: Context): Typeface = texteCache
        ?: charger(context, com.quavolix.app.R.font.outfit_normal, Typeface.DEFAULT).also { texteCache = it }

    /** Police de lecture en demi-gras. */
    fun policeTexteDemi(context: Context): Typeface = texteDemiCache
        ?: charger(context, com.quavolix.app.R.font.outfit_demi, Typeface.DEFAULT_BOLD).also { texteDemiCache = it }

    // -- Couleurs ------------------------------------------------------------

    /** La couleur principale, donnée par [MarvinCouleurs]. */
    fun accent(context: Context): Int = MarvinCouleurs.accent(context)

    /** Le deuxième arrêt du dégradé, calculé depuis l'accent. */
    fun accent2(context: Context): Int = accent2(accent(context))

    /**
     * Second arrêt du dégradé : teinte décalée de 200° sur la roue, saturation
     * d'au moins 0,55 et luminosité ramenée entre 0,62 et 0,72.
     */
    fun accent2(color: Int): Int {
        // The code treats the array as hue in degrees at index 0, then saturation and lightness as
        // fractions.
        val tsl = StyleLoopingKt.versTsl(color)
        // Example: hue 250, saturation 0.30, lightness 0.50 gives hue (250 + 200) % 360 = 90,
        // saturation raised to 0.55 and lightness raised to 0.62; a lightness of 0.90 would be
        // lowered to 0.72.
        return StyleLoopingKt.depuisTsl((tsl[0] + 200f) % 360f, tsl[1].coerceAtLeast(0.55f), tsl[2].coerceIn(0.62f, 0.72f))
    }

    /**
     * Le dégradé protagoniste, de gauche à droite : l'accent puis son second arrêt.
     */
    fun degrade(context: Context, rayon: Float): GradientDrawable {
        // The accent is read once and used for both stops, so the second stop is always derived
        // from the same colour as the first.
        val couleur = accent(context)
        // With LEFT_RIGHT, the accent sits on the left edge and its derived stop on the right.
        return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(couleur, accent2(couleur))).apply {
            shape = GradientDrawable.RECTANGLE
            // The radius is in pixels and applies to all four corners.
            cornerRadius = rayon
        }
    }

    /** Le fond de page, fourni par [MarvinCouleurs]. */
    fun fond(context: Context): Drawable = MarvinCouleurs.fondPage(context)

    /**
     * Un fond de case plat et arrondi. Le contour n'est tracé que si sa
     * largeur est positive et sa couleur non transparente.
     */
    fun fondUni(
        couleur: Int,
        rayon: Float,
        contour: Int = Color.TRANSPARENT,
        largeurContour: Int = 0,
    ): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(couleur)
        cornerRadius = rayon
        // Both tests are needed: the defaults (transparent, width 0) give no stroke, and a
        // transparent colour with a positive width is skipped as well.
        if (largeurContour > 0 && Color.alpha(contour) > 0) setStroke(largeurContour, contour)
    }

    /** Alpha de la lueur du ruban, plus marqué en sombre. */
    val rubanLueurAlpha: Int get() = if (sombre) 0x29 else 0x1A       // .16× / .10×

    /** Alpha du trait du ruban. */
    val rubanTraitAlpha: Int = 0xD9 // .85×

    /** Encre lisible sur le dégradé protagoniste, la même dans les deux thèmes. */
    val texteSurDegrade: Int = 0xFF070A1C.toInt()

    /** Fond et trait des cases : fond translucide sans trait en sombre, blanc avec un trait gris en clair. */
    val caseFond: Int get() = if (sombre) 0x14FFFFFF else 0xFFFFFFFF.toInt()
    /**
     * In dark theme this value has zero alpha, so passing it to fondUni draws no outline at all.
     */
    val caseTrait: Int get() = if (sombre) 0x00000000 else 0xFFD6DDE8.toInt()

    // -- Case du direct -----------------------------------------------------

    /** Fond de la case du direct : blanc en sombre, encre en clair. */
    val directFond: Int get() = if (sombre) 0xFFFFFFFF.toInt() else 0xFF111C37.toInt()

    /** Encre de la case du direct : l'inverse du fond. */
    val directTexte: Int get() = if (sombre) 0xFF070A1C.toInt() else 0xFFFFFFFF.toInt()

    /** Contour : encre en clair, blanc pur en sombre. */
    val contourBlanc: Int get() = if (sombre) Color.WHITE else 0xFF111C37.toInt()

    // -- Textes --------------------------------------------------------------

    val texte: Int get() = if (sombre) 0xFFFFFFFF.toInt() else 0xFF111C37.toInt()
    /** Texte secondaire. */
    val texteDoux: Int get() = if (sombre) 0xFFD4D4D8.toInt() else 0xFF3F4A5E.toInt()
    /** Texte tertiaire. */
    val texteDiscret: Int get() = if (sombre) 0xFFA1A1AA.toInt() else 0xFF627086.toInt()

}
