/*
 * Groups catalog items that are quality variants of one channel and picks which variant to use for
 * preview, guide and fullscreen. A name is reduced to a key made of an optional two- or
 * three-letter country prefix and the lowercased name with quality markers and punctuation
 * removed. Items sharing a key form one Group, while each event item stays alone. quality ranks
 * the markers so the variant choosers can compare them, with unmarked names ranked between SD and
 * HD.
 */
package com.quavolix.app.epg

import com.quavolix.app.catalog.CatalogItem
import kotlin.math.absoluteValue

// Regroupement des variantes de qualité (UHD/FHD/HD/SD) d'une même chaîne dans une liste.
internal object ChannelVariants {

    /** Noms d'évènements (4K, 8K, event) : jamais regroupés. */
    fun isEvent(name: String): Boolean = EVENT.containsMatchIn(name)

    /** Clé de regroupement : préfixe pays + nom normalisé sans marqueur de qualité. */
    fun key(name: String): String {
        // For example "FR | TF1 HD" yields country FR, the rest "TF1 HD" becomes "TF1" then "tf1",
        // and the key is "FR|tf1", the same as for "fr: TF1 FHD".
        val country = COUNTRY.find(name)?.groupValues?.get(1)?.uppercase().orEmpty()
        val base = displayName(COUNTRY.replace(name, ""))
            .lowercase().replace(NON_ALNUM, " ").trim()
        return "$country|$base"
    }

    /**
     * Nom d'affichage : le nom avec les marqueurs de qualité retirés, ou le nom d'origine
     * s'il ne reste rien.
     */
    fun displayName(name: String): String {
        // The leading separator captured in group 1 is put back and the lookahead leaves the
        // trailing one, so only the marker word disappears; a name made only of markers, such as
        // "HD", falls back to itself.
        val stripped = QUALITY_TOKENS.replace(name) { it.groupValues[1] }
            .replace(SPACES, " ").trim()
            .trim('-', '|', ':').trim()
        return stripped.ifBlank { name.trim() }
    }

    /** Niveau de qualité, du pire au meilleur. */
    fun quality(name: String): Int {
        val lower = name.lowercase()
        // Checks run from best to worst, so a name carrying several markers gets the highest, e.g.
        // "HD FHD" is 4; a name with no marker is 2, above SD and below HD.
        return when {
            UHD.containsMatchIn(lower) -> 5
            FHD.containsMatchIn(lower) || FULL_HD.containsMatchIn(lower) -> 4
            HD.containsMatchIn(lower) -> 3
            SD.containsMatchIn(lower) -> 1
            else -> 2
        }
    }

    /** Variante de plus basse qualité, pour l'aperçu. */
    fun previewVariant(group: Group): CatalogItem =
        group.variants.minByOrNull { quality(it.name) } ?: group.variants.first()

    /**
     * Variante pour le guide : d'abord celles qui ont un epgId, puis la plus proche
     * de la qualité HD (rang 3).
     */
    fun guideVariant(group: Group): CatalogItem =
        group.variants.sortedWith(
            compareBy(
                { it.epgId?.isBlank() != false },
                { (quality(it.name) - 3).absoluteValue },
            ),
        ).first()

    /** Variante la plus proche de la qualité HD (rang 3), pour l'écran complet. */
    fun fullscreenVariant(group: Group): CatalogItem =
        group.variants.minByOrNull { (quality(it.name) - 3).absoluteValue } ?: group.variants.first()

    /**
     * groupBy keeps keys in the order they first appear, and each event item gets a key of its own
     * from its externalId, so events are never merged.
     */
    fun group(items: List<CatalogItem>): List<Group> =
        items.groupBy { if (isEvent(it.name)) "event:${it.externalId}" else key(it.name).ifBlank { "id:${it.externalId}" } }
            .values.map { variants ->
                val first = variants.first()
                // A lone variant keeps its full name; a larger group is shown under the first
                // variant's name with quality markers removed.
                Group(
                    displayName = if (variants.size == 1) first.name else displayName(first.name),
                    variants = variants,
                )
            }

    /** Groupe de variantes d'une même chaîne, avec son nom affiché. */
    data class Group(val displayName: String, val variants: List<CatalogItem>)

    /**
     * Matches 4k, 8k or event case-insensitively only as a whole word, bounded by the string ends
     * or a non-alphanumeric character.
     */
    private val EVENT = Regex("""(?i)(^|[^a-z0-9])(4k|8k|event)([^a-z0-9]|$)""")

    /**
     * A marker must follow a start, space or separator and be followed by an end, space or
     * separator, so words like "hdtv" are left intact.
     */
    private val QUALITY_TOKENS = Regex(
        """(?i)(^|[\s|:\-\[(])(uhd|fhd|full\s*hd|hd|sd|hdr10\+?|hdr|hevc|h\.?265|h\.?264|50\s*fps|60\s*fps)(?=$|[\s|:\-\])])""",
    )

    /**
     * Requires a | or : after the letters, so "FR | X" gives FR while a plain name beginning with
     * letters is not taken as a country.
     */
    private val COUNTRY = Regex("""^\s*\|?\s*([A-Za-z]{2,3})\s*[|:]\s*""")

    private val SPACES = Regex("""\s{2,}""")

    /**
     * Any run of characters that is neither a letter nor a digit in any script becomes one space,
     * so punctuation differences do not split a group.
     */
    private val NON_ALNUM = Regex("""[^\p{L}\p{N}]+""")

    // Motif d'un mot isolé (entrée déjà en minuscules).
    private fun token(token: String): Regex =
        Regex("(^|[^a-z0-9])$token([^a-z0-9]|$)")

    /**
     * Word-bounded patterns keep "uhd" and "fhd" from also matching HD.
     */
    private val UHD = token("uhd")

    private val FHD = token("fhd")

    /**
     * Unlike the other markers this one has no word boundary, so any "full hd" or "fullhd" inside
     * the lowercased name counts.
     */
    private val FULL_HD = Regex("full\\s*hd")

    private val HD = token("hd")

    private val SD = token("sd")
}
