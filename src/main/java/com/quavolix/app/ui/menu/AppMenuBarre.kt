/*
 * The menu under the Marvin interface: Marvin pages carry their own navigation, so the root shows
 * no menu. The bar stays empty and hidden, and focus requests aimed at it count as handled and
 * send the Back being handled home (versAccueilMarvin).
 * echelleRail gives the row scale of the plain rail.
 */
package com.quavolix.app.ui.menu

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.ui.common.AppTheme

fun buildBar(menu: AppMenu): View {
    // AppMenu ticks its clock and names the provider even when no bar shows them.
    menu.clock = TextView(menu.activity)
    menu.providerNameView = TextView(menu.activity)
    return LinearLayout(menu.activity).apply { visibility = View.GONE }
}

fun AppMenu.marvinSansMenu(): Boolean = AppTheme.marvin

/**
 * L'échelle des lignes du rail : les 8 rubriques et les 6 lignes du bas (5 outils et Quitter)
 * gardent leur hauteur quand elles tiennent dans l'écran avec l'en-tête, l'horloge, les marges et
 * les séparateurs (environ 0,26 de la hauteur, 0,31 en Toon) ; sinon elles rapetissent d'autant,
 * sans descendre sous 0,7.
 */
fun echelleRail(menu: AppMenu): Float {
    val lignes = if (menu.calyne) 14 * 0.054f else 8 * 0.066f + 6 * 0.058f
    val fixe = if (menu.toon) 0.31f else 0.26f
    return ((1f - fixe) / lignes).coerceIn(0.7f, 1f)
}
