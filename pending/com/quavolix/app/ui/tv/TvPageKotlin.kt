/*
 * Kotlin forms of TV page helpers written in Java (ApercuFlottantKt, TvPageEnvoiKt), for the
 * Kotlin skins that import them by name.
 */
@file:JvmName("TvPageKotlin")

package com.quavolix.app.ui.tv

import android.widget.LinearLayout

fun apercuFlottant(page: TvPage): ApercuFlottant? = ApercuFlottantKt.apercuFlottant(page)

fun TvPage.poserBoutonTeleMarvin(layout: LinearLayout, hauteur: Int) = TvPageEnvoiKt.poserBoutonTeleMarvin(this, layout, hauteur)
