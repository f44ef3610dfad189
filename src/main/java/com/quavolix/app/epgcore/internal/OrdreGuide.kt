/*
 * Pure ordering and filtering of a channel's guide references, with no state. For guides [a, b],
 * modele b and avecDeference [c, a], ordre gives [a, b, c].
 */
package com.quavolix.app.epgcore.internal

/** L'ordre de lecture des guides d'une chaîne, modèle pur. */
object OrdreGuide {
    /** Les entrées données, à la suite et sans doublon. */
    fun ordre(
        guides: List<String>,
        modele: String,
        avecDeference: List<String>,
        mieuxRenseigne: List<String> = emptyList(),
    ): List<String> = (guides + modele + avecDeference + mieuxRenseigne).distinct()

    /**
     * Les références à lire pour [source] : toutes sans fusion, aucune si la fusion a retenu
     * une autre source, sinon celles que la fusion couvre.
     */
    fun refsALire(
        source: String,
        refs: List<String>,
        fusion: ChoixFusion?,
    ): List<String> = when {
        fusion == null -> refs
        // With a fusion for source x covering {r2}, refs [r1, r2] for x give [r2] in their
        // original order, and any other source gets nothing.
        source != fusion.source -> emptyList()
        else -> refs.filter(fusion.refs::contains)
    }

    /** La source retenue par une fusion et les références qu'elle couvre. */
    data class ChoixFusion(val source: String, val refs: Set<String>) {
        /** `source:ref1+ref2`, références triées. */
        val signature: String get() = source + ":" + refs.sorted().joinToString("+")
    }
}
