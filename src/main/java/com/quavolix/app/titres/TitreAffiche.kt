/*
 * Turns a raw film or series title into the title shown on screen. A correction is looked up
 * first, by a key built from the kind ("MOVIE" or "SERIES") and a version or key, and it wins as
 * is. Otherwise the title goes through de, which caches results per title and prefix set and
 * computes misses with calculer. calculer strips prefixes and a stuck-on year, passes the text
 * through FilmVersionRules.displayTitle, trims noise from the end with sansFin, then capitalizes
 * the first letter.
 */
package com.quavolix.app.titres

import com.quavolix.app.film.FilmVersionRules

/**
 * Titre d'affichage d'un film ou d'une série : la correction connue pour sa clé si elle existe,
 * sinon le titre brut débarrassé de ses préfixes, de son année collée et des morceaux parasites
 * de la fin.
 */
internal object TitreAffiche {

    /** Le titre d'un film d'après n'importe laquelle de ses versions. */
    fun filmDeVersions(
        versions: List<String>,
        titre: String,
        corrections: Map<String, String> = CorrectionsActives.titres,
    ): String = deVersions("MOVIE", versions, titre, corrections)

    /** Le titre d'une série d'après n'importe laquelle de ses versions. */
    fun serieDeVersions(
        versions: List<String>,
        titre: String,
        corrections: Map<String, String> = CorrectionsActives.titres,
    ): String = deVersions("SERIES", versions, titre, corrections)

    /**
     * A null key skips the correction lookup and goes straight to the cleaned title.
     */
    fun serie(key: String?, titre: String): String = pour("SERIES", key, titre)

    fun film(key: String?, titre: String): String = pour("MOVIE", key, titre)

    /**
     * Le titre corrigé d'après la première de ses versions qui a une correction.
     * Faute de quoi, on nettoie le titre de repli.
     */
    fun deVersions(
        kind: String,
        versions: List<String>,
        fallback: String,
        corrections: Map<String, String> = CorrectionsActives.titres,
    ): String = versions.firstNotNullOfOrNull { corrections[CorrectionsTitres.cle(kind, it)] }
        ?: de(fallback)

    /** Le titre corrigé pour cette clé s'il existe, sinon le titre nettoyé. */
    fun pour(
        kind: String,
        key: String?,
        titre: String,
        corrections: Map<String, String> = CorrectionsActives.titres,
    ): String {
        val changé = key?.let { corrections[CorrectionsTitres.cle(kind, it)] }
        return changé ?: de(titre)
    }

    /**
     * Every call to de reads and fills this cache, keyed by the title together with the prefix
     * set, so the same title with another prefix set is computed again.
     */
    internal val MEMOIRE = MemoireNoms(10000)

    internal fun calculer(titre: String, prefixes: Set<String>): String {
        // Computed from the untouched title and kept only as the fallback for when cleaning
        // removes every letter and digit.
        val brut = FilmVersionRules.displayTitle(titre)
        var t = NettoyageNoms.sansPrefixes(titre, prefixes)
        // The year lookup may return null; only the first part of its result, when present,
        // replaces the title.
        NettoyageNoms.anneeCollee(t)?.first?.let { t = it }
        t = FilmVersionRules.displayTitle(t)
        t = sansFin(t)
        // Plus une lettre ni un chiffre après nettoyage ? Alors on affiche le titre d'origine
        if (!UNE_LETTRE_OU_UN_CHIFFRE.containsMatchIn(t)) return brut
        return premiereMajuscule(t)
    }

    /** Le titre nettoyé, pris dans la mémoire des titres s'il y est déjà. */
    fun de(titre: String, prefixes: Set<String> = PrefixesActifs.appris): String =
        MEMOIRE.lire(titre, prefixes) ?: calculer(titre, prefixes).also {
            MEMOIRE.garder(titre, prefixes, it)
        }

    /** Une majuscule en tête, sans toucher au reste. */
    private fun premiereMajuscule(t: String): String {
        // An empty title comes back unchanged.
        val première = t.firstOrNull() ?: return t
        if (!première.isLowerCase()) return t
        // Une majuscule dans le premier mot : c'est une graphie qu'on n'a pas à défaire
        return if (t.substringBefore(' ').any { it.isUpperCase() }) t
        else première.uppercase() + t.substring(1)
    }

    private fun sansFin(t: String): String {
        // Example: "Dune - 2021 (2021)" loses the group "(2021)", then the piece " - 2021" through
        // sansMorceauFinal, giving "Dune", and the next pass removes nothing, so the loop ends.
        var s = t.trimEnd(*SEPARATEURS_FIN)
        while (true) {
            val m = GROUPE_FIN.find(s)
            val sansGroupe =
                if (m != null && parasite(m.groupValues[1])) s.substring(0, m.range.first)
                else sansMorceauFinal(s)
            val sansSéparateur = sansGroupe.trimEnd(*SEPARATEURS_FIN)
            // On s'arrête quand plus rien ne part, ou avant de vider le titre
            if (sansSéparateur == s || !UNE_LETTRE_OU_UN_CHIFFRE.containsMatchIn(sansSéparateur)) {
                // A title made only of noise, such as "(2021)", keeps its last form rather than
                // becoming empty.
                return if (UNE_LETTRE_OU_UN_CHIFFRE.containsMatchIn(sansSéparateur)) sansSéparateur else s
            }
            s = sansSéparateur
        }
    }

    /** Retire le dernier morceau après « | », « - » ou « – » s'il n'est fait que de parasites. */
    private fun sansMorceauFinal(t: String): String {
        // The cut is at the last of the three separators; "|" is found even without spaces around
        // it.
        val coupe = maxOf(t.lastIndexOf('|'), t.lastIndexOf(" - "), t.lastIndexOf(" – "))
        // A separator at position 0, or none at all, leaves the title whole, so the first piece is
        // never removed.
        if (coupe <= 0) return t
        return if (parasite(t.substring(coupe).trimStart('|', ' ', '-', '–'))) t.substring(0, coupe) else t
    }

    /** Vrai si tous les mots du morceau sont des mots parasites ou des années (ou s'il n'a aucun mot). */
    private fun parasite(morceau: String): Boolean {
        // Words are lowercased before the lookup; an empty group such as "()" has no words and
        // counts as noise.
        val m = morceau.lowercase().split(MORCEAUX)
                .filter(String::isNotEmpty)
                .takeIf(List<String>::isNotEmpty)
                ?: return true
        return m.all { it in NettoyageNoms.MOTS_PARASITES || ANNEE.matches(it) }
    }

    private val MORCEAUX = Regex("[\\s,/+&._-]+")
    /**
     * Only 1900 to 2099 count as years.
     */
    private val ANNEE = Regex("^(?:19|20)\\d{2}$")
    private val UNE_LETTRE_OU_UN_CHIFFRE = Regex("[\\p{L}\\p{N}]")
    /**
     * Matches the last bracketed group at the very end, without nested brackets; the opening and
     * closing brackets need not be of the same kind.
     */
    private val GROUPE_FIN = Regex("[(\\[{]([^()\\[\\]{}]*)[)\\]}]\\s*$")
    private val SEPARATEURS_FIN = charArrayOf('-', '–', '—', ':', '|', '·', '_', '/', ',', ' ')
}
