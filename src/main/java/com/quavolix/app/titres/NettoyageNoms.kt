/*
 * Strips provider prefixes from catalogue names and reads year and language hints from them. A
 * name runs through sansPrefixes, which checks the MEMOIRE cache and otherwise calls
 * calculerSansPrefixes. That loop asks unPrefixe to remove one leading prefix at a time, tried as
 * a group between bars or brackets, a group between parentheses, or a bare code. Each prefix is
 * checked against the fixed tables and the set of learned prefixes passed in. When avecQualite is
 * true, quality tags are kept as part of the name.
 */
package com.quavolix.app.titres

import java.util.Calendar

/**
 * Nettoie les noms des listes : préfixes de pays / code fournisseur,
 * mots parasites ("FR - ", "|EN| ", "VIP"…) et années de sortie.
 */
object NettoyageNoms {

    // Mots techniques des noms de fichiers, sous forme d'alternance d'expression régulière
    const val MOTS_TMDB = "4k|uhd|fhd|hd|sd|hdr10\\+?|hdr|dv|dolby\\s*vision|1080p|720p|2160p|480p|x264|x265|h264|h265|hevc|multi|vf|vff|vfq|vo|vost|vostfr|truefrench|french|subfrench|web-?dl|webrip|bluray|brrip|remux|imax|3d|atmos|aac|ac3|dts|10bit"

    // Codes reconnus comme préfixes pour tout fournisseur
    val CODES_BASE = setOf(
        "FR", "FRA", "FRE", "BE", "BEL", "EN", "ENG", "VF", "VFF", "VFQ", "VO",
        "VOST", "VOSTFR", "MULTI", "US", "UK", "GB", "DE", "ES", "IT", "NL", "CA",
        "QC", "CH", "PT", "BR", "AR", "TR", "PL", "RU", "AF",
        "4K", "UHD", "FHD", "HD", "VIP", "NETFLIX", "NF", "AMZ", "DSNP"
    )
    // Tags de qualité, gardés quand avecQualite est vrai
    val CODES_QUALITE = setOf("4K", "8K", "UHD", "FHD", "HD", "SD", "HQ", "HEVC", "H264", "H265")

    // Mots admis dans un groupe de préfixe (entre barres, crochets ou parenthèses)
    val MOTS_PARASITES = setOf(
        "fr", "fra", "fre", "be", "bel", "ca", "qc", "ch", "lu", "en", "eng",
        "nl", "vl", "de", "ger", "es", "esp", "it", "ita", "pt", "br", "ar",
        "tr", "pl", "ru", "jp", "kr", "cn", "in", "gr", "se", "no", "dk",
        "fi", "ro", "hu", "cz",
        "french", "english", "francais", "français", "anglais",
        "vo", "vost", "vostfr", "vosta", "vf", "vff", "vfq", "vfi",
        "truefrench", "subfrench", "multi", "multisub", "sub", "subs", "st",
        "stfr", "dual", "audio",
        "4k", "uhd", "fhd", "hd", "sd", "hq", "lq", "2160p", "1080p", "1080i",
        "720p", "480p", "2160", "1080", "720", "full", "fullhd",
        "hdr", "hdr10", "dv", "hevc", "h264", "h265", "x264", "x265", "10bit",
        "3d", "imax", "atmos", "dts", "ac3", "aac",
        "web", "webrip", "webdl", "dl", "bluray", "brrip", "dvdrip", "remux",
        "cam", "ts", "vip", "new", "nouveau",
        "netflix", "nf", "amz", "dsnp", "hbo"
    )

    // Code de pays → langue
    val LANGUE_DU_CODE = mapOf(
        "FR" to "Français", "FRA" to "Français", "FRE" to "Français",
        "BE" to "Français (Belgique)",
        "CA" to "Français (Québec)", "QC" to "Français (Québec)",
        "CH" to "Français (Suisse)",
        "EN" to "Anglais", "ENG" to "Anglais", "UK" to "Anglais", "US" to "Anglais", "GB" to "Anglais",
        "NL" to "Néerlandais", "DE" to "Allemand", "ES" to "Espagnol", "IT" to "Italien",
        "PT" to "Portugais", "AR" to "Arabe", "TR" to "Turc", "PL" to "Polonais"
    )

