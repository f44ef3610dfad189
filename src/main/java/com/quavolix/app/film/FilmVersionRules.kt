/*
 * Turns provider labels into facts about a film version: quality from tag words or pixel size, a
 * language badge, and a normalized "title|year" key that groups the versions of one film. titleKey
 * and year feed groupKey. mergedKeys, sameFilm and cleAffichee then compare those keys by
 * splitting at the first '|', where an empty year part means undated and an "id:" prefix means no
 * usable title. displayTitle strips the same leading codes and release tags but keeps case and
 * accents. Only precompiled patterns and constant tables are held, with no mutable state.
 */
package com.quavolix.app.film

import java.text.Normalizer
import java.util.regex.Pattern

/**
 * Interprétation de l'étiquetage fourni par le fournisseur : qualité, langue, clé de titre et
 * d'année. Le repérage repose sur des **mots entiers** (frontières « non alphanumérique »), de sorte
 * qu'un `HD` pris à l'intérieur d'un autre mot (`SHD`) n'est pas retenu comme qualité.
 */
internal object FilmVersionRules {

    /**
     * L and R are lookarounds, so a tag counts only when it does not touch an ASCII letter or
     * digit; accented letters and punctuation still act as boundaries.
     */
    private const val L = "(?<![A-Za-z0-9])"
    private const val R = "(?![A-Za-z0-9])"

    /**
     * Matching is case-insensitive, and qualityIn tries 4K, then Full HD, then HD, so a text
     * carrying several tags reports the highest one.
     */
    private val QUALITY_4K = Regex("(?i)$L(?:2160p?|4k|uhd)$R")
    private val QUALITY_FULL_HD = Regex("(?i)$L(?:1080[pi]?|fhd|full[ ._-]?hd)$R")
    private val QUALITY_HD = Regex("(?i)$L(?:720[pi]?|hd)$R")
    private val SUBTITLED = Regex("(?i)$L(?:vostfr|vost|vosta)$R")
    private val MULTI = Regex("(?i)$L(?:multi|multisub)$R")
    private val DUBBED = Regex("(?i)$L(?:truefrench|vff|vfq|vfi|vf)$R")

    /**
     * Codes pays que l'on sait reconnaître. Un jeton en majuscules qui n'y figure pas ne sera **jamais**
     * pris pour un drapeau de langue : c'est ce qui empêche `MKV`, un codec ou un mot-clé fournisseur
     * (`VIP`, `GP`…) de devenir un badge de langue.
     */
    private val CODES: Set<String> = setOf(
        "FR", "FRA", "FRE", "BE", "BEL", "CA", "QC", "CH", "LU",
        "EN", "ENG", "US", "USA", "UK", "GB",
        "NL", "VL", "DE", "GER", "ES", "ESP", "IT", "PT", "BR", "AR", "TR", "PL", "RU",
        "AF", "AL", "BG", "BN", "CN", "DK", "SE", "NO", "FI", "GR", "HU", "RO",
        "IN", "JP", "KR", "MA", "DZ", "TN", "IR", "IL",
        "CZ", "SK", "UA", "RS", "HR",
        "AM", "AZ", "KU", "SO", "TH", "VN", "ID", "PH",
    )

    /** Graphie reconnue → drapeau affiché (`ENG` s'affiche `EN`, etc.). */
    private val ALIASES: Map<String, String> = mapOf(
        "FRA" to "FR", "FRE" to "FR",
        "ENG" to "EN", "USA" to "EN", "US" to "EN", "UK" to "EN", "GB" to "EN",
        "GER" to "DE",
        "ESP" to "ES",
        "BEL" to "BE",
        "VL" to "NL",
    )

