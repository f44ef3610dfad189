/*
 * Decides whether an episode title or summary sent by the provider is worth showing. It cleans the
 * text, drops numbering words, number codes and quality or language tags, and compares what
 * remains with the series name. titre returns the cleaned text, while resume returns the original.
 * The premier functions pick the first usable entry from a list of candidates.
 */
package com.quavolix.app.series

import com.quavolix.app.metadata.TitleCleaner
import com.quavolix.app.ui.common.MediaTitles

/**
 * Écarte les titres et résumés d'épisode fournis par le fournisseur qui ne font que répéter
 * le nom de la série, un numéro d'épisode ou une mention technique.
 */
object TexteEpisodeFournisseur {
    /**
     * Words in several languages that only announce a number; they are removed before a text is
     * judged.
     */
    private val MOTS_NUMERO = setOf(
        "episode", "episodes", "ep", "epi", "e",
        "s", "x",
        "saison", "season", "temporada", "stagione", "seizoen", "staffel", "aflevering", "afl", "folge",
        "episodio", "capitulo", "chapitre", "chapter", "part", "partie", "parte", "deel", "teil",
        "no", "n", "num", "numero", "number", "nr", "vol", "volume",
    )
    /**
     * Matches tokens that are only episode codes. For example, s02e05 is optional prefix s, digits
     * 02, then e and 05; 1x03 is 1, then x and 03.
     */
    private val CODE_NUMERO = Regex("^(?:e|ep|s|x|n|no|nr)?\\d+(?:(?:e|ep|x)\\d+)?$")
    /**
     * Quality and language tags, compared against the normalized words.
     */
    private val MENTIONS = setOf(
        "4k", "uhd", "fhd", "hd", "sd", "hdr",
        "multi", "vf", "vff", "vfq", "vo", "vost", "vostfr", "truefrench", "french", "subfrench",
        "1080p", "720p", "2160p", "480p",
        "fr", "en",
    )

    /**
     * Splitting on single spaces leaves empty pieces wherever spaces repeat; the filter drops
     * them.
     */
    private fun mots(texte: String): List<String> =
        TitleCleaner.normalize(TitleCleaner.clean(texte).title).split(' ').filter { it.isNotEmpty() }

    private fun motsQuiComptent(texte: String): List<String> =
        mots(texte).filter { mot ->
            !CODE_NUMERO.matches(mot) && mot !in MOTS_NUMERO && mot !in MENTIONS
        }

    /**
     * Blank text and the literal word null, in any case, count as absent.
     */
    private fun propre(texte: String?): String? = texte?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

    /**
     * Vrai s'il reste des mots utiles dans le texte nettoyé et qu'ils ne sont pas simplement
     * ceux du nom de la série (sans son préfixe fournisseur).
     */
    private fun ditQuelqueChose(
        nettoye: String,
        brut: String?,
    ): Boolean {
        val utiles = motsQuiComptent(nettoye)
        // A text made only of numbers and tags says nothing.
        if (utiles.isEmpty()) return false
        val contreBrut = if (brut == null) null else motsQuiComptent(MediaTitles.withoutProviderPrefix(brut))
        // Word order matters: only an identical list counts as a repeat. For example, ["lost"]
        // against ["lost"] gives false, while ["pilot"] against ["lost"] gives true. With no
        // series name, or one with no useful words, any useful word is enough.
        return contreBrut.isNullOrEmpty() || utiles != contreBrut
    }

    /** Renvoie le résumé intact s'il apporte autre chose que la série ou un numéro. */
    fun resume(
        texte: String?,
        contexteSerie: String?,
    ): String? {
        val serveur = propre(texte) ?: return null
        val nettoye = MediaTitles.cleanedEpisodeTitle(serveur, contexteSerie)
        // Cleaning only decides acceptance; the unmodified server text is what is returned.
        return if (nettoye.isNotBlank() && ditQuelqueChose(nettoye, contexteSerie)) serveur else null
    }

    fun titre(
        texte: String?,
        contexteSerie: String?,
    ): String? {
        val serveur = propre(texte) ?: return null
        val nettoye = MediaTitles.cleanedEpisodeTitle(serveur, contexteSerie)
        // Unlike resume, this returns the cleaned title rather than the server text.
        return nettoye.takeIf { it.isNotBlank() && ditQuelqueChose(nettoye, contexteSerie) }
    }

    /** Premier texte, tel quel après nettoyage des espaces, dont on tire un titre valable. */
    fun premierTitre(serveur: List<String?>, contexteSerie: String?): String? =
        serveur.mapNotNull(::propre).firstOrNull { titre(it, contexteSerie) != null }

    /**
     * Since resume already returns the untouched text, its first non-null result is the answer, so
     * list order sets the priority.
     */
    fun premierResume(serveur: List<String?>, contexteSerie: String?): String? =
        serveur.firstNotNullOfOrNull { resume(it, contexteSerie) }
}
