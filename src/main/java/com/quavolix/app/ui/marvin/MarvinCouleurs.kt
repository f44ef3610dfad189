/*
 * The Marvin palette. Every colour is a getter that rereads AppTheme.dark, so a theme change shows
 * on the next paint. The accent is the user's highlight colour from the settings, and the page
 * background is a FondMarvin glowing with that accent.
 */
package com.quavolix.app.ui.marvin

import android.content.Context
import android.graphics.drawable.Drawable
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.ui.common.AppTheme

/**
 * Les couleurs de l'univers Marvin, en sombre et en clair.
 */
object MarvinCouleurs {

    private val sombre: Boolean get() = AppTheme.dark

    private fun selon(sombre: Long, clair: Long): Int = (if (this.sombre) sombre else clair).toInt()

    /** Fond de page, sous les reflets. */
    val fond: Int get() = selon(0xFF0A0F1E, 0xFFF1F3F8)

    /** Fond d'une case au repos. */
    val caseFond: Int get() = selon(0xFF171E33, 0xFFFFFFFF)

    /** Fond d'une case mise en avant (bouton, ligne, choix courant). */
    val caseHaute: Int get() = selon(0xFF232C49, 0xFFE4E8F1)

    /** Traits fins et pistes. */
    val trait: Int get() = selon(0xFF343E5C, 0xFFD2D8E3)

    val texte: Int get() = selon(0xFFFFFFFF, 0xFF111C37)

    /** Texte secondaire. */
    val texteDoux: Int get() = selon(0xFFC8CFDF, 0xFF3F4A5E)

    /** Texte tertiaire. */
    val texteGris: Int get() = selon(0xFF8A94AC, 0xFF677186)

    /** Fond de la case qui a le focus. */
    val choixFond: Int get() = selon(0xFFFFFFFF, 0xFF111C37)

    /** Texte posé sur le fond de choix. */
    val choixTexte: Int get() = selon(0xFF0A0F1E, 0xFFFFFFFF)

    /** Texte secondaire posé sur le fond de choix. */
    val choixTexteDoux: Int get() = selon(0xFF3F4A5E, 0xFFC8CFDF)

    /** Contour de l'affiche choisie. */
    val contourChoix: Int get() = selon(0xFFFFFFFF, 0xFF111C37)

    val rouge: Int get() = 0xFFE5484D.toInt()

    /** Fond des badges posés sur une image. */
    val badgeSombre: Int get() = 0xCC05070F.toInt()

    /** Fond de la barre d'aide. */
    val barreAide: Int get() = selon(0xFF070B16, 0xFFE2E6EE)

    /** La couleur d'accent choisie dans les réglages. */
    fun accent(context: Context): Int = SettingsStore(context).highlightColorInt()

    /** Le fond de page : la couleur de fond et deux reflets de l'accent. */
    fun fondPage(context: Context): Drawable = FondMarvin(fond, accent(context), if (sombre) 90 else 45)
}
