/*
 * Turns a saved theme setting and the phone's dark-mode flag into a dark-or-light decision, then
 * builds a full colour palette around a given accent colour. choix parses the stored name, sombre
 * resolves it against the system flag, and palette feeds that boolean into one of two fixed colour
 * sets plus translucent accent variants. Every colour is a packed ARGB Int: rgb forces alpha to
 * 0xFF, voile swaps the alpha and keeps the RGB bits, and argb assembles one from its parts.
 */
package com.quavolix.app.telephone.cadre

/**
 * Décide le mode et compose les palettes.
 *
 * Trois choix : Système (suit le téléphone), Clair, Sombre. Le sombre n'est pas un inverseur
 * grossier de couleurs : c'est une palette complète pensée pour son fond, teintée plutôt que
 * noir pur.
 */
object RegleTheme {

    /** Le vrai mode d'après le réglage et le mode du téléphone. */
    fun sombre(choix: Choix, systeme: Boolean): Boolean =
        when (choix) {
            // Only SYSTEME reads the phone flag; CLAIR and SOMBRE ignore it.
            Choix.SYSTEME -> systeme
            Choix.CLAIR -> false
            Choix.SOMBRE -> true
        }

    /**
     * Palette du mode demandé autour de la couleur d'accent. En sombre : noir teinté de bleu nuit,
     * surfaces qui s'éclairent du fond vers les lignes.
     */
    fun palette(sombre: Boolean, accent: Int): Palette =
        if (sombre) {
            // The accent is passed through with its own alpha, while its variants use stronger
            // alphas than in light mode, e.g. accentPale 0x38 here against 0x1F there; halo2
            // equals accentPale in this mode.
            Palette(
                sombre = true,
                fond = rgb(0x0F141D),
                surface = rgb(0x1B2231),
                creux = rgb(0x252E40),
                ligne = rgb(0x2E384B),
                texte = rgb(0xF2F5FA),
                texteDoux = rgb(0xDCE3EE),
                discret = rgb(0xB4BFCF),
                ok = rgb(0x4ADE80),
                accent = accent,
                accentPale = voile(accent, 0x38),
                halo = voile(accent, 0x59),
                halo2 = voile(accent, 0x38),
            )
        } else {
            // Here the three accent alphas rise in order, 0x1F < 0x29 < 0x47, so voile(0xFF3B82F6,
            // 0x47) gives 0x473B82F6.
            Palette(
                sombre = false,
                fond = rgb(0xF3F6FB),         // légèrement grisé
                surface = rgb(0xFFFFFF),
                creux = rgb(0xF1F4F9),
                ligne = rgb(0xE1E6EE),
                texte = rgb(0x142033),
                texteDoux = rgb(0x2B3648),
                discret = rgb(0x556173),
                ok = rgb(0x15803D),
                accent = accent,
                accentPale = voile(accent, 0x1F),
                halo = voile(accent, 0x47),
                halo2 = voile(accent, 0x29),
            )
        }

    /**
     * Les rubriques de la zone privée : 20 couleurs fixes, les mêmes dans les deux modes.
     */
    object Rubrique {
        /**
         * Some sections share a value (TV and ABONNEMENTS, SERIES and FAVORIS, REPLAY and
         * LECTURE), so a colour does not identify a section.
         */
        val TV = RegleTheme.rgb(0x3B82F6)
        val FILMS = RegleTheme.rgb(0xF08A24)
        val SERIES = RegleTheme.rgb(0xE0457B)
        val REPLAY = RegleTheme.rgb(0x22A06B)
        val GUIDE = RegleTheme.rgb(0x8B5CF6)
        val CE_SOIR = RegleTheme.rgb(0xD97706)
        val RECHERCHE = RegleTheme.rgb(0x2563EB)
        val FAVORIS = RegleTheme.rgb(0xE0457B)
        val HISTORIQUE = RegleTheme.rgb(0x475569)
        val MESSAGES = RegleTheme.rgb(0x0891B2)
        val REGLAGES = RegleTheme.rgb(0x64748B)
        val ABONNEMENTS = RegleTheme.rgb(0x3B82F6)
        val LICENCE = RegleTheme.rgb(0xD97706)
        val APPARENCE = RegleTheme.rgb(0xDB2777)
        val LANGUE = RegleTheme.rgb(0x0E9FB8)
        val LECTURE = RegleTheme.rgb(0x22A06B)
        val CATALOGUE = RegleTheme.rgb(0x8B5CF6)
        val FAMILLE = RegleTheme.rgb(0xE11D48)
        val DIRECT = RegleTheme.rgb(0xDC2626)
        val PROFIL = RegleTheme.rgb(0xF59E0B)
    }

    /**
     * choix() matches these constant names, so renaming one makes saved values fall back to
     * SYSTEME.
     */
    enum class Choix { SYSTEME, CLAIR, SOMBRE }

    /**
     * sombre is kept with the colours so users of a palette know the mode without the Choix.
     */
    data class Palette(
        val sombre: Boolean,
        val fond: Int,
        val surface: Int,
        val creux: Int,
        val ligne: Int,
        val texte: Int,
        val texteDoux: Int,
        val discret: Int,
        val ok: Int,
        val accent: Int,
        val accentPale: Int,
        val halo: Int,
        val halo2: Int,
    )

    /** Retrouve le choix d'après son nom ; un nom inconnu ou absent suit le système. */
    fun choix(s: String?): Choix = Choix.values().firstOrNull { it.name == s } ?: Choix.SYSTEME

    /** Rend la couleur opaque. */
    fun rgb(couleur: Int): Int = couleur or 0xFF000000.toInt()

    /** Remplace la transparence de la couleur, bornée à 0..255. */
    fun voile(couleur: Int, alpha: Int): Int = (couleur and 0xFFFFFF) or (alpha.coerceIn(0, 0xFF) shl 24)

    /**
     * Kotlin infix calls group left to right, so each part is masked to 8 bits before shifting;
     * argb(0x80, 0x12, 0x34, 0x56) gives 0x80123456. An alpha of 300 is masked to 44 here, whereas
     * voile clamps it to 255.
     */
    fun argb(alpha: Int, rouge: Int, vert: Int, bleu: Int): Int =
        (alpha and 0xFF shl 24) or (rouge and 0xFF shl 16) or (vert and 0xFF shl 8) or (bleu and 0xFF)
}
