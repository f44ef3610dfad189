package com.quavolix.app.metadata

import com.quavolix.app.titres.NettoyageNoms
import com.quavolix.app.titres.PrefixesActifs
import java.text.Normalizer
import java.util.Calendar

/**
 * Nettoie un nom de fichier vidéo pour en tirer un titre et une année de recherche.
 */
object TitleCleaner {
    data class Cleaned(val title: String, val year: String?)

    private val bracketed = Regex("""\[[^\]]*]|\([^)]*\)""")

    private val yearRegex = Regex("""\b(19|20)\d{2}\b""")

    private val bracketYear = Regex("""[\[(]((?:19|20)\d{2})[\])]""")

    private val trailingYear = Regex("""\s((?:19|20)\d{2})$""")

    private val trailingYearSepare = Regex("""\s*[-\u2013.,:]\s*((?:19|20)\d{2})$""")

    private val periodeFinale = Regex("""(19|20)\d{2}\s*[-\u2013]\s*(19|20)\d{2}$""")

    private val tags = Regex("""(?i)\b(4k|uhd|fhd|hd|sd|hdr|multi|vf|vff|vfq|vo|vost|vostfr|truefrench|french|subfrench|2160p|1080p|720p|480p|x264|x265|hevc)\b""")

    private val seasonTag = Regex("""(?i)\bs\d{1,2}(e\d{1,3})?\b""")
    private val separators = Regex("""[._]""")
    private val multiSpaces = Regex("""\s{2,}""")
    private val marks = Regex("""\p{M}+""")
    private val nonAlnum = Regex("""[^\p{L}\p{N}]+""")

    /** Forme NFC en minuscules réduite aux lettres a-z et aux chiffres. */
    private fun sansNonAscii(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFC).lowercase().filter { it in 'a'..'z' || it in '0'..'9' }

    fun clean(filename: String, dossier: String?, anneePivot: Boolean, prefixes: Set<String> = PrefixesActifs.appris): Cleaned {
        var t = NettoyageNoms.sansPrefixes(filename.trim(), prefixes)
        val hors = NettoyageNoms.anneeCollee(t)
        t = hors?.first ?: t
        var year = hors?.second
        val yearMax = Calendar.getInstance().get(Calendar.YEAR) + 1

        val bracket = bracketYear.find(filename)?.groupValues?.get(1)
        t = t.replace(bracketYear, " ")
            .replace(bracketed, " ")
        t = t.replace(tags, " ")
            .replace(seasonTag, " ")

        val suffixeAnnee = if (anneePivot) trailingYear else trailingYearSepare
        val trailing = if (periodeFinale.containsMatchIn(t.trim())) null else suffixeAnnee.find(t.trim())?.groupValues?.get(1)
            ?.takeIf { it.toInt() <= yearMax }
        if (trailing != null) {
            val nettoye = suffixeAnnee.replace(t.trim(), " ")
            if (normalize(nettoye).isNotEmpty()) t = nettoye
        }
        // année entre crochets d'abord, puis année collée, puis année finale
        year = bracket ?: year ?: trailing

        t = t.replace(separators, " ")
            .replace(multiSpaces, " ")
            .trim()
            .trim('-', '\u2013', ':', '.', ' ', ',', ';')

        if (dossier != null) {
            // une année trouvée dans le dossier l'emporte
            yearRegex.find(dossier)?.value?.let { year = it }
        }

        return Cleaned(t.ifBlank { filename.trim() }, year)
    }

    fun clean(filename: String, dossier: String? = null): Cleaned =
        clean(filename, dossier, true)

    /**
     * Variantes de recherche : [clean] sans puis avec anneePivot. Une seule variante
     * est rendue lorsque les deux titres se normalisent de la même façon.
     */
    fun essaisDeRecherche(filename: String): List<Cleaned> {
        val pivot = clean(filename, null, false)
        val libre = clean(filename, null, true)
        return if (normalize(pivot.title) != normalize(libre.title)) listOf(pivot, libre) else listOf(libre)
    }

    /**
     * Nombre de lettres non ASCII de [aRejoint] lorsque [candidat] et [aRejoint] ne
     * diffèrent que par les accents, la casse ou la ponctuation, sinon null.
     */
    fun lettresManquantes(candidat: String, aRejoint: String): Int? {
        val lettres = sansNonAscii(candidat)
        if (lettres.length < 4 || lettres != sansNonAscii(aRejoint)) return null
        return Normalizer.normalize(aRejoint, Normalizer.Form.NFC).count { it > '\u007f' && it.isLetter() }
    }

    /**
     * true lorsque les deux variantes de [essaisDeRecherche] diffèrent.
     */
    fun nombreDansLeTitre(filename: String): Boolean =
        essaisDeRecherche(filename).size == 2

    fun normalize(s: String): String {
        val nfd = Normalizer.normalize(s, Normalizer.Form.NFD)
        return nfd.replace(marks, "")
            .lowercase()
            .replace("", "")
            .replace(nonAlnum, " ")
            .trim()
    }

    fun similarity(a: String, b: String): Double {
        val na = normalize(a)
        val nb = normalize(b)
        if (na.isEmpty() || nb.isEmpty()) return 0.0
        if (na == nb) return 1.0
        val ta = na.split(' ').filter { it.isNotEmpty() }.toSet()
        val tb = nb.split(' ').filter { it.isNotEmpty() }.toSet()
        val inter = (ta intersect tb).size.toDouble()
        return 2 * inter / (ta.size + tb.size)
    }
}
