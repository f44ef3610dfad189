/*
 * Gives the film and series detail pages the Calyne look: the panel takes the sheet background,
 * the big picture fades into it from the left and from the bottom, the poster gets rounded
 * corners, and the texts take the sheet's three text levels. chemin writes the breadcrumb at the
 * top of the panel and pastilles the row of info pills under it, each reusing its view on later
 * calls. acteur styles one cast card.
 */
package com.quavolix.app.ui.calyne.fiche

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.UiKit

/**
 * Habillage Calyne des fiches film et série.
 */
object HabillageFicheCalyne {

    /** Les vues d'une fiche à habiller. */
    class Vues(
        val panneau: View,
        val image: ImageView,
        val affiche: ImageView,
        val titre: TextView,
        val resume: TextView,
        val lignes: List<View>,
        val acteurs: List<View>,
    )

    private const val TAG_CHEMIN = "calyne.chemin"
    private const val TAG_PASTILLES = "calyne.pastilles"

    fun habiller(ui: UiKit, vues: Vues) {
        val sombre = AppTheme.dark
        val regle = RegleFicheCalyne.INSTANCE
        val fond = regle.fond(sombre)
        vues.panneau.setBackgroundColor(fond)
        vues.image.foreground = LayerDrawable(arrayOf(
            fondu(GradientDrawable.Orientation.LEFT_RIGHT, fond),
            fondu(GradientDrawable.Orientation.BOTTOM_TOP, fond),
        ))
        arrondir(vues.affiche, ui.dp(12f).toFloat())
        vues.titre.setTextColor(regle.texte(sombre))
        vues.titre.setTypeface(vues.titre.typeface, Typeface.BOLD)
        vues.resume.setTextColor(regle.texteDoux(sombre))
        for (ligne in vues.lignes) (ligne as? TextView)?.setTextColor(regle.texteDiscret(sombre))
        for (vue in vues.acteurs) (vue as? TextView)?.setTextColor(regle.texteDoux(sombre))
    }

    /** Écrit le fil d'Ariane en haut du panneau. */
    fun chemin(panneau: View, texte: String) {
        val vue = trouver(panneau, TAG_CHEMIN, 0) {
            TextView(panneau.context).apply {
                maxLines = 1
                includeFontPadding = false
            }
        } as? TextView ?: return
        vue.text = texte
        vue.setTextColor(RegleFicheCalyne.INSTANCE.texteDiscret(AppTheme.dark))
    }

    /** Remplace les pastilles d'informations sous le fil d'Ariane. */
    fun pastilles(ui: UiKit, panneau: View, pastilles: List<String>) {
        val rangee = trouver(panneau, TAG_PASTILLES, 1) {
            LinearLayout(panneau.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
        } as? LinearLayout ?: return
        val sombre = AppTheme.dark
        val regle = RegleFicheCalyne.INSTANCE
        rangee.removeAllViews()
        pastilles.forEachIndexed { index, texte ->
            rangee.addView(TextView(panneau.context).apply {
                text = texte
                maxLines = 1
                includeFontPadding = false
                setTextColor(regle.texte(sombre))
                ui.textPx(this, 0.0155f)
                setPadding(ui.dp(10f), ui.dp(4f), ui.dp(10f), ui.dp(4f))
                background = GradientDrawable().apply {
                    setColor(regle.pastilleFond(sombre))
                    cornerRadius = ui.dp(12f).toFloat()
                    setStroke(ui.dp(1f).coerceAtLeast(1), regle.pastilleTrait(sombre))
                }
            }, LinearLayout.LayoutParams(-2, -2).apply { if (index > 0) marginStart = ui.dp(8f) })
        }
        rangee.visibility = if (pastilles.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Une carte d'acteur : la photo aux coins arrondis, le nom aux couleurs de la fiche. */
    fun acteur(ui: UiKit, photo: View, nom: TextView, largeur: Int) {
        arrondir(photo, (largeur / 8).coerceAtLeast(ui.dp(6f)).toFloat())
        nom.setTextColor(RegleFicheCalyne.INSTANCE.texteDoux(AppTheme.dark))
    }

    private fun arrondir(vue: View, rayon: Float) {
        vue.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: android.graphics.Outline) =
                outline.setRoundRect(0, 0, v.width, v.height, rayon)
        }
        vue.clipToOutline = true
    }

    /** Un fondu de la couleur de fond, pleine au départ, vers la transparence. */
    private fun fondu(sens: GradientDrawable.Orientation, couleur: Int): GradientDrawable {
        val transparent = Color.argb(0, Color.red(couleur), Color.green(couleur), Color.blue(couleur))
        return GradientDrawable(sens, intArrayOf(couleur, transparent, transparent))
    }

    /** La vue marquée tag dans le panneau, créée et posée à la place donnée la première fois. */
    private fun trouver(panneau: View, tag: String, place: Int, creer: () -> View): View? {
        val groupe = panneau as? ViewGroup ?: return null
        groupe.findViewWithTag<View>(tag)?.let { return it }
        val vue = creer().apply { this.tag = tag }
        when (groupe) {
            is LinearLayout -> groupe.addView(vue, place.coerceAtMost(groupe.childCount),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            is FrameLayout -> groupe.addView(vue, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
            else -> groupe.addView(vue)
        }
        return vue
    }
}
