/*
 * Learns which short codes recur at the start of library titles and keeps those seen in at least
 * SEUIL titles. apprendre passes each title to codesEnTete, which peels up to CODES_A_LA_SUITE
 * leading codes with CODE_DEBUT, then counts each code once per title. A learned Liste can be
 * shown with ligne, or several can be merged into one set with prefixes. Matching is
 * case-sensitive, so only codes made of uppercase letters or digits count.
 */
package com.quavolix.app.titres

/**
 * Apprend les codes (« [EN] », « TR - », etc.) qui reviennent en tête des titres
 * de la bibliothèque. Aucune liste n'est codée en dur.
 */
object ApprentissagePrefixes {

    /**
     * Code de 2 à 6 majuscules ou chiffres en tête de titre : entre crochets, entre
     * parenthèses, entre barres, ou suivi d'un séparateur.
     */
    private val CODE_DEBUT = Regex(
        // [EN] …
        "^\\s*(?:\\[\\s*([A-Z0-9]{2,6})\\s*]|" +
            // (EN) …
            "\\(\\s*([A-Z0-9]{2,6})\\s*\\)|" +
            // |EN| …
            "\\|\\s*([A-Z0-9]{2,6})\\s*\\||" +
            // EN - …
            "([A-Z0-9]{2,6})\\s*[-–|:\\]]+)\\s*"
    )

    // Au moins une lettre : écarte les codes purement numériques, comme « [2024] ».
    private val LETTRE = Regex("\\p{L}")

    /** Nombre minimum de titres commençant par un code pour le retenir. */
    const val SEUIL = 15

    /**
     * Caps the codes peeled from one title: "[EN] [HD] [4K] [FR] X" gives only EN, HD and 4K.
     */
    private const val CODES_A_LA_SUITE = 3

    /** Préfixes appris sur une liste, avec leur nombre d'occurrences. */
    data class Liste(val codes: Map<String, Int>)

    /**
     * Codes apparaissant en tête d'au moins [SEUIL] titres (chaque code n'est compté
     * qu'une fois par titre).
     */
    fun apprendre(titres: Sequence<String>): Liste {
        val occurrences = HashMap<String, Int>()
        /**
         * The sequence is read once, and distinct() means "[EN] EN - Titre" adds only 1 to EN.
         */
        titres.forEach { titre ->
            codesEnTete(titre).distinct().forEach { code ->
                occurrences[code] = (occurrences[code] ?: 0) + 1
            }
        }
        /**
         * Counts below SEUIL are dropped, so a code heading 14 titles is not in the Liste.
         */
        return Liste(occurrences.filterValues { it >= SEUIL })
    }

    /**
     * Codes en tête du titre, tant qu'ils se suivent (au plus [CODES_A_LA_SUITE]).
     */
    fun codesEnTete(titre: String): List<String> {
        var reste = titre
        val codes = mutableListOf<String>()
        while (codes.size < CODES_A_LA_SUITE) {
            // CODE_DEBUT is anchored at the start, so find succeeds only when reste begins with a
            // code; anything else ends the loop.
            val trouve = CODE_DEBUT.find(reste) ?: return codes
            // Each alternative fills its own group and leaves the others empty; drop(1) skips the
            // whole-match group, so the first non-empty group is the code.
            val code = trouve.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: return codes
            // "[2024] Film" yields "2024", which has no letter, so nothing is returned.
            if (!LETTRE.containsMatchIn(code)) return codes
            codes += code
            // The match includes trailing spaces, so "[EN] TR - Titre" leaves "TR - Titre", then
            // "Titre", which fails because "Ti" is not two uppercase letters; the result is [EN,
            // TR].
            reste = reste.substring(trouve.range.last + 1)
        }
        return codes
    }

    /**
     * Résumé lisible des codes appris, par type de liste.
     */
    fun ligne(films: Liste, series: Liste, chaines: Liste): String {
        fun texte(l: Liste): String =
            if (l.codes.isEmpty()) {
                "aucun"
            } else {
                // {EN=40, TR=15} gives "EN 40, TR 15"; equal counts keep the map's iteration
                // order.
                l.codes.entries
                    // Du plus fréquent au moins fréquent.
                    .sortedWith { a, b -> compareValues(b.value, a.value) }
                    .joinToString(", ") { "${it.key} ${it.value}" }
            }
        return "films : ${texte(films)} · séries : ${texte(series)} · chaînes : ${texte(chaines)}"
    }

    /** Tous les codes retenus, toutes listes confondues. */
    fun prefixes(appris: Collection<Liste>): Set<String> =
        appris.flatMap { it.codes.keys }.toSet()
}