    // Code nu suivi d'un séparateur ("FR - ", "FR: ", "FR| ")
    private val CODE_NU = Regex("^\\s*([A-Z0-9]{2,6})\\s*[-–|:\\]]+\\s*")
    // Code nu suivi d'un espace puis d'une majuscule
    private val CODE_ESPACE = Regex("^\\s*([A-Z0-9]{2,6})\\s+(?=\\p{Lu})")

    /**
     * Préfixe entre barres verticales ([1]) ou entre crochets ([2]).
     */
    private val GROUPE_BARRES = 
        Regex("^\\s*(?:\\|\\s*([^|]*?)\\s*\\||\\[\\s*([^\\[\\]]*?)\\s*])\\s*[-–:|]?\\s*")
    /**
     * Same shape as the bar and bracket pattern, but opened by ( or { and closed by ) or }. The
     * opener and closer need not match, so "(FR}" is accepted, and a following separator and
     * spaces are consumed with the group.
     */
    private val GROUPE_PARENTHESES = Regex("^\\s*[({]\\s*([^(){}]*?)\\s*[)}]\\s*[-–:|]?\\s*")
    /**
     * The whole string must be 2 to 6 ASCII letters or digits. It is paired with LETTRE so that an
     * all-digit content such as "1080" is not taken as a code.
     */
    private val CODE_COURT = Regex("^[A-Za-z0-9]{2,6}$")
    /**
     * Separators between the words of a group, so "FR/EN + HD" splits into FR, EN and HD.
     */
    private val MOTS = Regex("[\\s,/+&._-]+")
    /**
     * Accepts only 1900 to 2099 as a year.
     */
    private val ANNEE = Regex("^(?:19|20)\\d{2}$")
    // Lettre Unicode, et non [a-zA-Z]
    private val LETTRE = Regex("\\p{L}")

    /** Année collée en fin de nom par un point ou un tiret bas ("Mechanic.Resurrection.2016"). */
    private val ANNEE_COLLEE = Regex("(?<=[\\p{L}\\p{N}])[._]((?:19|20)\\d{2})\\s*$")

    /** Cache des noms déjà nettoyés, selon les préfixes appris. */
    internal val MEMOIRE = MemoireNoms(10_000)

    // Mentions de langue, reconnues hors d'une suite de majuscules
    private val MENTIONS = listOf("VOSTFR", "VOST", "VOSTA", "MULTI", "MULTISUB", "VFF", "VFQ", "VF", "TRUEFRENCH")
        .associateWith { Regex("(?<![A-Z])$it(?![A-Z])") }

    /** Code court entre barres ou crochets, sinon groupe de mots parasites. */
    private fun codeEntreBarres(texte: String, appris: Set<String>, avecQualite: Boolean): Boolean =
        if (CODE_COURT.matches(texte) && LETTRE.containsMatchIn(texte)) retirable(texte.uppercase(), avecQualite)
        else groupeParasite(texte, appris, avecQualite)

    /** Code nu : au moins une majuscule, connu de base ou appris. */
    private fun estCode(texte: String, appris: Set<String>, avecQualite: Boolean): Boolean {
        // The A–Z test rejects all-digit matches such as "2019 - ", which CODE_NU accepts. An
        // unknown code like "ABC - Film" is kept unless it was learned.
        return texte.any { it in 'A'..'Z' } && (texte in CODES_BASE || texte in appris) && retirable(texte, avecQualite)
    }

    /**
     * Une suite de mots n'est retirée que si chaque mot figure dans la table interne,
     * dans les préfixes appris du fournisseur courant, ou est une année.
     */
    private fun groupeParasite(texte: String, appris: Set<String>, avecQualite: Boolean): Boolean {
        // Leading or trailing separators give empty pieces, which are dropped. A group made only
        // of separators leaves no words and is not removed.
        val mots = MOTS.split(texte).filter { it.isNotEmpty() }
        if (mots.isEmpty()) return false
        // For example, "FR, 2019" is removed because "fr" is in MOTS_PARASITES and "2019" matches
        // ANNEE. "FR Titanic" is kept because "Titanic" matches nothing.
        return mots.all { mot ->
            val maj = mot.uppercase()
            (mot.lowercase() in MOTS_PARASITES || maj in CODES_BASE || maj in appris || ANNEE.matches(mot)) &&
                retirable(maj, avecQualite)
        }
    }

