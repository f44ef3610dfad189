/*
 * Describes the player's icons as vector data: each Icone maps to a Dessin made of Traits, which
 * are filled or stroked paths with a width and opacity, plus optional Texte labels. dessin builds
 * an icon through construire on its first request and caches it, so every later caller gets the
 * same Path objects. Coordinates all fall inside a 0–24 square; scaling to pixels, stroke painting
 * and fonts are left to whoever reads the Dessin. pourGlyphe converts text glyphs to icons so
 * plain labels can be replaced by drawings.
 */
package com.quavolix.app.ui.boutonsjeu

import android.graphics.Path
import android.graphics.RectF
import java.util.HashMap

object IconesJeu {
    /**
     * construire switches over this enum with an exhaustive when expression, so adding an entry
     * will not compile until it has its own branch.
     */
    enum class Icone {
        PLAY,
        PAUSE,
        STOP,
        RETOUR_10,
        AVANCE_10,
        DEBUT,
        SUIVANT,
        EPISODES,
        LANGUE,
        SOUS_TITRES,
        VOIX,
        GUIDE,
        DIRECT,
        HAUT,
        BAS,
        FERMER,
        RETOUR,
        FORMAT,
        SON,
        VEILLE,
        FICHE,
        INFOS,
        LECTEUR,
        PLUS,
        AIDE,
        ECRAN_ETEINT,
        RECUL_MINUTE,
        ETOILE,
        ETOILE_PLEINE,
    }

    /**
     * plein leaves epaisseur at 0, while the RETOUR_10, AVANCE_10 and RECUL_MINUTE arrowheads are
     * both filled and given a width of 1.6. arrondi is never set to false by any icon built here.
     */
    class Trait(
        val chemin: Path,
        val rempli: Boolean,
        val epaisseur: Float = 0f,
        val opacite: Float = 1f,
        val arrondi: Boolean = true,
    )

    /**
     * x, y and taille use the same grid units as the paths; for example, "10" sits at (12.4, 15.6)
     * with size 8.
     */
    class Texte(
        val texte: String,
        val x: Float,
        val y: Float,
        val taille: Float,
    )

    class Dessin(
        val traits: List<Trait>,
        val textes: List<Texte> = emptyList(),
    )

    /**
     * Filled lazily, one entry per Icone and never cleared, so at most 29 Dessin objects stay
     * alive.
     */
    private val cache = HashMap<Icone, Dessin>()

    /**
     * The returned Dessin and its Paths are shared. A caller that transforms a Path in place
     * changes it for every later caller, so transforms belong on a copy or the canvas.
     */
    fun dessin(icone: Icone): Dessin = cache.getOrPut(icone) { construire(icone) }

