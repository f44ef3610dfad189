/*
 * Holds the settings screens' colours and card backgrounds, and switches between the normal look
 * and the fripon look taken from AppTheme and Toon. Every colour is a getter, so a theme change
 * shows up on the next read without rebuilding this object. card picks a background for the focus
 * and hero state, and in fripon mode a focused card uses carteCerne's three layers.
 */
package com.quavolix.app.ui.settings

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit

object Pal {
    val BG get() = AppTheme.fill(Color.rgb(246, 248, 252))
    // Cartes : blanche au repos, fond d'accentuation doux au focus.
    val SURFACE get() = AppTheme.fill(Color.WHITE)
    val SURFACE_HIGH get() = AppTheme.fill(Color.rgb(236, 241, 248))
    val LINE get() = AppTheme.fill(Color.rgb(220, 227, 238))
    /**
     * In fripon mode the text colours come from AppTheme.Dark, not from ink.
     */
    val TEXT get() = if (AppTheme.fripon) AppTheme.Dark.TEXT else AppTheme.ink(Color.rgb(17, 28, 55))
    val MUTED get() = if (AppTheme.fripon) AppTheme.Dark.MUTED else AppTheme.ink(Color.rgb(102, 118, 150))
    val FOCUS get() = AppTheme.focusRing()
    val OK get() = AppTheme.ink(Color.rgb(29, 158, 117))
    // Couleurs du texte des lignes de contenu : encres Toon en fripon, sinon TEXT et MUTED.
    val CTEXT get() = if (AppTheme.fripon) Toon.ENCRE else TEXT
    val CMUTED get() = if (AppTheme.fripon) Toon.ENCRE_DOUCE else MUTED

    // Fond d'une carte de réglage. Fripon : carte crème (accent si hero), cernée au
    // focus ; sinon fond arrondi, accentué au focus.
    fun card(ui: UiKit, focused: Boolean, hero: Boolean = false): Drawable {
        // In fripon mode hero takes priority over focus for the fill, but focus alone decides
        // whether the card is ringed.
        if (AppTheme.fripon) {
            val accent = ui.highlightColor()
            val fond = when {
                hero -> accent
                focused -> Toon.CREME2
                else -> Toon.CREME
            }
            if (focused) return carteCerne(ui, fond, 18f, accent, 4)
            return Toon.carte(ui, fond, 18f, 3, 4)
        }
        if (focused) return ui.roundedBackground(
            ui.highlightSoftColor(), 16f, ui.highlightColor(), 1
        )
        return ui.roundedBackground(SURFACE, 16f, LINE, 1)
    }

    /**
     * Keeps the RGB and replaces only the alpha: alpha 128 on 0xFF112233 gives 0x80112233.
     */
    fun withAlpha(color: Int, alpha: Int): Int =
        Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))

    // Fond des pages de réglages : transparent.
    fun pageBackground(): Drawable = GradientDrawable().apply { setColor(Color.TRANSPARENT) }

    // Carte cernée : fond d'encre, couche du cerne laissant voir l'encre sur `epaisseur`
    // en bas, puis la carte insérée de 4 dp au-dessus.
    fun carteCerne(
        ui: UiKit, fond: Int, rayon: Float, cerne: Int, epaisseur: Int
    ): Drawable {
        // Three layers: full ink, then the ring colour, then the card with a 3-pixel ink border.
        val de = ui.roundedBackground(Toon.ENCRE, rayon)
        val ac = ui.roundedBackground(cerne, rayon)
        val cr = ui.roundedBackground(fond, rayon, Toon.ENCRE, 3)
        val e = ui.dp(epaisseur.toFloat())
        val o = ui.dp(4f)
        return LayerDrawable(arrayOf(de, ac, cr)).apply {
            // If e and o both come out as 8, the ring stops 8 above the bottom and the card is
            // inset 8 on the left, top and right and 16 at the bottom, so ink shows below both.
            setLayerInset(1, 0, 0, 0, e)
            setLayerInset(2, o, o, o, e + o)
        }
    }
}
