/*
 * Maps the screen's two sorts to CatalogSort orders, decides whether a language bar is worth
 * showing, builds its entries, and holds the screen's fixed sizes. Every member is a pure function
 * of its arguments, so there is no shared state and no call order to follow.
 */
package com.quavolix.app.ui.marvin.catalogue

import com.quavolix.app.catalog.CatalogSort

/**
 * Règle de pure logique pour le catalogue de Marvin : l’ordre des vignettes et l’ordre de
 * la barre des langues. Pas d’import d’`Activity` : testable sur la JVM.
 */
object RegleListeCatalogue {

    /** Les deux tris de cet écran (« Ajout » / « Année »). */
    enum class Tri { AJOUT, ANNEE }

    val TRIS: List<Tri> = listOf(Tri.AJOUT, Tri.ANNEE)
    val TRI_PAR_DEFAUT: Tri = Tri.AJOUT

    /** Quel ordre métier appliquer pour un tri de l’écran. */
    fun ordre(tri: Tri): CatalogSort = when (tri) {
        Tri.AJOUT -> CatalogSort.RECENT
        Tri.ANNEE -> CatalogSort.YEAR
    }

    /**
     * La barre des langues est utile si le catalogue couvre plus d’une langue ; une seule
     * (ou aucune) n’apporte rien à filtrer.
     */
    fun barreVisible(langues: List<String?>): Boolean = langues.size > 1

    /**
     * La barre liste `null` (toutes les langues) en tête, puis chaque code une fois (ordre
     * conservé, doublons retirés), normalisé en majuscules et sans vide (un champ de
     * `langues` mal renseigné ne doit pas créer une entrée fantôme). Testable sans rien rendre.
     */
    fun barreLangues(langues: List<String>): List<String?> {
        // Trimming and upper-casing happen before distinct, so " fr" and "FR" count once, and
        // blank codes are dropped: [" fr", "FR", "", "en"] gives [FR, EN].
        val codes = langues.map { it.trim().uppercase() }
            .filter { it.isNotEmpty() }
            .distinct()
        // The null entry always comes first, so an empty input still yields [null].
        return listOf<String?>(null) + codes
    }

    /**
     * Only places builds this, and only hautGrille and hautVide depend on logoEnSerif.
     */
    data class Places(
        val hauteurBandeau: Int,
        val hautLangues: Int,
        val hauteurLangues: Int,
        val hautGrille: Int,
        val hautVide: Int,
    )

    /** Les tailles de cet écran. */
    fun places(logoEnSerif: Boolean): Places = Places(
        hauteurBandeau = 66,
        hautLangues = 82,
        hauteurLangues = 72,
        hautGrille = if (logoEnSerif) 154 else 84,
        hautVide = if (logoEnSerif) 200 else 130,
    )
}