    /**
     * Accepts every Unicode letter and number category, so accented and non-Latin characters count
     * here, unlike the ASCII-only checks used for codes.
     */
    private fun lettreOuChiffre(c: Int): Boolean = when (Character.getType(c).toByte()) {
        Character.UPPERCASE_LETTER,
        Character.LOWERCASE_LETTER,
        Character.TITLECASE_LETTER,
        Character.MODIFIER_LETTER,
        Character.OTHER_LETTER,
        Character.DECIMAL_DIGIT_NUMBER,
        Character.LETTER_NUMBER,
        Character.OTHER_NUMBER -> true
        else -> false
    }

    /**
     * getValue throws for a key missing from MENTIONS, so callers may only pass the keys listed
     * there.
     */
    private fun contientMention(texte: String, cle: String): Boolean =
        MENTIONS.getValue(cle).containsMatchIn(texte)

    /**
     * Returns false as soon as a second letter or digit is seen, so "", "-" and "A" give true
     * while "A1" gives false. The text is walked by code point, so a surrogate pair counts once.
     */
    private fun moinsDeDeuxLettres(texte: String): Boolean {
        var lettres = 0
        var i = 0
        while (i < texte.length) {
            val c = Character.codePointAt(texte, i)
            if (lettreOuChiffre(c) && ++lettres >= 2) return false
            i += Character.charCount(c)
        }
        return true
    }

    /**
     * Returns null for blank text, which makes unPrefixe give up at once.
     */
    private fun premierCaractere(texte: String): Char? = texte.firstOrNull { it !in " \t\n\u000B\u000C\r" }

    /**
     * With avecQualite false, every code is removable. With it true, tags in CODES_QUALITE such as
     * HD or 4K stay in the name.
     */
    private fun retirable(texte: String, avecQualite: Boolean): Boolean = !avecQualite || texte.uppercase() !in CODES_QUALITE

    /** Vrai si le nom, une fois débarrassé de ses préfixes, diffère du nom seulement nettoyé des espaces. */
    fun aUnPrefixe(texte: String, appris: Set<String> = PrefixesActifs.appris): Boolean =
        sansPrefixes(texte, appris) != texte.trim()

    /** Sépare le titre et l'année collée en fin de nom, si l'année ne dépasse pas anneeMax. */
    fun anneeCollee(texte: String, anneeMax: Int = Calendar.getInstance().get(Calendar.YEAR) + 1): Pair<String, String>? {
        // The end is trimmed so that trailing spaces do not hide the year. Because the lookbehind
        // has zero width, the match starts at the dot or underscore.
        val occurrence = ANNEE_COLLEE.find(texte.trimEnd()) ?: return null
        val annee = occurrence.groupValues[1]
        // By default anneeMax is next calendar year, so a future year like "Film.2099" is treated
        // as part of the title.
        if (annee.toInt() > anneeMax) return null
        val titre = texte.trimEnd().substring(0, occurrence.range.first).trimEnd()
        // "Mechanic.Resurrection.2016" gives ("Mechanic.Resurrection", "2016"). "X.2016" gives
        // null because its title has only one letter.
        return if (moinsDeDeuxLettres(titre)) null else titre to annee
    }

    /** Nom sans ses préfixes, lu dans le cache ou calculé puis gardé. */
fun sansPrefixes(texte: String, appris: Set<String> = PrefixesActifs.appris, avecQualite: Boolean = false): String {
        val cle = if (avecQualite) "\u0001$texte" else texte
        // The learned set is passed with the key both when reading and when storing, as the cache
        // is kept per learned prefixes.
        MEMOIRE.lire(cle, appris)?.let { return it }
        val nettoye = calculerSansPrefixes(texte, appris, avecQualite)
        MEMOIRE.garder(cle, appris, nettoye)
        return nettoye
    }

