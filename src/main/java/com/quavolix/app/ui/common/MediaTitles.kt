/*
 * Turns raw provider labels into readable text. Episode titles lose group prefixes, the series
 * name and episode codes through its own regex passes, and become "EP n : title" lines. Prefix and
 * language detection are handed to NettoyageNoms, and provider text parsing to
 * TexteEpisodeFournisseur.
 */
package com.quavolix.app.ui.common

import com.quavolix.app.i18n.Tr
import com.quavolix.app.series.TexteEpisodeFournisseur
import com.quavolix.app.titres.NettoyageNoms

/**
 * Titres d'épisodes lisibles : retrait des codes d'épisode (« S01E01 », « 3x1 », « Episode 04 »)
 * et des préfixes de fournisseur.
 */
object MediaTitles {

    /** Codes d'épisode dans un libellé. */
    private val EPISODE_CODE = Regex(
            "(?iu)(?<![\\p{L}\\d])" +
            "(?:s\\d{1,2}\\s*e\\d{1,3}|\\d{1,2}x\\d{1,3}|[ée]pisode\\s*\\d{1,3}|ep\\.?\\s*\\d{1,3})" +
            "(?![\\p{L}\\d])",
    )

    /** Séparateurs qui traînent souvent après le retrait d'un code. */
    private val SEPARATORS = Regex("^[\\s\\-–—:|.·]+|[\\s\\-–—:|.·]+$")

    private val SPACES = Regex("\\s+")

    /**
     * Retire les préfixes de groupe.
     * Sécurité : si le libellé se réduit à rien, on garde le nom d'origine.
     */
    fun withoutProviderPrefix(name: String): String {
        // If the result is blank, the trimmed original is kept, so a label made only of a prefix
        // still shows something.
        val cleaned = NettoyageNoms.sansPrefixes(name).trim()
        return if (cleaned.isBlank()) name.trim() else cleaned
    }

    internal fun cleanedEpisodeTitle(raw: String, seriesTitle: String?): String {
        var titre = withoutProviderPrefix(raw)
        val nomSerie = seriesTitle?.let { withoutProviderPrefix(it) }?.trim().orEmpty()
        // The series name is replaced by a space, ignoring case, so the words on either side do
        // not merge.
        if (nomSerie.isNotEmpty()) titre = titre.replace(nomSerie, " ", ignoreCase = true)
        // A code must stand alone, because a letter or digit on either side stops the match.
        val sans = EPISODE_CODE.replace(titre, " ")
        // Example: "Show - S01E02 - Pilot" with the series "Show" becomes "  -   - Pilot".
        // Collapsing spaces gives " - - Pilot", and stripping the leading separators leaves
        // "Pilot".
        return sans.replace(SPACES, " ").replace(SEPARATORS, "").trim()
    }

    /**
     * Titre d'épisode tiré du libellé fournisseur, sinon [fallbackTitre] rogné, sinon null.
     */
    fun episodeTitle(key: String, seriesTitle: String?, fallbackTitre: String? = null): String? =
        TexteEpisodeFournisseur.titre(key, seriesTitle) ?: fallbackTitre?.trim()?.takeIf { it.isNotBlank() }

    /** Ligne d'épisode « EP n : Titre ». */
    fun episodeLine(
        rang: Int,
        fournisseurKey: String,
        seriesTitle: String?,
        fallbackTitre: String? = null,
    ): String = episodeLineOf(rang, episodeTitle(fournisseurKey, seriesTitle, fallbackTitre))

    /** Forme de ligne d'épisode : « EP n : Titre » (ou « EP n » sans titre). */
    fun episodeLineOf(rang: Int, titre: String?): String {
        // A negative rank shows as 0, so rang -2 gives "EP 0".
        val tous = "EP ${(if (rang < 0) 0 else rang).toString().trimStart()}"
        return if (titre == null) tous else "$tous : $titre"
    }

    /**
     * Langue mentionnée dans le nom brut (mention ou code en tête), traduite ; null si aucune.
     */
    fun language(rawName: String): String? {
        // An explicit mention wins over a leading code. A code not found in LANGUE_DU_CODE gives
        // null, not the raw code.
        NettoyageNoms.mentionDeLangue(rawName)?.let { return Tr.t(it) }
        val code = NettoyageNoms.codeEnTete(rawName) ?: return null
        return NettoyageNoms.LANGUE_DU_CODE[code]?.let { Tr.t(it) }
    }

    /** Premier titre fournisseur parmi les candidats non vides, sinon le dernier candidat retenu. */
    fun titreFournisseur(candidats: List<String>, serieNom: String?): String? {
        val ensemble = ArrayList<String>(candidats.size)
        for (candidat in candidats) {
            // Candidates are trimmed, empty ones and the text "null" in any case are dropped, and
            // the order is kept.
            val propre = candidat?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) } ?: continue
            ensemble.add(propre)
        }
        // If no provider title is found, the last candidate that was kept is returned.
        return TexteEpisodeFournisseur.premierTitre(ensemble, serieNom) ?: ensemble.lastOrNull()
    }
}
