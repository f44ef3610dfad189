/*
 * Holds one catalogue entry: display fields, the available quality ranks and languages, and the
 * data needed to apply title and poster corrections. pourCorrection must be called first. Until
 * then the genre is empty, so clesCorrection returns an empty list and apresCorrection returns
 * false. fusionner merges the ranks and languages of another entry with the same key. The
 * companion turns raw values into display text: long dates, durations, quality names, the first
 * genre and language labels.
 */
package com.quavolix.app.ui.marvin.catalogue

import com.quavolix.app.confort.PhraseVocale
import com.quavolix.app.fiche.ListesApresCorrection
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.film.VersionChoice
import com.quavolix.app.i18n.Tr
import com.quavolix.app.titres.TitreAffiche

import java.text.DateFormat
import java.util.Date

/**
 * Une entrée du catalogue, qui peut réunir plusieurs sources (voir [fusionner]).
 */
class EntreeCatalogue(
    /** La clé de fusion de l'entrée, distincte de l'id. */
    val cle: String,
    val id: String,
    var titre: String,
    var image: String?,
    val annee: String?,
    val ajoutMs: Long,
    val modifMs: Long
) {
    var resume: String? = null

    /**
     * The ordered sets keep first-seen order and drop duplicates, so merging the same source twice
     * changes nothing.
     */
    val rangs = LinkedHashSet<Int>()        // rangs de qualité disponibles
    val langues = LinkedHashSet<String>()   // langues disponibles
    var date: String? = null
        get() = field
        set(value) { field = value }

    var enCours: String? = null

    /** Progression affichée sur la barre de l'affiche ; null = pas de barre. */
    var progression: Float? = null

    var badge: RegleFiche.Badge = RegleFiche.Badge.AUCUN

    var dessous: String = ""
    var infos: String = ""

    /** Les versions qui forment, avec [genreCrayon], les clés de correction. */
    private var versionsCrayon: List<String> = emptyList()

    /** Le nom sans versions, d'où [apresCorrection] refait le titre. */
    private var nomCrayon: String = ""

    /** Le genre, sans lequel il n'y a pas de clé de correction. */
    private var genreCrayon: String = ""

    /** Une clé de correction par version. */
    fun clesCorrection(): List<String> =
        if (genreCrayon.isEmpty()) emptyList()
        else versionsCrayon.map { ListesApresCorrection.cle(genreCrayon, it) }

    /** Reprend l'affiche et le titre des corrections relues ; true si elles concernaient l'entrée. */
    fun apresCorrection(part: Map<String, String?>): Boolean {
        // Without a genre, nothing is changed and false is returned.
        if (genreCrayon.isEmpty()) return false
        if (!ListesApresCorrection.relue(part, genreCrayon, versionsCrayon)) return false
        // The image is replaced before the title is rebuilt. Both changes happen only once the
        // corrections are confirmed as read for this genre and these versions.
        image = ListesApresCorrection.affiche(part, genreCrayon, versionsCrayon, image)
        titre = TitreAffiche.deVersions(genreCrayon, versionsCrayon, nomCrayon)
        return true
    }

    /** Retient ce qu'il faut pour les corrections ([clesCorrection], [apresCorrection]). */
    fun pourCorrection(genreCrayon: String, versionsCrayon: List<String>, nomCrayon: String) {
        // Each call replaces the previous values completely; nothing is accumulated.
        this.genreCrayon = genreCrayon
        this.versionsCrayon = versionsCrayon
        this.nomCrayon = nomCrayon
    }

    /** Ajoute les rangs et les langues d'une autre entrée à ceux de celle-ci. */
    fun fusionner(autre: EntreeCatalogue) { rangs += autre.rangs; langues += autre.langues }

    companion object {
        /** Date longue dans la langue de l'application. */
        fun dateLongue(epochMs: Long): String =
            DateFormat.getDateInstance(DateFormat.LONG, Tr.locale()).format(Date(epochMs))

        /** Durée pour l'en-tête : « 1 h 42 » ; en dessous d'une heure, « 42 min »
         *  tout simplement. Null sans durée exploitable. */
        fun duree(brute: String?): String? {
            // A missing duration, or one of zero or fewer minutes, gives null rather than « 0 min
            // ».
            val min = PhraseVocale.minutesDeLaDuree(brute)?.takeIf { it > 0 } ?: return null
            val (h, m) = RegleFiche.heuresMinutes(min)
            // Minutes are padded to two digits when there are hours: if heuresMinutes gives (1,
            // 5), the text is « 1 h 05 ». With (0, 42), it is « 42 min ».
            return if (h > 0) Tr.f("%1\$d h %2\$02d", h, m) else Tr.f("%1\$d min", m)
        }

        /** Les noms des qualités disponibles, séparés par « · ». */
        fun qualites(rangs: Collection<Int>): String =
            rangs.toList().let(RegleFiche::rangsDisponibles)
                .mapNotNull { rg ->
                    FilmRepository.VideoQuality.values().find { it.rank == rg }
                        ?.let { VersionChoice.INSTANCE.name(it) }
                }
                .joinToString(" · ")

        /** Le premier genre non vide d'une liste séparée par « , », « / » ou « | ».
         *  Null si rien de lisible. */
        fun premierGenre(brut: String?): String? {
            brut ?: return null
            // Examples: « Action / Drame » gives « Action », and « , ,Drame » gives « Drame ». A
            // string made only of separators and spaces gives null.
            return brut.split(',', '/', '|')
                .map { it.trim() }
                .firstOrNull { it.isNotEmpty() }
        }

        /**
         * The match ignores case, and regional codes all map to French. An unknown code is
         * returned exactly as passed, in its original case.
         */
        fun langue(code: String?): String? = when (code?.uppercase()) {
            null, "" -> null
            "MULTI" -> Tr.t("Plusieurs langues")
            "VOSTFR" -> Tr.t("Sous-titré en français")
            "TR" -> Tr.t("En turc"); "IT" -> Tr.t("En italien")
            "ES" -> Tr.t("En espagnol"); "PT", "BR" -> Tr.t("En portugais")
            "EN" -> Tr.t("En anglais"); "AR" -> Tr.t("En arabe")
            "DE" -> Tr.t("En allemand"); "NL" -> Tr.t("En néerlandais")
            "FR", "CA", "BE", "CH", "LU", "QC" -> Tr.t("En français")
            else -> code
        }

        /** Nom d'une langue à partir de son code ; « Auto » sans code. */
        fun nomLangue(iso1: String?): String? = when (iso1?.uppercase()) {
            // Unlike langue, a missing code gives a label, « Auto », instead of null. « OFF »
            // stands for no language.
            null, "" -> Tr.t("Auto")
            "MULTI" -> Tr.t("Multi-langues")
            "VOSTFR" -> Tr.t("VO sous-titrée français")
            "OFF" -> Tr.t("Aucun")
            "FR", "CA", "BE", "CH", "LU", "QC" -> Tr.t("Français")
            "EN" -> Tr.t("Anglais"); "ES" -> Tr.t("Espagnol")
            "IT" -> Tr.t("Italien"); "PT", "BR" -> Tr.t("Portugais")
            "DE" -> Tr.t("Allemand"); "NL" -> Tr.t("Néerlandais")
            "AR" -> Tr.t("Arabe")
            else -> iso1
        }
    }
}
