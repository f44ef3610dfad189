/*
 * Counts catalogue entries by language, turns those counts into a compact "code:count" text and
 * back, and builds an SQL condition that finds the entries of one language. The language of each
 * row or category comes from FilmVersionRules. The condition joins two kinds of test with OR: LIKE
 * patterns on the entry name, built by motifsNom, and the ids of categories whose name resolves to
 * the same language. encoder and decoder give each other's input back for well-formed lists.
 */
package com.quavolix.app.catalog

import com.quavolix.app.film.FilmVersionRules
import java.util.Locale

/**
 * Repère la langue des catégories (préfixes FR, VOSTFR, MULTI...) d'après [FilmVersionRules]
 * et construit la condition SQL qui retrouve les entrées d'une langue donnée.
 */
object LangueCatalogue {

    /** Compte les entrées par langue, de la plus fréquente à la moins fréquente, puis par code. */
    fun compter(rows: Sequence<Pair<String, String?>>): List<Compte> =
        rows.mapNotNull { (nom, categorie) ->
            FilmVersionRules.language(nom, categorie)
        }.groupingBy { it }
            .eachCount()
            .map { Compte(it.key, it.value) }
            .sortedWith(compareByDescending<Compte> { it.nombre }.thenBy { it.code })

    /** Construit la condition SQL et ses paramètres pour une langue donnée (null si aucune langue). */
    fun condition(nom: String?, map: Map<String, String>): Pair<String, List<String>>? {
        // Trimming and upper-casing with Locale.ROOT turns " fr" into "FR" whatever the device
        // locale; null or blank input returns null, meaning no language filter.
        val cleanNom = nom?.trim()?.toString()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
        // 1. Construction des motifs de nom (sans les catégories, gérées à part)
        val motifs = motifsNom(cleanNom)
        // 2. Filtre map des catégories de la langue souhaitée
        val categoryIds = map.filterValues { FilmVersionRules.language("", it).equals(cleanNom) }
            .keys.toList()
        
        // There is one "name LIKE ?" per pattern, and an IN list with one placeholder per id is
        // added only when ids exist, since an empty IN () is not valid SQL.
        val whereClause = motifs.joinToString(" OR ") { "name LIKE ?" } +
                if (categoryIds.isNotEmpty()) " OR category_external_id IN (${categoryIds.joinToString(",") { "?" }})" else ""
        // Parameters follow placeholder order, name patterns first and then ids; "MULTI" with ids
        // 7 and 9 gives "(name LIKE ? OR category_external_id IN (?,?))" with ["%MULTI%","7","9"].
        val params = motifs + categoryIds
        // The parentheses keep the OR group whole when a caller joins it to other conditions with
        // AND.
        return Pair("($whereClause)", params)
    }

    /**
     * Reads "FR:12,EN:3" back into counts. Null stays null and an empty string gives an empty
     * list. Any entry with an empty code or a count that is not an integer makes the whole result
     * null, because the return inside the inline map leaves decoder itself.
     */
    fun decoder(value: String?): List<Compte>? {
        if (value.isNullOrEmpty()) return if (value == null) null else emptyList()
        return value
            .split(',')
            .map { entry ->
                val code = entry.substringBefore(':')
                // The "" default covers entries with no colon, so "FR" alone gets a null count.
                val nombre = entry.substringAfter(':', "").toIntOrNull()
                if (code.isEmpty() || nombre == null) return null
                Compte(code, nombre)
            }
    }

    fun encoder(list: List<Compte>): String =
        list.joinToString(",") { "${it.code}:${it.nombre}" }

    data class Compte(
        val code: String,
        val nombre: Int,
    )

    /** Motifs LIKE qui reconnaissent la langue dans le nom d'une entrée. */
    fun motifsNom(cleanNom: String): List<String> {
        /**
         * VOSTFR also matches a bare "VOST" anywhere in the name.
         */
        if (cleanNom == "VOSTFR") {
            return listOf("%VOSTFR%", "%VOST%")
        }
        if (cleanNom == "MULTI") {
            return listOf("%MULTI%")
        }
        /**
         * Other codes must start the name, followed by a separator or inside brackets; "EN"
         * matches "EN - Title" and "[EN] Title" but not "ENTER".
         */
        val base = listOf(
            "$cleanNom -%",
            "$cleanNom-%",
            "|$cleanNom|%",
            "[$cleanNom]%",
            "($cleanNom)%",
            "$cleanNom :%",
            "$cleanNom:%",
            "$cleanNom|%",
        )
        /**
         * FR also matches TRUEFRENCH anywhere, and VF, VFF or VFQ as words with a space on each
         * side.
         */
        val extra = if (cleanNom == "FR") listOf("%TRUEFRENCH%", "% VF %", "% VFF %", "% VFQ %") else emptyList()
        return base + extra
    }
}
