/*
 * Kotlin forms of TV page helpers written in Java (ApercuFlottantKt, TvPageEnvoiKt,
 * TvPageGuidePanneauKt), for the Kotlin callers that use them by name.
 */
@file:JvmName("TvPageKotlin")

package com.quavolix.app.ui.tv

import android.widget.LinearLayout
import com.quavolix.app.catalog.CatalogItem

fun apercuFlottant(page: TvPage): ApercuFlottant? = ApercuFlottantKt.apercuFlottant(page)

fun TvPage.poserBoutonTeleMarvin(layout: LinearLayout, hauteur: Int) = TvPageEnvoiKt.poserBoutonTeleMarvin(this, layout, hauteur)

fun TvPage.preparerEnvoiTele(item: CatalogItem) = TvPageEnvoiKt.preparerEnvoiTele(this, item)

fun TvPage.ouvrirPanneauGuide(item: CatalogItem) = TvPageGuidePanneauKt.ouvrirPanneauGuide(this, item)