    /**
     * Returns the text after removing one leading prefix, or null when nothing at the start can be
     * removed. Groups between bars or brackets are tried first, then parentheses, then a bare
     * code.
     */
    private fun unPrefixe(texte: String, appris: Set<String>, avecQualite: Boolean): String? {
        val premier = premierCaractere(texte) ?: return null
        // A bare code must start with an ASCII capital or digit, so "fr - Titanic" is left
        // unchanged.
        val nuCapitale = premier in 'A'..'Z' || premier in '0'..'9'
        if (premier == '|' || premier == '[') {
            GROUPE_BARRES.find(texte)?.let { occurrence ->
                val code = occurrence.groupValues[1].ifEmpty { occurrence.groupValues[2] }
                // Any 2 to 6 character content with a letter is removed, whether listed or not:
                // "[XYZ] Film" gives "Film". Quality tags are the exception when avecQualite is
                // set. Longer or multi-word contents must pass groupeParasite.
                if (codeEntreBarres(code, appris, avecQualite)) return texte.substring(occurrence.range.last + 1)
            }
        }
        if (premier == '(' || premier == '{') {
            GROUPE_PARENTHESES.find(texte)?.let { occurrence ->
                if (groupeParasite(occurrence.groupValues[1], appris, avecQualite)) return texte.substring(occurrence.range.last + 1)
            }
        }
        // Code nu en tête : suivi d'un séparateur, ou appris et suivi d'une majuscule
        if (nuCapitale) {
            // "VIP - Titanic" gives "Titanic" because VIP is in CODES_BASE.
            CODE_NU.find(texte)?.let { occurrence ->
                if (estCode(occurrence.groupValues[1], appris, avecQualite)) return texte.substring(occurrence.range.last + 1)
            }
            // A code followed only by a space is removed only if it was learned and is not a base
            // code. "FR Titanic" is kept, while a learned "ABC Titanic" gives "Titanic". The
            // lookahead leaves the capital in place.
            CODE_ESPACE.find(texte)?.let { occurrence ->
                val code = occurrence.groupValues[1]
                if (code in appris && code !in CODES_BASE && retirable(code, avecQualite)) return texte.substring(occurrence.range.last + 1)
            }
        }
        return null
    }

    /**
     * Prefixes are removed repeatedly: "|FR| VIP - Titanic" becomes "VIP - Titanic", then
     * "Titanic". The loop stops before a removal that would leave fewer than two letters or
     * digits, so "|FR| X" is kept whole.
     */
    internal fun calculerSansPrefixes(texte: String, appris: Set<String>, avecQualite: Boolean): String {
        var s = texte.trim()
        while (true) {
            val suite = unPrefixe(s, appris, avecQualite) ?: break
            if (moinsDeDeuxLettres(suite)) break
            s = suite
        }
        return if (moinsDeDeuxLettres(s)) texte.trim() else s
    }

    /** Code de 2 à 4 lettres en tête, fermé par une barre, un crochet ou une parenthèse ("|EN|", "[PT]"). */
    fun codeEnTete(nom: String): String? = CODE_EN_TETE.find(nom)?.groupValues?.get(1)?.uppercase()

    /**
     * The opener is optional and need not match the closer, so "EN| Film" and "(EN]" both match.
     * Only letters are accepted, and a bare "EN Film" does not match.
     */
    private val CODE_EN_TETE =  
        Regex("^\\s*[|\\[(]?\\s*([A-Za-z]{2,4})\\s*[|\\])]")

    /**
     * Devine la langue d'un texte à partir de ses mentions (VOSTFR, MULTI, VF…).
     */
    fun mentionDeLangue(texte: String): String? {
        // The text is uppercased once so mentions match in any case. The lookarounds reject a
        // neighbouring A–Z letter, so "VF" is not found inside "VFF" or "VFQ", but digits or
        // punctuation around a mention are allowed.
        val majuscules = texte.uppercase()
        return when {
            // The order of checks sets priority, so "VOSTFR MULTI" is reported as subtitled and
            // not as multi-language.
            contientMention(majuscules, "VOSTFR") || contientMention(majuscules, "VOST") ||
                contientMention(majuscules, "VOSTA") -> "VO sous-titrée français"
            contientMention(majuscules, "MULTI") || contientMention(majuscules, "MULTISUB") -> "Multi-langues"
            contientMention(majuscules, "VFF") || contientMention(majuscules, "VFQ") ||
                contientMention(majuscules, "VF") || contientMention(majuscules, "TRUEFRENCH") -> "Français"
            else -> null
        }
    }
}
