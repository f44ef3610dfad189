/*
 * Kotlin forms of the guide progress rows written in Java (LigneAvancementGuideKt,
 * LignePreparationGuideKt), for the Kotlin pages that import them by name.
 */
@file:JvmName("LignesGuideKotlin")

package com.quavolix.app.ui.common

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView

fun suivreAvancementGuide(suivi: SuiviGuide) = LigneAvancementGuideKt.suivreAvancementGuide(suivi)

fun suivrePreparationGuide(suivi: SuiviPreparation) = LignePreparationGuideKt.suivrePreparationGuide(suivi)

fun Context.ligneMascotte(texte: TextView, marge: Int): LinearLayout =
    LignePreparationGuideKt.ligneMascotte(this, texte, marge)