    /**
     * Case-sensitive: matches a code of two to four capitals at the very start, wrapped in [], ()
     * or |…|, or followed by ':', '|', '–' or '-', along with the spaces after it. Only one of the
     * four groups is filled, so "[FR] Dune" fills group 1 with "FR".
     */
    private val LEADING_CODE =
        Regex("^\\s*(?:\\[\\s*([A-Z]{2,4})\\s*]|\\(\\s*([A-Z]{2,4})\\s*\\)|\\|\\s*([A-Z]{2,4})\\s*\\||([A-Z]{2,4})\\s*[:|–-])\\s*")
    /**
     * Finds capital codes anywhere in a category, preceded by the start, a space, '|', '[' or '(',
     * and followed by a space, '|', ']', ')', '-', '–', ':' or the end. In "FILMS | FR" only "FR"
     * qualifies, because "FILM" is followed by a letter.
     */
    private val CATEGORY_CODE = Regex("(?:^|[\\s|\\[(])([A-Z]{2,4})(?=[\\s|\\])\\-–:]|$)")

    private val LANGUAGE_WORDS =
        Regex("(?i)$L(?:vostfr|vost|vosta|vff|vfq|vfi|vf|truefrench|subfrench|multisub|multi)$R")
    private val TECHNICAL_WORDS =
        Regex("(?i)$L(?:2160p?|1080[pi]?|720[pi]?|4k|uhd|fhd|full[ ._-]?hd|hd|sd|hevc|h26[45]|x26[45]|hdr10\\+?|hdr|dolby[ ._-]?vision)$R")
    /**
     * These year patterns accept only years beginning with 19 or 20. YEAR_FOUND captures the
     * bracketed form in group 1 and the trailing " - 2024" form in group 2.
     */
    private val YEAR_IN_BRACKETS = Regex("[(\\[]\\s*(?:19|20)\\d{2}\\s*[)\\]]")
    private val YEAR_AT_END = Regex("\\s[-–]\\s*(?:19|20)\\d{2}\\s*$")
    private val NOT_LETTER_OR_DIGIT = Regex("[^\\p{L}\\p{N}]+")
    private val ACCENTS = Regex("[\\u0300-\\u036f]+")
    private val YEAR_FORMAT = Regex("^(?:19|20)\\d{2}$")
    private val YEAR_FOUND = Regex("[(\\[]\\s*((?:19|20)\\d{2})\\s*[)\\]]|\\s[-–]\\s*((?:19|20)\\d{2})\\s*$")

    /** Qualité annoncée par les textes : la plus haute que l'on reconnaît, SD à défaut. */
    fun quality(label: String, category: String?, extra: String? = null): FilmRepository.VideoQuality =
        listOfNotNull(qualityIn(label), qualityIn(category), qualityIn(extra)).maxByOrNull { it.rank }
            ?: FilmRepository.VideoQuality.SD

    /**
     * Qualité portée par un seul texte, ou null s'il ne dit rien. Ne retombe **pas** sur
     * [FilmRepository.VideoQuality.SD].
     */
    fun qualityIn(text: String?): FilmRepository.VideoQuality? = when {
        // Null text gives no opinion, and quality drops it through listOfNotNull before keeping
        // the highest rank among label, category and extra.
        text == null -> null
        QUALITY_4K.containsMatchIn(text) -> FilmRepository.VideoQuality.UHD_4K
        QUALITY_FULL_HD.containsMatchIn(text) -> FilmRepository.VideoQuality.FULL_HD
        QUALITY_HD.containsMatchIn(text) -> FilmRepository.VideoQuality.HD
        else -> null
    }

    /**
     * Qualité déduite de la taille de l'image : il suffit que l'une des deux dimensions atteigne un
     * seuil. Null tant que ni l'une ni l'autre n'est connue (≤ 0).
     */
    fun qualityOfSize(width: Int, height: Int): FilmRepository.VideoQuality? = when {
        // Either dimension reaching a threshold lifts the tier. For 1920x800, the test width <
        // 1800 fails, giving FULL_HD. For 1280x536, that test passes but width < 1200 fails,
        // giving HD. The size counts as unknown only when both dimensions are ≤ 0.
        width <= 0 && height <= 0 -> null
        width < 3500 && height < 2000 ->
            if (width < 1800 && height < 1000) {
                if (width < 1200 && height < 700) {
                    FilmRepository.VideoQuality.SD
                } else {
                    FilmRepository.VideoQuality.HD
                }
            } else {
                FilmRepository.VideoQuality.FULL_HD
            }
        else -> FilmRepository.VideoQuality.UHD_4K
    }

