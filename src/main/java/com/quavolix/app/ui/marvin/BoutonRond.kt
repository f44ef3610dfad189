/*
 * Builds a round menu button: a tinted halo behind a rounded disc holding an icon, a label below
 * it and an optional counter badge, all inside one focusable, clickable vertical layout exposed as
 * vue. choisi animates the focus look over 150 ms and swaps the disc background. pastille(nombre)
 * takes the badge text and the accessibility description from RegleMessagesClient.
 */
package com.quavolix.app.ui.marvin

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.messagesclient.RegleMessagesClient

/**
 * Un bouton rond : un rond sur son halo, un libellé dessous et une
 * pastille de compteur. C'est une vue ordinaire, focusable, que le
 * layout porte comme les autres.
 */
class BoutonRond(
    private val vues: MarvinVues,
    forme: IconeMarvin.Forme,
    libelle: String,
    private val couleur: Int
) {

    private companion object {
        /** Opacité du halo, le bouton choisi ou au repos. */
        const val HALO_CHOISI = 0.6f
        const val HALO_REPOS = 0.15f
    }

    private val halo = VueHalo(vues.activity).apply {
        // Le halo garde la teinte du bouton ; seul son alpha change.
        background = HaloDessin(couleur, 150)
        alpha = HALO_REPOS
    }
    /**
     * This is the resting background. choisi replaces it with a tinted one and later restores this
     * same fill, so the two places must stay in step.
     */
    private val rond = FrameLayout(vues.activity).apply {
        background = vues.fond(MarvinCouleurs.caseHaute, 67)
        addView(IconeMarvin(vues.activity, forme, couleur), FrameLayout.LayoutParams(
            vues.px(62), vues.px(62), Gravity.CENTER))
    }
    private val texte = vues.texte(30, MarvinCouleurs.texte, true).apply { this.text = libelle
        gravity = Gravity.CENTER
    }
    /** Le compteur, une pastille ronde vissée au coin du rond. */
    private val pastille = TextView(vues.activity).apply {
        visibility = View.GONE
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTypeface(typeface, Typeface.BOLD)
        // The size is given in raw pixels through px, so the badge digits follow the screen
        // scaling and ignore the user's font size.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, vues.px(26).toFloat())
        includeFontPadding = false
        // The stroke in the screen background colour cuts a ring around the badge where it
        // overlaps the disc.
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.rgb(0xDB, 0x27, 0x77))
            setStroke(vues.px(3), MarvinCouleurs.fond)
        }
    }

    /** La vue entière, halo compris, c'est elle qu'on focus. */
    val vue: LinearLayout = LinearLayout(vues.activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // Le halo dépasse du rond : aucun parent ne le coupe.
        clipChildren = false
        clipToPadding = false
        isFocusable = true
        isClickable = true
        // Le halo plus large que le rond : il se lit par-dessous le bord.
        val pile = FrameLayout(vues.activity).apply { clipChildren = false; clipToPadding = false }
        pile.addView(halo, FrameLayout.LayoutParams(vues.px(240), vues.px(240), Gravity.CENTER))
        pile.addView(rond, FrameLayout.LayoutParams(vues.px(134), vues.px(134), Gravity.CENTER))
        // `gone` par défaut : un bouton sans compte n'en porte pas.
        pile.addView(pastille, FrameLayout.LayoutParams(vues.px(48), vues.px(48),
            Gravity.TOP or Gravity.END).apply { topMargin = vues.px(14); marginEnd = vues.px(14) })
        // The stack is larger than the 134 px disc, so the 1.1 scale from choisi (about 147 px)
        // still fits inside it.
        addView(pile, LinearLayout.LayoutParams(vues.px(160), vues.px(150)))
        addView(texte, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = vues.px(4) })
    }

    /**
     * Choisi, le rond grossit et prend la teinte du bouton, le halo
     * s'allume et le libellé gagne du corps et sa lueur ; le tout en 150 ms.
     */
    fun choisi(estChoisi: Boolean) {
        // Each ViewPropertyAnimator call starts from the current values, so quick focus changes
        // retarget smoothly.
        val echelle = if (estChoisi) 1.1f else 1f
        rond.animate().scaleX(echelle).scaleY(echelle).setDuration(150L).start()
        halo.animate().alpha(if (estChoisi) HALO_CHOISI else HALO_REPOS)
            .setDuration(150L).start()
        texte.animate()
            .scaleX(if (estChoisi) 1.05f else 1f)
            .scaleY(if (estChoisi) 1.05f else 1f)
            .setDuration(150L).start()
        // The background swap is not animated, so the tinted fill and its 2 px border appear at
        // once while the scale is still growing.
        rond.background = if (estChoisi)
            vues.fond(AccueilVuesKt.voile(couleur, 36), 67, AccueilVuesKt.voile(couleur, 200), 2)
        else vues.fond(MarvinCouleurs.caseHaute, 67)
        // La lueur de la teinte ne va qu'au libellé choisi.
        if (estChoisi) AccueilVuesKt.lueur(texte, couleur, vues.px(10).toFloat()) else texte.setShadowLayer(0f, 0f, 0f, 0)
    }

    /**
     * Pose le compteur du bouton : la pastille est masquée quand il n'y a
     * rien à montrer, et la vue reçoit la description du menu pour TalkBack.
     */
    fun pastille(nombre: Int) {
        // Le texte de la pastille et la description viennent de RegleMessagesClient.
        val affiche = RegleMessagesClient.pastille(nombre)
        // A null display value means no badge, and the text is then set to empty.
        pastille.visibility = if (affiche == null) View.GONE else View.VISIBLE
        pastille.text = affiche ?: ""
        // The description is set on every call, whether or not the badge is visible.
        vue.contentDescription = RegleMessagesClient.descriptionMenu(nombre)
    }
}
