/*
 * Pure helpers for rebuilding the guide: one decides where a rebuild may resume, the other builds
 * a string token from the rebuild's inputs.
 */
package com.quavolix.app.epgcore.internal

import kotlin.Pair
/** Index de reprise d’une reconstruction : gardé seulement pour le même guide et dans la plage 1..[tailleEtablie], sinon 0. */
internal fun rebuildResumeIndex(
    guideConcerne: String?,
    indexConcerne: Int,
    guideEtabli: String,
    tailleEtablie: Int,
): Int = if (guideConcerne == guideEtabli && indexConcerne in 1..tailleEtablie) indexConcerne else 0

/** Jeton d’une reconstruction du guide : le guide, ses alias, ses chaînes triées par clé, la version et le tour, puis la référence si elle n’est pas vide. */
internal fun rebuildToken(
    guideConcerne: String,
    alias: List<Pair.Alias>,
    nuls: Map<String, Long>,
    annonceVersion: Int,
    tourMax: Int,
    guideReference: String = "",
): String {
    // Aliases are joined in the given order without sorting, so the same aliases in another order
    // give another token.
    val aliasJ = alias.joinToString(",") { "${it.source}=${it.canalId}" }
    // Sorting by key makes the token independent of map order: {b=2, a=1} gives "a=1,b=2".
    val chaineJ = nuls
        .toSortedMap()
        .entries
        .joinToString(",") { "${it.key}=${it.value}" }
    val jauge = guideReference.takeIf { it.isNotEmpty() }.orEmpty()
    // Example: guide "g", no aliases, {x=5}, version 3 and round 7 give "g##x=5#3/7"; a reference
    // "r" appends "#r".
    return buildString {
        append(guideConcerne)
        append('#')
        append(aliasJ)
        append('#')
        append(chaineJ)
        append('#')
        append(annonceVersion)
        append('/')
        append(tourMax)
        if (jauge.isNotEmpty()) {
            append('#')
            append(jauge)
        }
    }
}
