/*
 * Defines the five equalizer bands and the built-in presets, with helpers that label, clamp and
 * normalize gain lists. Every gain list is indexed like BANDS, one dB value per band.
 */
package com.quavolix.app.equalizer

import com.quavolix.app.i18n.Tr

object EqualizerPresets {
    const val NORMAL = "normal"
    const val CUSTOM = "perso"
    /**
     * Bounds used by clamp, so every normalized gain lies between -10 and 10 dB.
     */
    const val MIN_DB = -10
    const val MAX_DB = 10

    data class Band(
        val name: String,
        val frequencyHz: Int,
        val frequencyLabel: String,
    )

    data class Preset(
        val id: String,
        val label: String,
        val gains: List<Int>,
    )

    val BANDS: List<Band> = listOf(
        Band("Basses", 60, "60 Hz"),
        Band("Bas-médium", 230, "230 Hz"),
        Band("Voix", 910, "910 Hz"),
        Band("Présence", 3_600, "3,6 kHz"),
        Band("Aigus", 14_000, "14 kHz"),
    )

    /**
     * The first entry, Normal with all gains at zero, serves elsewhere as the default.
     */
    val PRESETS: List<Preset> = listOf(
        Preset(NORMAL, "Normal", listOf(0, 0, 0, 0, 0)),
        Preset("cinema", "Cinéma", listOf(4, 1, 0, 2, 3)),
        Preset("musique", "Musique", listOf(3, 1, -1, 1, 3)),
        Preset("nuit", "Nuit", listOf(-4, -2, 2, 3, -2)),
    )

    fun preset(id: String): Preset? = PRESETS.firstOrNull { it.id == id }

    /** Libellé traduit du préréglage, ou « Personnalisé » s'il n'en désigne aucun. */
    fun label(id: String): String = preset(id)?.let { Tr.t(it.label) } ?: Tr.t("Personnalisé")

    fun gainLabel(gain: Int): String = when {
        gain > 0 -> "+$gain dB"
        // Negative gains use a typographic minus sign: -3 becomes "−3 dB".
        gain < 0 -> "−${-gain} dB"
        else -> "0 dB"
    }

    fun clamp(value: Int): Int = value.coerceIn(MIN_DB, MAX_DB)

    /**
     * Aligne une liste de gains sur les bandes connues, dans les limites, quelle que soit sa
     * taille au départ.
     */
    fun normalize(gains: List<Int>): List<Int> =
        BANDS.indices.map { index -> clamp(gains.getOrElse(index) { 0 }) }
}
