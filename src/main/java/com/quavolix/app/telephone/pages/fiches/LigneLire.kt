/*
 * Lays out one row of the Lire page as two equal halves of fixed height, with the title on the
 * left and the metadata view on the right. It also makes the title text shrink to fit.
 */
package com.quavolix.app.telephone.pages.fiches

import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.telephone.cadre.Kit
import unnamed.AutoSize
import unnamed.AutoSizeTextApi

/**
 * Une ligne de la page Lire : le titre à gauche et, à droite, la vue des métadonnées, à parts égales
 * et sur une hauteur fixe. Le titre tient sur 2 lignes au plus, avec une taille adaptative entre
 * 11 et 17 sp.
 */
object LigneLire {

    /**
     * Both halves use kit.dp(52) as their height.
     */
    const val HAUTEUR_DP = 52

    /** Taille adaptative : 2 lignes max, taille auto entre 11 et 17 sp. */
    private const val TAILLE_MAX_SP = 17
    private const val TAILLE_MIN_SP = 11

    fun poser(kit: Kit, labelTitre: TextView, enveloppeMetas: View): LinearLayout {
        ajuster(labelTitre)

        (enveloppeMetas.parent as? ViewGroup)?.removeView(enveloppeMetas)
        return kit.rangee().apply {
            // Both children have width 0 and weight 1, so they split the row equally; the metadata
            // half also carries a 10 margin.
            addView(labelTitre, kit.lp(0, kit.dp(HAUTEUR_DP), 1f))
            addView(enveloppeMetas, kit.lpMarges(0, kit.dp(HAUTEUR_DP), gauche = 10, pondere = 1f))
        }
    }

    /** Rend le texte adaptatif : 2 lignes au plus, taille entre 11 et 17 sp par pas de 1. */
    fun ajuster(vue: TextView) {
        // The two-line cap is applied on every API level.
        vue.maxLines = 2
        // From API 27, AutoSize.appliquer is called with 11, 17, step 1 and 2. Below 27, only
        // views implementing AutoSizeTextApi get uniform sp auto-sizing; other views keep their
        // fixed size.
        if (Build.VERSION.SDK_INT >= 27) {
            AutoSize.appliquer(vue, TAILLE_MIN_SP, TAILLE_MAX_SP, 1, 2)
        } else if (vue is AutoSizeTextApi) {
            (vue as AutoSizeTextApi).setAutoSizeTextTypeUniformWithConfiguration(TAILLE_MIN_SP, TAILLE_MAX_SP, 1, TypedValue.COMPLEX_UNIT_SP)
        }
    }
}