    private fun construire(icone: Icone): Dessin = when (icone) {
        Icone.PLAY -> Dessin(
            listOf(
                plein(parserChemin("M8 5.6c0-1.1 1.2-1.8 2.1-1.2l9.6 6.4c.8.5.8 1.8 0 2.3l-9.6 6.4c-.9.6-2.1-.1-2.1-1.2z")),
            ),
        )

        // Each bar is 4.6 wide with a 3.2 gap (10.4 to 13.6), and both sides leave a 5.8 margin
        // (5.8 and 24 - 18.2), centering the pair on 12.
        Icone.PAUSE -> Dessin(
            listOf(plein(rect(5.8f, 5f, 4.6f, 14f, 1.8f)), plein(rect(13.6f, 5f, 4.6f, 14f, 1.8f))),
        )

        Icone.STOP -> Dessin(
            listOf(plein(rect(6f, 6f, 12f, 12f, 2.6f))),
        )

        // Stroked arc plus a filled arrowhead, labelled "10" at x 12.4; AVANCE_10 uses x 11.6
        // instead.
        Icone.RETOUR_10 -> Dessin(
            traits = listOf(
                trait(parserChemin("M4.5 12a7.5 7.5 0 1 0 2.4-5.5"), 2.8f),
                Trait(parserChemin("M3.6 3.6l.3 4.7 4.6-.4z"), true, 1.6f),
            ),
            textes = listOf(Texte("10", 12.4f, 15.6f, 8f)),
        )

        Icone.AVANCE_10 -> Dessin(
            traits = listOf(
                trait(parserChemin("M19.5 12a7.5 7.5 0 1 1-2.4-5.5"), 2.8f),
                Trait(parserChemin("M20.4 3.6l-.3 4.7-4.6-.4z"), true, 1.6f),
            ),
            textes = listOf(Texte("10", 11.6f, 15.6f, 8f)),
        )

        // Même flèche que RETOUR_10, seul le chiffre change.
        Icone.RECUL_MINUTE -> Dessin(
            traits = listOf(
                trait(parserChemin("M4.5 12a7.5 7.5 0 1 0 2.4-5.5"), 2.8f),
                Trait(parserChemin("M3.6 3.6l.3 4.7 4.6-.4z"), true, 1.6f),
            ),
            textes = listOf(Texte("60", 12.4f, 15.6f, 8f)),
        )

        Icone.DEBUT -> Dessin(
            listOf(
                plein(rect(4.5f, 5f, 3.4f, 14f, 1.5f)),
                plein(parserChemin("M19.5 6.6v10.8c0 1-1.1 1.6-1.9 1l-7.6-5.4a1.2 1.2 0 0 1 0-2l7.6-5.4c.8-.6 1.9 0 1.9 1z")),
            ),
        )

        Icone.SUIVANT -> Dessin(
            listOf(
                plein(parserChemin("M4.5 6.6v10.8c0 1 1.1 1.6 1.9 1l7.6-5.4a1.2 1.2 0 0 0 0-2L6.4 5.6c-.8-.6-1.9 0-1.9 1z")),
                plein(rect(16.1f, 5f, 3.4f, 14f, 1.5f)),
            ),
        )

        // Four 7×7 squares in a 2×2 grid, with a 2-unit gap between 11 and 13 on both axes.
        Icone.EPISODES -> Dessin(
            listOf(
                plein(rect(4f, 4f, 7f, 7f, 2f)),
                plein(rect(13f, 4f, 7f, 7f, 2f)),
                plein(rect(4f, 13f, 7f, 7f, 2f)),
                plein(rect(13f, 13f, 7f, 7f, 2f)),
            ),
        )

        Icone.LANGUE -> Dessin(
            listOf(plein(parserChemin("M5.5 4h13A2.5 2.5 0 0 1 21 6.5v8a2.5 2.5 0 0 1-2.5 2.5H11l-4.4 3.3c-.7.5-1.6 0-1.6-.8V17A2.5 2.5 0 0 1 3 14.5v-8A2.5 2.5 0 0 1 5.5 4z"))),
        )

        Icone.SOUS_TITRES -> Dessin(
            listOf(
                trait(rect(3.2f, 5.2f, 17.6f, 13.6f, 3f), 2.6f),
                trait(parserChemin("M7.5 12.2h3.5M13.5 12.2h3M7.5 15.3h6.5"), 2.4f),
            ),
        )

        Icone.VOIX -> Dessin(
            listOf(
                trait(parserChemin("M4.5 10.5v3M8.2 7.5v9M12 4.5v15M15.8 8v8M19.5 10.5v3"), 3f),
            ),
        )

        Icone.GUIDE -> Dessin(
            listOf(
                plein(cercle(5.2f, 6.5f, 1.9f)),
                plein(cercle(5.2f, 12f, 1.9f)),
                plein(cercle(5.2f, 17.5f, 1.9f)),
                trait(parserChemin("M10 6.5h9.5M10 12h9.5M10 17.5h6.5"), 2.8f),
            ),
        )

        // The only icon using opacite: a solid dot of radius 4.6 inside a ring of radius 8.6
        // stroked at half opacity.
        Icone.DIRECT -> Dessin(
            listOf(plein(cercle(12f, 12f, 4.6f)), trait(cercle(12f, 12f, 8.6f), 2.4f, 0.5f)),
        )

        // These four are stroke-only and use the thickest lines (3.4–3.6), since they have no fill
        // to give them weight.
        Icone.HAUT -> Dessin(listOf(trait(parserChemin("M6 15l6-6 6 6"), 3.6f)))
        Icone.BAS -> Dessin(listOf(trait(parserChemin("M6 9l6 6 6-6"), 3.6f)))
        Icone.FERMER -> Dessin(listOf(trait(parserChemin("M7 7l10 10M17 7L7 17"), 3.6f)))
        Icone.RETOUR -> Dessin(listOf(trait(parserChemin("M19 12H6M11 6l-6 6 6 6"), 3.4f)))

        Icone.FORMAT -> Dessin(
            listOf(trait(rect(3.5f, 6f, 17f, 12f, 2.5f), 2.6f), plein(rect(7.5f, 9.5f, 9f, 5f, 1.2f))),
        )

        Icone.SON -> Dessin(
            listOf(
                trait(parserChemin("M6 5v14M12 5v14M18 5v14"), 2.6f),
                plein(cercle(6f, 14f, 2.8f)),
                plein(cercle(12f, 9f, 2.8f)),
                plein(cercle(18f, 12f, 2.8f)),
            ),
        )

        Icone.VEILLE -> Dessin(
            listOf(plein(parserChemin("M20 14.5A8 8 0 0 1 9.5 4a8.5 8.5 0 1 0 10.5 10.5z"))),
        )

        Icone.FICHE -> Dessin(
            listOf(
                trait(parserChemin("M6.5 3.5h7l4.5 4.5v11A1.5 1.5 0 0 1 16.5 20.5h-10A1.5 1.5 0 0 1 5 19V5a1.5 1.5 0 0 1 1.5-1.5z"), 2.4f),
                trait(parserChemin("M8.5 12h7M8.5 15.5h7"), 2.4f),
            ),
        )

        Icone.INFOS -> Dessin(
            listOf(
                trait(cercle(12f, 12f, 8.6f), 2.6f),
                trait(parserChemin("M12 11v5.2"), 3f),
                plein(cercle(12f, 7.8f, 1.7f)),
            ),
        )

        Icone.LECTEUR -> Dessin(
            listOf(trait(parserChemin("M5 8.5h13l-3.2-3.2M19 15.5H6l3.2 3.2"), 3f)),
        )

        Icone.PLUS -> Dessin(
            listOf(
                plein(cercle(5.5f, 12f, 2.1f)),
                plein(cercle(12f, 12f, 2.1f)),
                plein(cercle(18.5f, 12f, 2.1f)),
            ),
        )

        // Has no paths at all, so a renderer that ignores textes draws nothing for this icon.
        Icone.AIDE -> Dessin(
            traits = emptyList(),
            textes = listOf(Texte("?", 12f, 18f, 17f)),
        )

        // Éteindre l'écran : un écran barré d'un trait.
        Icone.ECRAN_ETEINT -> Dessin(
            listOf(
                trait(rect(3.5f, 5f, 17f, 11f, 2.5f), 2.6f),
                trait(parserChemin("M9 19.5h6"), 2.6f),
                trait(parserChemin("M4 3.5l16 17"), 2.6f),
            ),
        )

        // Uses the same path as ETOILE_PLEINE; the only difference is stroke versus fill.
        Icone.ETOILE -> Dessin(
            listOf(
                trait(parserChemin("M12 3.5l2.6 5.5 6 .8-4.4 4.2 1.1 6-5.3-2.9-5.3 2.9 1.1-6-4.4-4.2 6-.8z"), 2.4f),
            ),
        )

        Icone.ETOILE_PLEINE -> Dessin(
            listOf(plein(parserChemin("M12 3.5l2.6 5.5 6 .8-4.4 4.2 1.1 6-5.3-2.9-5.3 2.9 1.1-6-4.4-4.2 6-.8z"))),
        )
    }

