/*
 * Builds the Marvin views. Sizes are given in units of a 1080-line screen and px turns them into
 * pixels for the current screen (px(n) = n on a 1080 screen). texte, fond, badge and barre build
 * the standard pieces; caseChoix and afficheChoix give a view the Marvin focus look: the focused
 * case takes the choice background, its texts the choice colour, and it grows a little.
 */
package com.quavolix.app.ui.marvin

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.quavolix.app.ui.common.UiKit
import kotlin.math.roundToInt

/**
 * Fabrique des vues Marvin, aux tailles d'un écran de 1080 lignes.
 */
class MarvinVues(val activity: Activity) {

    /** Le kit de tailles relatives, écran entier. */
    val ui = UiKit(activity, true)

    /** Pixels par unité : la hauteur d'écran rapportée à 1080. */
    val unite: Float = ui.screenHeightPx / HAUTEUR_MODELE

    fun px(n: Int): Int = (n * unite).roundToInt()

    fun px(n: Float): Int = (n * unite).roundToInt()

    /** Une taille de texte en part de la hauteur d'écran, pour UiKit.vhText. */
    fun partTexte(taille: Int): Float = taille / HAUTEUR_MODELE

    /** Un texte d'une ligne par défaut, coupé d'une ellipse. */
    fun texte(taille: Int, couleur: Int, gras: Boolean = false, lignes: Int = 1): TextView =
        TextView(activity).apply {
            setTextColor(couleur)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(taille).toFloat())
            if (gras) typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            maxLines = lignes
            ellipsize = TextUtils.TruncateAt.END
        }

    /** Un fond arrondi, avec un contour si une épaisseur est donnée. */
    fun fond(couleur: Int, rayon: Int, contour: Int = Color.TRANSPARENT, epaisseur: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(couleur)
            cornerRadius = px(rayon).toFloat()
            if (epaisseur > 0) setStroke(px(epaisseur), contour)
        }

    /** Un badge plein, texte centré en gras. */
    fun badge(texte: String, couleur: Int, couleurTexte: Int = Color.WHITE, taille: Int = 16): TextView =
        texte(taille, couleurTexte, true).apply {
            text = texte
            gravity = Gravity.CENTER
            setPadding(px(10), px(5), px(10), px(5))
            background = fond(couleur, 8)
        }

    /** Un petit badge posé dans le coin d'une image. */
    fun badgeSurImage(texte: String, couleur: Int = MarvinCouleurs.badgeSombre, couleurTexte: Int = Color.WHITE): TextView =
        badge(texte, couleur, couleurTexte).apply { layoutParams = FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START) }

    /** Une barre de progression arrondie. */
    fun barre(fraction: Float, couleur: Int, piste: Int): BarreMarvin =
        BarreMarvin(activity, couleur, piste).apply { this.fraction = fraction }

    /**
     * Donne à vue l'aspect d'une case Marvin : au repos le fond couleurFond et chaque texte sa
     * couleur ; au focus le fond de choix, les textes en couleur de choix et un léger agrandissement.
     * quandSurvol reçoit chaque changement de focus, après la peinture.
     */
    fun caseChoix(
        vue: View,
        rayon: Int,
        couleurFond: () -> Int = { MarvinCouleurs.caseFond },
        textes: List<Pair<TextView, () -> Int>> = emptyList(),
        agrandissement: Float = 1.05f,
        quandSurvol: (Boolean) -> Unit = {},
    ) {
        vue.isFocusable = true
        vue.isClickable = true
        fun peindre(choisi: Boolean) {
            vue.background = fond(if (choisi) MarvinCouleurs.choixFond else couleurFond(), rayon)
            for ((texte, couleur) in textes) texte.setTextColor(if (choisi) MarvinCouleurs.choixTexte else couleur())
        }
        peindre(false)
        vue.setOnFocusChangeListener { _, choisi ->
            peindre(choisi)
            val echelle = if (choisi) agrandissement else 1f
            vue.animate().scaleX(echelle).scaleY(echelle).setDuration(DUREE_MS).start()
            vue.elevation = if (choisi) px(12).toFloat() else 0f
            quandSurvol(choisi)
        }
    }

    /** Le focus d'une affiche : un contour de choix et un agrandissement. */
    fun afficheChoix(vue: View, rayon: Int, agrandissement: Float) {
        vue.isFocusable = true
        vue.isClickable = true
        vue.setOnFocusChangeListener { _, choisi ->
            vue.foreground = if (choisi) fond(Color.TRANSPARENT, rayon, MarvinCouleurs.contourChoix, 4) else null
            val echelle = if (choisi) agrandissement else 1f
            vue.animate().scaleX(echelle).scaleY(echelle).setDuration(DUREE_MS).start()
            vue.elevation = if (choisi) px(12).toFloat() else 0f
        }
    }

    companion object {
        /** La hauteur d'écran à laquelle les tailles sont données. */
        const val HAUTEUR_MODELE = 1080f

        private const val DUREE_MS = 120L

        /** Le fond d'une case au repos. */
        @JvmStatic
        fun caseFondColor(): Int = MarvinCouleurs.caseFond
    }
}
