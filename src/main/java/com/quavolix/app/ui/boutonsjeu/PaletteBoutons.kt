/*
 * Derives a set of colour roles for a button from a single accent colour. palette forces the
 * accent opaque and measures its WCAG contrast against white using contraste and luminance. It
 * builds every tint with nuance. The contrast result decides whether glyph and text colours fall
 * back to the dark ring tone instead of white. All functions are pure and keep no state, so they
 * can be called in any order.
 */
package com.quavolix.app.ui.boutonsjeu

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Rôle : Calcule une palette « accent » à partir d'UNE couleur d'accent.
 *
 * Contrat d'entrées/sorties :
 * - Entrées : une couleur d'accent (ARGB), rendue opaque.
 * - Sorties : une [Palette] décrivant les rôles de couleur dérivés (anneau,
 *   bordures, halo, dégradé de fond, glyphe, glyphe sélectionné, texte sur l'accent).
 *
 * Effets de bord : aucun (fonctions pures, sans état).
 *
 * Notes : luminance et contraste WCAG. Un accent trop clair (contraste contre
 * le blanc inférieur à [CONTRASTE_MIN]) fait retomber glyphes et texte sur un
 * ton assombri de l'accent au lieu du blanc.
 */
object PaletteBoutons {

    /**
     * Opaque white as a signed Int: toInt keeps the bit pattern 0xFFFFFFFF, which is -1.
     */
    const val BLANC = 0xFFFFFFFF.toInt()

    /** Contraste minimal avec le blanc en dessous duquel l'accent est jugé clair (3:1). */
    const val CONTRASTE_MIN = 3.0

    /**
     * Every colour is an opaque ARGB Int except halo, whose alpha byte is 0xAA; claire always
     * equals contraste < CONTRASTE_MIN as computed in palette.
     */
    data class Palette(
        /** L'accent de départ, opaque. */
        val accent: Int,
        /** Ton éclairci (30 % vers le blanc). */
        val bordureClaire: Int,
        /** Ton assombri (18 % vers le noir). */
        val bordureSombre: Int,
        /** Ton plus sombre encore (62 % vers le noir). */
        val anneau: Int,
        /** Halo : l'accent à ~66 % d'alpha. */
        val halo: Int,
        /** Tons très éclaircis pour un dégradé de fond (haut plus clair que bas). */
        val fondHaut: Int,
        val fondBas: Int,
        /** Couleur du glyphe : l'accent assombri, ou [anneau] si l'accent est clair. */
        val icone: Int,
        /** Couleur du glyphe sélectionné : blanc, ou [anneau] si l'accent est clair. */
        val iconeSelection: Int,
        /** Couleur d'un texte posé sur l'accent : blanc, ou [anneau] si l'accent est clair. */
        val surCouleur: Int,
        /** Vrai si [contraste] < [CONTRASTE_MIN], c'est-à-dire si l'accent est trop clair face au blanc. */
        val claire: Boolean,
        /** Contraste WCAG (échelle 1–21) de l'accent contre le blanc. */
        val contraste: Double,
    )

    /** Construit la palette d'un accent de départ — voir [Palette] pour le détail de chaque rôle. */
    fun palette(couleur: Int): Palette {
        /**
         * OR-ing in a full alpha byte makes any input opaque, so a translucent accent is treated
         * as its RGB alone; the tints below inherit this alpha because nuance keeps it.
         */
        val base = couleur or 0xFF000000.toInt()
        /**
         * sombre keeps 38 % of each channel, e.g. 100 → 38; it is used as anneau and as the
         * light-accent fallback for icone, iconeSelection and surCouleur.
         */
        val sombre = nuance(base, -0.62)
        val contraste = contraste(base, BLANC).toDouble()
        /**
         * White has luminance 1, so a contrast below 3 means the accent's luminance is above 0.30.
         * Pure red (L ≈ 0.2126) gives 1.05 / 0.2626 ≈ 4.0 and keeps white, while pure yellow (L ≈
         * 0.928) gives about 1.07 and counts as light.
         */
        val claire = contraste < CONTRASTE_MIN
        /**
         * Positive factors move toward white, so fondHaut at 0.90 is lighter than fondBas at 0.80:
         * a channel of 100 becomes 240 and 224 respectively.
         */
        return Palette(
            accent = base,
            bordureClaire = nuance(base, 0.30),
            bordureSombre = nuance(base, -0.18),
            anneau = sombre,
            // Halo et dégradé restent toujours des nuances de l'accent.
            halo = (base and 0x00FFFFFF) or 0xAA000000.toInt(),
            fondHaut = nuance(base, 0.90),
            fondBas = nuance(base, 0.80),
            icone = if (claire) sombre else nuance(base, -0.18),
            iconeSelection = if (claire) sombre else BLANC,
            surCouleur = if (claire) sombre else BLANC,
            claire = claire,
            contraste = contraste,
        )
    }

    /** Contraste WCAG entre deux couleurs (échelle 1–21). */
    fun contraste(couleur1: Int, couleur2: Int): Double {
        val luminance1 = luminance(couleur1)
        val luminance2 = luminance(couleur2)
        val clair = max(luminance1, luminance2)
        val sombre = min(luminance1, luminance2)
        // Adding 0.05 to both luminances keeps the ratio finite for black; the result runs from 1
        // for equal colours to 21 for black against white (1.05 / 0.05).
        return (clair + 0.05) / (sombre + 0.05)
    }

    /** Luminance relative WCAG d'une couleur (0..1). */
    fun luminance(couleur: Int): Double {
        // Linearises one sRGB channel: values up to 0.03928 are divided by 12.92, the rest go
        // through the 2.4 gamma curve, so 0 → 0 and 255 → 1.0.
        fun canal(valeur8: Int): Double {
            val v = valeur8 / 255.0
            return if (v <= 0.03928) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
        }
        // Only the RGB bytes are read, so alpha is ignored; the weights sum to 1, which keeps the
        // result within 0..1.
        return 0.2126 * canal((couleur shr 16) and 0xFF) +
            0.7152 * canal((couleur shr 8) and 0xFF) +
            0.0722 * canal(couleur and 0xFF)
    }

    /** Décale une couleur d'une fraction vers le blanc (facteur > 0) ou le noir (facteur < 0), alpha conservé. */
    fun nuance(couleur: Int, facteur: Double): Int {
        fun canal(objectif: Int): Int {
            // Darkening scales the channel by 1 + facteur, while lightening adds that fraction of
            // the gap to 255. For example, channel 100 with 0.30 gives 100 + 155 × 0.30 = 146.5,
            // which rounds to 147; with -0.18 it gives 82.
            val decalage = if (facteur < 0) (1.0 + facteur) * objectif
                else objectif + (255 - objectif) * facteur
            // coerceIn stops factors outside -1..1 from producing values outside 0..255 before
            // they are shifted into place.
            return decalage.roundToInt().coerceIn(0, 255)
        }
        // ushr reads the alpha byte without sign extension, and it is put back unchanged.
        return (((couleur ushr 24) and 0xFF) shl 24) or
            (canal((couleur shr 16) and 0xFF) shl 16) or
            (canal((couleur shr 8) and 0xFF) shl 8) or
            canal(couleur and 0xFF)
    }
}
