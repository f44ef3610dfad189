/*
 * Holds the look chosen in the settings: light or dark, the interface layout (rail is shown as
 * Calyne, top bar as Looping, plus Marvin and Fripon), the text scale and bold text. load reads
 * them once from SettingsStore before any view is built. ink, fill and line take a colour meant for
 * the light theme and hand it back unchanged there; in the dark theme ink mirrors its lightness so
 * dark text turns light with the same hue, and fill mirrors a light fill down onto the dark page.
 */
package com.quavolix.app.ui.common

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface

import com.quavolix.app.settings.SettingsStore

object AppTheme {
    /** Couleurs fixes du thème sombre. */
    object Dark {
        val BG = Color.rgb(13, 17, 26)
        val SURFACE = Color.rgb(22, 28, 40)
        val SURFACE_HIGH = Color.rgb(32, 40, 56)
        val PANEL = Color.rgb(26, 33, 47)
        val LINE = Color.rgb(51, 62, 82)
        val SOFT = Color.rgb(176, 186, 204)
        val TEXT = Color.rgb(234, 238, 245)
        val MUTED = Color.rgb(140, 152, 174)
    }

    var dark = false
        private set
    private var layout = SettingsStore.InterfaceLayout.MARVIN
    val fripon get() = layout == SettingsStore.InterfaceLayout.FRIPON
    // Fripon garde la disposition à rail de Calyne sous son propre habillage.
    val rail get() = layout == SettingsStore.InterfaceLayout.RAIL || fripon
    val calyne get() = layout == SettingsStore.InterfaceLayout.RAIL
    val grille get() = calyne
    val looping get() = layout == SettingsStore.InterfaceLayout.TOP_BAR
    val marvin get() = layout == SettingsStore.InterfaceLayout.MARVIN
    // Looping et Marvin partagent les pages de MarvinCoordinator et l'accueil.
    val structureMarvin get() = marvin || looping
    val accueil get() = structureMarvin
    var textScale = 1f
        private set
    @set:JvmName("assignBoldText")
    var boldText = false

    fun load(context: Context) {
        val store = SettingsStore(context)
        set(store.themeMode())
        layout = store.interfaceLayout()
        setTextSize(store.textSize())
        boldText = store.boldTextChoice() ?: false
    }

    fun set(mode: SettingsStore.ThemeMode) {
        dark = mode == SettingsStore.ThemeMode.DARK
    }

    fun setTextSize(size: SettingsStore.TextSize) {
        textScale = size.factor
    }

    fun setBoldText(bold: Boolean) {
        boldText = bold
    }

    fun textStyle(bold: Boolean): Int = if (bold || boldText) Typeface.BOLD else Typeface.NORMAL

    fun focusRing(): Int = if (dark || fripon) Color.WHITE else Color.rgb(17, 28, 55)

    /** Texte : la clarté est renversée en sombre, la teinte reste. */
    fun ink(color: Int): Int {
        if (!dark) return color
        return mirror(color, 0)
    }

    /** Fond : un fond clair devient une surface sombre posée sur Dark.BG. */
    fun fill(color: Int): Int {
        if (!dark) return color
        return mirror(color, Color.red(Dark.BG))
    }

    fun line(color: Int): Int = if (dark) Dark.LINE else color

    fun border(color: Int): Int = line(color)

    fun stroke(color: Int): Int = line(color)

    // Adding 255 - max - min to every channel turns lightness L into 1 - L and keeps the chroma.
    private fun mirror(color: Int, base: Int): Int {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        val shift = 255 - maxOf(r, g, b) - minOf(r, g, b) + base
        return Color.argb(
            Color.alpha(color),
            (r + shift).coerceIn(0, 255),
            (g + shift).coerceIn(0, 255),
            (b + shift).coerceIn(0, 255),
        )
    }
}
