package com.quavolix.app.organisation

import java.util.Locale

/**
 * Détection du pays et de la langue d'un libellé.
 */
object PaysLangues {

    // Une ligne par entrée : sigles, code pays, code langue (`SIGLE1;SIGLE2|pays|langue`, comme ChainesConnues).
    private const val LIGNES = ""

    data class Code(val pays: String?, val langue: String?)

    private val table: HashMap<String, Code> = HashMap<String, Code>().apply {
        LIGNES.lines().forEach { ligne ->
            if (ligne.isBlank()) return@forEach
            val t = ligne.split('|')
            val code = Code(t[1].trim().ifEmpty { null },
                t[2].trim().ifEmpty { null })
            t[0].split(';').forEach { put(it.trim().uppercase(Locale.ROOT), code) }
        }
    }

    /** Motif de l'en-tête du fournisseur. */
    private val EN_TETE = Regex("""^\s*\|?\s*([A-Za-z]{2,3})\s*[|:]""")

    /** Code correspondant à un sigle de chaîne ou un préfixe de fournisseur. */
    fun code(entree: String): Code? = table[entree.trim().uppercase(Locale.ROOT)]

    /** Motif des sigles cherchés dans le texte. */
    private val MOT_MAJUSCULE = Regex("""\b([A-Z]{2,3})\b""")

    /** Noms de pays écrits en toutes lettres, avec leur code. */
    private val NOMS_DE_PAYS = listOf(Pair("france", Code("", "")),
        Pair("belgique", Code("", null)), Pair("", Code("", null)), Pair("belgie", Code("", null)),
        Pair("luxembourg", Code("", null)), Pair("suisse", Code("", null)), Pair("switzerland", Code("", null)),
        Pair("quebec", Code("", "")), Pair("canada", Code("", null)),
        Pair("", Code("", "")), Pair("", Code("", "")),
        Pair("allemagne", Code("", "")), Pair("germany", Code("", "")),
        Pair("espagne", Code("", "")), Pair("spain", Code("", "")),
        Pair("italie", Code("", "")), Pair("italy", Code("", "")),
        Pair("portugal", Code("", "")), Pair("bresil", Code("", "")), Pair("brazil", Code("", "")),
        Pair("", Code("", "")),
        Pair("netherlands", Code("", "")), Pair("nederland", Code("", "")),
        Pair("turquie", Code("", "")), Pair("turkey", Code("", "")),
        Pair("maroc", Code("", "")), Pair("algerie", Code("", "")), Pair("tunisie", Code("", "")),
    )

    /** Détecte le pays/langue à partir de l'en-tête fournisseur et du texte. */
    fun detecter(entete: String, texte: String?): Code {
        EN_TETE.find(entete)?.let { match ->
            match.groupValues.drop(1).firstOrNull { it.isNotEmpty() }
                ?.let { code(it) }?.let { return it }
        }
        if (texte != null) {
            // Premier sigle du texte qui correspond à un code connu.
            MOT_MAJUSCULE.findAll(texte).mapNotNull { code(it.groupValues[1]) }.firstOrNull()?.let { return it }
            // Nom de pays écrit en toutes lettres.
            val mots = Texte.INSTANCE.groupes(Texte.INSTANCE.norm(texte))
            NOMS_DE_PAYS.firstOrNull { it.first in mots }?.let { return it.second }
        }
        return Code(null, null)
    }
}
