/*
 * Sizes and small building blocks of the organisation page, drawn on a 720-unit-high model: px
 * turns model units into pixels, texte makes a label, arrondi a rounded fill, panneau the framed
 * panel at the right and touche a key cap of the remote-control help.
 */
package com.quavolix.app.ui.settings.organisation

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.quavolix.app.ui.common.UiKit

class GabaritOrganisation(
    private val context: Context,
    val ui: UiKit,
    private val pal: PaletteOrganisation,
) {
    /** Des unités de la maquette (720 de haut) en pixels. */
    fun px(maquette: Float): Int = ui.vh(maquette / 720f)

    /** Le même calcul, pour les vues qui le reçoivent en fonction. */
    val mesure: (Float) -> Int = ::px

    fun texte(taille: Float, couleur: Int, gras: Boolean = false, lignes: Int = 1): TextView = TextView(context).apply {
        setTextColor(couleur)
        ui.textPx(this, taille / 720f)
        if (gras) setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        maxLines = lignes
        ellipsize = TextUtils.TruncateAt.END
    }

    fun arrondi(couleur: Int, rayon: Float): GradientDrawable = GradientDrawable().apply {
        setColor(couleur)
        cornerRadius = px(rayon).toFloat()
    }

    fun panneau(rayon: Float): FrameLayout = FrameLayout(context).apply {
        background = arrondi(pal.panneau, rayon).apply { setStroke(px(pal.bordCarte), pal.panneauBord) }
    }

    fun touche(libelle: String, largeur: Float): TextView = texte(14f, pal.toucheTexte, true).apply {
        text = libelle
        gravity = Gravity.CENTER
        minWidth = px(largeur)
        setPadding(px(8f), 0, px(8f), 0)
        background = arrondi(pal.touche, 8f).apply { setStroke(px(pal.bordFin), pal.toucheBord) }
    }
}