    /**
     * Each call returns a new Path, so shapes never share geometry.
     */
    private fun cercle(cx: Float, cy: Float, rayon: Float): Path = Path().apply {
        addCircle(cx, cy, rayon, Path.Direction.CW)
    }

    /**
     * Thanks to the cache, each string is parsed at most once per icon.
     */
    private fun parserChemin(svg: String): Path = CheminSvg.lire(svg)

    private fun plein(path: Path): Trait = Trait(path, rempli = true)

    /**
     * x and y are the top-left corner, and RectF needs right and bottom: rect(6, 6, 12, 12, 2.6)
     * for STOP spans 6 to 18 on both axes.
     */
    private fun rect(x: Float, y: Float, largeur: Float, hauteur: Float, rayon: Float): Path = Path().apply {
        addRoundRect(
            RectF(x, y, x + largeur, y + hauteur),
            rayon,
            rayon,
            Path.Direction.CW,
        )
    }

    /**
     * Builds a stroked path with full opacity unless opacite says otherwise.
     */
    private fun trait(path: Path, epaisseur: Float, opacite: Float = 1f): Trait =
        Trait(path, rempli = false, epaisseur = epaisseur, opacite = opacite)

    // Associe un glyphe texte (sans sélecteur de variante VS-16, espaces retirés) à son icône.
    fun pourGlyphe(glyphe: String): Icone? = when (glyphe.replace("\uFE0F", "").trim()) {
        "▶", "►" -> Icone.PLAY
        "❚❚" -> Icone.PAUSE
        "\u25FC" -> Icone.ECRAN_ETEINT
        "⏪" -> Icone.RETOUR_10
        "⏩" -> Icone.AVANCE_10
        "\u22121" -> Icone.RECUL_MINUTE
        "⏮" -> Icone.DEBUT
        "⏭" -> Icone.SUIVANT
        "🔊" -> Icone.LANGUE
        "💬" -> Icone.SOUS_TITRES
        "🗣" -> Icone.VOIX
        "▤" -> Icone.GUIDE
        "‹" -> Icone.BAS
        "›" -> Icone.HAUT
        "←" -> Icone.RETOUR
        "▭" -> Icone.FORMAT
        "🎚" -> Icone.SON
        "🌙" -> Icone.VEILLE
        "📄" -> Icone.FICHE
        "ⓘ" -> Icone.INFOS
        "⇄" -> Icone.LECTEUR
        "⋯" -> Icone.PLUS
        "?" -> Icone.AIDE
        "★" -> Icone.ETOILE_PLEINE
        "☆" -> Icone.ETOILE
        else -> null
    }
}
