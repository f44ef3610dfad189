/*
 * The menu under the Marvin interface: Marvin pages carry their own navigation, so the root shows
 * no menu. The bar stays empty and hidden, and focus requests aimed at it count as handled.
 */
package com.quavolix.app.ui.menu

import android.view.View
import android.widget.LinearLayout
import com.quavolix.app.ui.common.AppTheme

fun buildBar(menu: AppMenu): View = LinearLayout(menu.activity).apply { visibility = View.GONE }

fun AppMenu.marvinSansMenu(): Boolean = AppTheme.marvin
