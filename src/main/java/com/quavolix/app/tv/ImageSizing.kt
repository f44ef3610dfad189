/*
 * Computes image sizes. It rewrites the size segment of a TMDB URL to the narrowest width that
 * fits, picks a power-of-two decode sample size, and derives a centered crop for scaled decoding.
 * The three functions are independent pure calculations.
 */
package com.quavolix.app.tv

import kotlin.math.roundToInt

/** Calculs de dimensionnement des images : URL TMDB, échantillonnage et recadrage. */
internal object ImageSizing {
    /**
     * Group 2 is the size token that tmdbSized replaces.
     */
    private val TMDB_SIZE = Regex("(image\\.tmdb\\.org/t/p/)(w\\d+|original)(/)")

    /** Largeurs TMDB disponibles pour les posters et les fonds. */
    private val POSTER_SIZES = intArrayOf(185, 342, 500)
    private val BACKDROP_SIZES = intArrayOf(780, 1280)

    /**
     * URL TMDB dimensionnée selon l'emplacement.
     * La largeur retenue est la plus petite du catalogue couvrant le besoin (deux tiers de maxW pour
     * un poster, puis trois quarts pour un logo), sans dépasser la largeur de l'URL d'origine.
     * Les autres URL sont rendues telles quelles.
     */
    fun tmdbSized(url: String, maxW: Int, logoslot: Boolean): String {
        if (maxW <= 0) return url
        val m = TMDB_SIZE.find(url) ?: return url
        val current = m.groupValues[2]
        // Only w342 and w500 poster URLs and w1280 and original backdrop URLs are resized; other
        // tokens, such as w185, come back unchanged.
        val steps = when (current) {
            "w342", "w500" -> POSTER_SIZES
            "w1280", "original" -> BACKDROP_SIZES
            else -> return url
        }
        // "original" has no number, so it sets no cap.
        val availableW = current.removePrefix("w").toIntOrNull() ?: Int.MAX_VALUE
        val logical = if (steps === POSTER_SIZES) maxW * 2 / 3 else maxW
        val needed = if (logoslot) logical * 3 / 4 else logical
        // A w500 URL with maxW 450 gives logical 300 and w342, and w342 again with logoslot. A
        // w342 URL with maxW 900 needs 600, falls back to 500, then is capped to 342.
        val width = (steps.firstOrNull { it >= needed } ?: steps.last()).coerceAtMost(availableW)
        return url.replaceRange(m.groups[2]!!.range, "w$width")
    }

    /** Plus grand diviseur 2^n laissant la plus grande dimension au moins égale à max. */
    fun sampleSize(width: Int, height: Int, max: Int): Int {
        // For 4000x3000 with max 1000: 4000/2 ≥ 1000 gives s=2, 4000/4 ≥ 1000 gives s=4, and
        // 4000/8 = 500 stops at 4.
        if (max <= 0) return 1
        var s = 1
        while (maxOf(width, height) / (s * 2) >= max) s *= 2
        return s
    }

    /**
     * x and y are the top-left corner in source pixels, and echelle is the factor from source to
     * destination.
     */
    data class Recadrage(
        val x: Int,
        val y: Int,
        val largeur: Int,
        val hauteur: Int,
        val echelle: Float,
    )

    /**
     * Rectangle source centré, aux proportions de la destination, lorsque l'image est plus grande
     * que celle-ci.
     * Null = dimensions non positives ou image pas plus grande que la cible.
     */
    fun recadrage(sw: Int, sh: Int, maxW: Int, maxH: Int): Recadrage? {
        if (sw <= 0 || sh <= 0 || maxW <= 0 || maxH <= 0) return null
        /**
         * The larger ratio is used, so the scaled image covers both target sides and the excess on
         * the other axis is cropped.
         */
        val scale = maxOf(maxW.toFloat() / sw, maxH.toFloat() / sh)
        if (scale >= 1f) return null
        /**
         * For 2000x1000 into 400x400, scale is 0.4, giving a 1000x1000 crop at x=500, y=0.
         */
        val width = (maxW / scale).roundToInt().coerceIn(1, sw)
        val height = (maxH / scale).roundToInt().coerceIn(1, sh)
        return Recadrage((sw - width) / 2, (sh - height) / 2, width, height, scale)
    }
}
