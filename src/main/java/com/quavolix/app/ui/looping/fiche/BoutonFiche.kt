/*
 * Builds a square game button with a label of up to two lines and a value line under it, all held
 * in one LinearLayout exposed as vue. Callers add vue to their layout, call montrer to fill or
 * replace the texts, and use visible to show or remove the whole block. jeu, libelle and valeur
 * stay public, so callers can reach each view after construction. aCote and principal are fixed at
 * construction and pick the orientation, gravity and button size.
 */
package com.quavolix.app.ui.looping.fiche

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.quavolix.app.ui.boutonsjeu.BoutonJeu
import com.quavolix.app.ui.looping.StyleLooping
import com.quavolix.app.ui.marvin.MarvinVues

import unnamed.StringUtils

/**
 * Bouton de jeu accompagné d'un libellé et d'une valeur facultative, placés à côté du bouton
 * ou en dessous selon [aCote].
 */
class BoutonFiche(
    private val vues: MarvinVues,
    texteBouton: String,
    val principal: Boolean,
    private val aCote: Boolean
) {
    /**
     * The button text is set once from texteBouton, and montrer never changes it.
     */
    val jeu = BoutonJeu(vues.activity, StyleLooping.accent(vues.activity), principal, false, false).apply {
            text = texteBouton
        }
    val libelle = texteLooping(vues, 28, StyleLooping.texte, demi = true, lignes = 2)
            .apply { gravity = if (aCote) Gravity.START else Gravity.CENTER_HORIZONTAL }
    /**
     * valeur starts as GONE, so it takes no space until montrer gets a non-blank sousTitre.
     */
    val valeur = texteLooping(vues, 22, StyleLooping.texteDiscret)
            .apply {
                gravity = if (aCote) Gravity.START else Gravity.CENTER_HORIZONTAL
                visibility = View.GONE
            }
    val vue = LinearLayout(vues.activity).apply {
        // Children may draw outside this layout's bounds without being cut off.
        clipChildren = false
        clipToPadding = false
        // With aCote, the size is 104 when principal and 92 otherwise; below the button it is 120
        // or 104. The size passes through vues.px and is used for both width and height, so the
        // button stays square.
        val taille = vues.px(if (aCote) if (principal) 104 else 92 else if (principal) 120 else 104)
        val zoneTexte = LinearLayout(vues.activity).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            // Below the button, the text column has a fixed width of vues.px(190), so centred text
            // wraps at the same width; beside the button it wraps to its content.
            addView(libelle, LinearLayout.LayoutParams(
                if (aCote) ViewGroup.LayoutParams.WRAP_CONTENT else vues.px(190),
                ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(valeur, LinearLayout.LayoutParams(
                    if (aCote) ViewGroup.LayoutParams.WRAP_CONTENT else vues.px(190),
                    ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = vues.px(2) })
        }
        if (aCote) {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(jeu, LinearLayout.LayoutParams(taille, taille))
            addView(zoneTexte, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = vues.px(14)
            })
        } else {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(jeu, LinearLayout.LayoutParams(taille, taille))
            addView(zoneTexte, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = vues.px(6)
            })
        }
    }

    /**
     * The label is always replaced. A null sousTitre becomes empty text, and the value line shows
     * only when sousTitre is non-null and StringUtils.isBlank returns false.
     */
    fun montrer(titre: String, sousTitre: String? = null) {
        libelle.text = titre
        valeur.text = sousTitre.orEmpty()
        valeur.visibility =
            if (sousTitre != null && !StringUtils.isBlank(sousTitre)) View.VISIBLE else View.GONE
    }

    /**
     * Any state other than VISIBLE reads as false, and setting false uses GONE, so the block frees
     * its space.
     */
    var visible: Boolean
        get() = vue.visibility == View.VISIBLE
        set(value) { vue.visibility = if (value) View.VISIBLE else View.GONE }
}
