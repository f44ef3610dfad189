/*
 * Works out, for a title, the alphabet letter and year range the filters use, and tests an item
 * against the chosen state. lettre and tranche compute those keys from text, and correspond
 * applies an Etat to them. comptesLettres counts index entries per letter, optionally within one
 * range, using the lettre and tranche values each entry already carries.
 */
package com.quavolix.app.ui.looping.listes

import java.text.Normalizer

/**
 * Règles des filtres : lettre et tranche d'années d'un élément, et
 * correspondance avec l'état choisi.
 */
internal object RegleFiltresLooping {

    /** Les tranches d'années, bornes incluses. */
    enum class Tranche(val min: Int?, val max: Int?) {
        DEPUIS_2020(2020, null),
        ANNEES_2010(2010, 2019),
        ANNEES_2000(2000, 2009),
        ANNEES_1990(1990, 1999),
        AVANT_1990(null, 1989);
    }

    /** L'état du filtre : langue, tranche d'années et lettre choisies. */
    data class Etat(
        val langue: String? = null,
        val tranche: Tranche? = null,
        val lettre: Char? = null,
    ) {
        /**
         * langue counts toward actif but not toward parIndex, and correspond never reads it.
         */
        val actif get() = langue != null || tranche != null || lettre != null

        /** Vrai dès qu'une tranche ou une lettre est choisie. */
        val parIndex get() = tranche != null || lettre != null
    }

    /** Toutes les lettres proposées pour le tri alphabétique. */
    val LETTRES: List<Char> = ('A'..'Z').toList() + DIESE

    /** Case des titres qui ne commencent pas par une lettre de A à Z. */
    const val DIESE = '#'

    /**
     * La tranche de l'année lue dans les quatre derniers caractères du texte :
     * null si l'année manque ou sort de 1000..2999.
     */
    fun tranche(titre: String?): Tranche? {
        val t = titre?.trim() ?: return null
        // Only the last four characters are read. "Film 2021" gives 2021, which maps to
        // DEPUIS_2020. "Film 94" gives "m 94", which is not a number, so the result is null.
        val annee = t.takeLast(4).toIntOrNull()
            ?: return null
        // The range bounds are contiguous, so every year in 1000..2999 falls in exactly one range.
        // For example, 1994 matches only ANNEES_1990.
        if (annee !in 1000..2999) return null
        return Tranche.values().firstOrNull { tr ->
            (tr.min == null || annee >= tr.min) && (tr.max == null || annee <= tr.max)
        }
    }

    /**
     * La lettre du tri alphabétique. On retire d'abord l'accent : « Été »
     * compte dans E. # pour tout ce qui n'est pas une lettre de A à Z.
     */
    fun lettre(titre: String): Char {
        val premiere = titre.trim().firstOrNull()
            ?: return DIESE
        // NFD splits an accented letter into its base letter plus combining marks, which the
        // \p{Mn} regex removes, so "É" becomes "E". Letters outside A..Z, such as Cyrillic ones,
        // still end up under '#'.
        val nue = Normalizer.normalize(premiere.toString(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
        val c = nue.firstOrNull()?.uppercaseChar() ?: return DIESE
        return if (c in 'A'..'Z') c else DIESE
    }

    fun correspond(etat: Etat, lettre: Char, tranche: Tranche?): Boolean {
        // A null field in etat means no constraint. An item with no range never matches once a
        // range is chosen.
        if (etat.tranche != null && tranche != etat.tranche) return false
        if (etat.lettre != null && lettre != etat.lettre) return false
        return true
    }

    /** Compte, par lettre, les éléments de l'index, limités à [tranche] si elle est donnée. */
    fun comptesLettres(index: List<IndexFiltres.Entree>, tranche: Tranche?): Map<Char, Int> {
        val compte = HashMap<Char, Int>()
        for (p in index) {
            val cle = p.lettre
            // With a null tranche, every entry is counted. Letters with no entries are absent from
            // the map rather than set to zero.
            if (tranche != null && p.tranche != tranche) continue
            compte[cle] = (compte[cle] ?: 0) + 1
        }
        return compte
    }
}