    /** Le premier groupe non vide de la correspondance, s'il s'agit d'un code pays connu, sous sa graphie affichée. */
    private fun codeOf(match: MatchResult?): String? {
        // Group 0 is the whole match, so drop(1) leaves the capture groups. The first non-empty
        // one is checked against CODES, and an unknown token such as "VIP" yields null.
        val raw = match?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() } ?: return null
        val known = raw.takeIf { it in CODES } ?: return null
        return ALIASES[known] ?: known
    }

    /**
     * Strips known leading codes one after another, so "[FR] (EN) Dune" becomes "Dune"; cutting
     * after match.range.last also drops the spaces the pattern consumed. It stops at the first
     * token that is missing or not in CODES and leaves that token in place.
     */
    private tailrec fun withoutLeadingCodes(text: String): String {
        val match = LEADING_CODE.find(text) ?: return text
        return if (codeOf(match) != null) withoutLeadingCodes(text.substring(match.range.last + 1)) else text
    }

    /**
     * La clé existante sous laquelle afficher [key] : elle-même si elle figure parmi [keys] ; pour une
     * clé sans année, l'unique clé datée s'il n'y en a qu'une ; sinon la première clé sans année.
     * Null pour une clé `id:` absente.
     */
    fun cleAffichee(key: String, keys: Collection<String>): String? {
        // Keys have the form "title|year". An empty part after the first '|' means no year, and a
        // key without any '|' is treated the same way.
        if (key in keys) return key
        if (key.startsWith("id:")) return null
        if (key.substringAfter('|', "").isEmpty()) {
            // An undated key maps to the only dated key in the whole of keys, whatever its title;
            // finding none or several gives null. For example, "dune|" with {"dune|2021"} gives
            // "dune|2021".
            return keys.filter { it.substringAfter('|', "").isNotEmpty() }.singleOrNull()
        }
        // A dated key that is absent falls back to the first undated key in keys, or to null if
        // there is none.
        return keys.firstOrNull { it.substringAfter('|', "").isEmpty() }
    }

    /**
     * Le nom à **afficher** pour un titre catalogue : sans codes de langue en tête, marqueurs de
     * version ni année entre parenthèses. Retombe sur le titre brut si rien ne reste.
     */
    fun displayTitle(rawTitle: String): String {
        // For example, "[FR] Dune (2021) MULTI 1080p" loses "[FR]", "MULTI", "1080p" and "(2021)",
        // and the whitespace then collapses to "Dune". Unlike in titleKey, a trailing " - 2021" is
        // kept here.
        val title = withoutLeadingCodes(rawTitle)
        val withoutReleaseTags = title
            .replace(LANGUAGE_WORDS, " ")
            .replace(TECHNICAL_WORDS, " ")
            .replace(YEAR_IN_BRACKETS, " ")
        return Pattern
            .compile("\\s+")
            .matcher(withoutReleaseTags)
            .replaceAll(" ")
            .trim()
            .trim('-', '–', '|', ':', '·', ' ')
            .ifBlank { rawTitle.trim() }
    }

    /**
     * Une seule clé de titre et d'année par film. L'année de la source prime si elle existe ; sinon on
     * accepte l'année écrite dans le titre (`Title (2024)` ou `Title - 2024`). Sans titre exploitable,
     * la clé est `id:` suivi de l'identifiant.
     */
    fun groupKey(title: String, year: String?, itemId: String): String {
        // For example, "Dune (2021)" with no source year gives "dune|2021", and a title with no
        // year at all gives "dune|", still with the separator. A title made only of tags, such as
        // "1080p", empties the key and yields "id:" plus itemId.
        val key = titleKey(title)
        if (key.isEmpty()) return "id:$itemId"
        val untagged = title.replace(LANGUAGE_WORDS, " ").replace(TECHNICAL_WORDS, " ")
        return "$key|${year(untagged, year)}"
    }

    /** Langue d'une version, ou null si aucune n'est reconnue. Le nom prime sur la catégorie. */
    fun language(displayName: String, category: String?): String? = when {
        // Order matters: "MULTI VOSTFR" reads as VOSTFR, and "MULTI VF" reads as MULTI. The
        // category is consulted only when the name has neither a marker nor a known leading code.
        SUBTITLED.containsMatchIn(displayName) -> "VOSTFR"
        MULTI.containsMatchIn(displayName) -> "MULTI"
        DUBBED.containsMatchIn(displayName) -> "FR"
        else -> codeOf(LEADING_CODE.find(displayName)) ?: when {
            // In the category, subtitle and multi markers come first, then the first delimited
            // known code, mapped through ALIASES, so "FILMS | ENG" gives "EN".
            category == null -> null
            SUBTITLED.containsMatchIn(category) -> "VOSTFR"
            MULTI.containsMatchIn(category) -> "MULTI"
            else -> CATEGORY_CODE.findAll(category).mapNotNull { codeOf(it) }.firstOrNull()
        }
    }

    /** Une clé de titre après retrait des marqueurs de version et de l'année. */
    fun titleKey(title: String): String {
        // The order of the steps matters. In "Amélie - 2001 VF", removing "VF" first leaves
        // "Amélie - 2001  ", so YEAR_AT_END can then drop " - 2001  ", and the later steps turn
        // "Amélie " into "amelie".
        val cleaned = withoutLeadingCodes(title)
            .replace(LANGUAGE_WORDS, " ")
            .replace(TECHNICAL_WORDS, " ")
            .replace(YEAR_IN_BRACKETS, " ")
            .replace(YEAR_AT_END, " ")
        // NFD splits "é" into "e" plus a combining accent, which ACCENTS removes. Each run of
        // characters that are not letters or digits then becomes one space, so "Spider-Man: Home"
        // keys as "spider man home".
        return Normalizer.normalize(cleaned, Normalizer.Form.NFD)
            .replace(ACCENTS, "")
            .lowercase()
            .replace(NOT_LETTER_OR_DIGIT, " ")
            .trim()
    }

    /**
     * Chaque clé du carnet, menant à la clé sous laquelle ses versions sont regroupées. Une clé sans
     * année rejoint l'unique clé datée de même titre, s'il n'y en a qu'une ; sinon elle reste seule.
     *
     * Les identifiants `id:` ne se fusionnent jamais : ils attestent qu'aucun titre n'était disponible.
     */
    fun mergedKeys(keys: Collection<String>): Map<String, String> {
        // Only titled keys are grouped by their title part; "id:" keys are left out, so they can
        // never be a merge target.
        val byTitle = keys.filterNot { it.startsWith("id:") }.groupBy { it.substringBefore('|') }
        return keys.associateWith { key ->
            if (key.startsWith("id:") || key.substringAfter('|', "").isNotEmpty()) return@associateWith key
            byTitle[key.substringBefore('|')].orEmpty()
                .filter { it.substringAfter('|', "").isNotEmpty() }
                .singleOrNull() ?: key
        }
    }

    /**
     * Les deux clés désignent-elles un seul et même film ? Même titre, et même année ou l'une des deux
     * sans année. Deux clés datées d'années différentes (1964 contre 1982) sont deux films.
     */
    fun sameFilm(anyStandardKey: String, otherKey: String): Boolean {
        // An "id:" key matches only an identical key, never a titled one.
        if (anyStandardKey.startsWith("id:") || otherKey.startsWith("id:")) return anyStandardKey == otherKey
        val year = anyStandardKey.substringAfter('|', "")
        val otherYear = otherKey.substringAfter('|', "")
        // For example, "dune|" matches "dune|2021", while "dune|1984" and "dune|2021" do not
        // match.
        return anyStandardKey.substringBefore('|') == otherKey.substringBefore('|') &&
            (year == otherYear || year.isEmpty() || otherYear.isEmpty())
    }

    /**
     * Returns the source year when its first four characters, after trimming, form a 19xx or 20xx
     * year, so "2021-05-01" gives "2021". Otherwise it returns the leftmost year found in the
     * title, or else "".
     */
    fun year(title: String, year: String?): String {
        year?.trim()?.take(4)?.takeIf { YEAR_FORMAT.matches(it) }?.let { return it }
        YEAR_FOUND.find(title)
            ?.groupValues
            ?.drop(1)
            ?.firstOrNull { it.isNotEmpty() }
            ?.let { return it }
        return ""
    }
}
