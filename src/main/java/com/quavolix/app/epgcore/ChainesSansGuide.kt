/*
 * Works out which channels have no EPG guide, and why, then formats that diagnosis for display.
 * analyser keeps only the channels found in neither id set passed to it. For each one it takes the
 * country from the name prefix, then picks a cause: the disappeared-name check comes first, then
 * the cause from the rattacheur map, else SANS_EQUIVALENT. blocs turns the resulting Resume into
 * display blocks: a summary, francophone channels grouped by cause under one shared cap, then a
 * per-country count of the rest. texte flattens those same blocks into plain text.
 */
package com.quavolix.app.epgcore

import com.quavolix.app.epgcore.internal.EpgXmlParser
import com.quavolix.app.epgcore.internal.NomsChaines
import com.quavolix.app.epgcore.internal.RattacheurGuide
import com.quavolix.app.i18n.Tr

/**
 * Diagnostic de la couverture EPG : liste les chaînes sans guide et la cause probable.
 *
 *  - [Raison.PLUSIEURS_CANDIDATS] : plusieurs chaînes de guide ressemblent au nom ;
 *  - [Raison.PAYS_DIFFERENT] : un guide a ce nom, mais pour un autre pays ;
 *  - [Raison.SANS_EQUIVALENT] : aucun guide ne correspond ;
 *  - [Raison.DISPARUE] : la chaîne n'existe plus.
 */
object ChainesSansGuide {

    /** Cause de l'absence de guide. */
    enum class Raison { DISPARUE, SANS_EQUIVALENT, PAYS_DIFFERENT, PLUSIEURS_CANDIDATS }

    data class Chaine(val id: String, val nom: String, val epgId: String?)

    /**
     * Entree is one row of the diagnosis; id defaults to an empty string, so candidate lookups in
     * blocs only find details for entries built with a real channel id.
     */
    data class Entree(
        val nom: String,
        val raison: Raison,
        /** Sans préfixe pays, ou avec un préfixe francophone. */
        val francophone: Boolean,
        /** Pays déduit du préfixe du nom (`FR: - TNT` → "FR") ; null si aucun préfixe connu. */
        val pays: String?,
        val id: String = ""
    )

    /**
     * total counts every analysed channel, including those that have a guide, while sans holds
     * only the channels without one.
     */
    data class Resume(val total: Int, val sans: List<Entree>) {
        /**
         * Derived rather than stored, e.g. total 10 with 3 entries in sans gives 7.
         */
        val avecGuide: Int get() = total - sans.size
    }

    /** Préfixe pays : `FR: x`, `FR - x`, `VL:x`, `[FR] x`, `(UK) x`. */
    private val PREFIXE = Regex("""^\s*[\[(|]?\s*([A-Za-z]{2,4})\s*[\])|:\-]\s*""")

    /** Préfixes comptés comme francophones. */
    private val FRANCOPHONES = setOf("FR", "FRA", "BE", "BEL", "CH", "LU", "MC", "VL")

    /**
     * Codes pays reconnus en préfixe ; un autre mot de 2 à 4 lettres en tête du nom
     * ne compte pas comme pays.
     */
    private val PAYS_CONNUS = setOf(
        "FR", "FRA", "BE", "BEL", "CH", "LU", "MC", "NL", "VL", "UK", "GB", "US", "USA",
        "DE", "GER", "ES", "ESP", "IT", "ITA", "PT", "POR", "AR", "TR", "PL", "RU",
        "CA", "QC", "AF", "IN", "PK", "SE", "NO", "DK", "FI", "GR",
        "RO", "BG", "HU", "CZ", "SK", "HR", "RS", "AL", "MA", "DZ", "TN", "EG",
        "LB", "SA", "AE", "IR", "IL", "BR", "MX", "LAT", "AU", "NZ", "JP", "KR", "CN",
        "AT", "IE", "EXYU", "ARB"
    )

    /** Diagnostic sur les données déjà chargées. */
    internal fun analyser(
        chaines: List<Chaine>,
        memorisees: Set<String>,
        affichage: Set<String> = emptySet(),
        /** Cause donnée par le rattacheur pour les chaînes restées sans guide. */
        correctionsMachine: Map<String, RattacheurGuide.RaisonAbsence> = emptyMap()
    ): Resume {
        // A channel counts as lacking a guide only when its id is in neither memorisees nor
        // affichage.
        val sans = chaines
            .filter { it.id !in memorisees && it.id !in affichage }
            .map { chaine ->
                val pays = pays(chaine.nom)
                // A name with no known prefix counts as francophone: "Planete+ HD" gives null and
                // is francophone, while "UK: BBC" gives "UK" and is not.
                val francophone = pays == null || pays in FRANCOPHONES
                val raison = when {
                    // The disappeared-name check runs on the normalized name and wins over any
                    // cause supplied by the rattacheur.
                    EpgXmlParser.normalizeKey(chaine.nom).let(NomsChaines.INSTANCE::disparue) ->
                        Raison.DISPARUE
                    else -> when (correctionsMachine[chaine.id]) {
                        // A channel absent from correctionsMachine falls back to SANS_EQUIVALENT.
                        null -> Raison.SANS_EQUIVALENT
                        RattacheurGuide.RaisonAbsence.PAYS_DIFFERENT -> Raison.PAYS_DIFFERENT
                        RattacheurGuide.RaisonAbsence.PLUSIEURS_CANDIDATS -> Raison.PLUSIEURS_CANDIDATS
                    }
                }
                // Only surrounding whitespace is trimmed; the country prefix stays in the
                // displayed name.
                Entree(chaine.nom.trim(), raison, francophone, pays, chaine.id)
            }
        // total is the full input size, not the filtered count.
        return Resume(chaines.size, sans)
    }

    /**
     * Diagnostic prêt à afficher : bilan, puis les chaînes francophones sans guide groupées
     * par cause, puis le décompte par pays des autres chaînes.
     *
     * `limiteParGroupe` borne le nombre de chaînes détaillées, tous groupes confondus.
     * `candidats` ajoute aux lignes les guides candidats de chaque chaîne.
     */
    fun blocs(
        resume: Resume,
        limiteParGroupe: Int = 300,
        candidats: Map<String, DetailSansGuide> = emptyMap(),
    ): List<BlocChaine> {
        val blocs = mutableListOf<BlocChaine>()
        // Only francophone entries are detailed; the others are only counted by country further
        // down.
        val vivants = resume.sans.filter { it.francophone }
        blocs.add(BlocChaine.Texte(buildString {
            append(bilan(resume)).append("\n\n")
            if (vivants.isEmpty()) {
                append(Tr.t("Toutes les chaînes francophones ont un guide.")).append('\n')
            } else {
                append(Tr.t("Chaînes francophones sans guide :")).append('\n')
                // The summary follows the enum's declaration order, which differs from the group
                // order used for the detailed list below.
                for (raison in Raison.values()) {
                    val n = vivants.count { it.raison == raison }
                    if (n > 0) {
                        append(" · ").append(n).append(" : ").append(libelle(raison)).append('\n')
                    }
                }
                append('\n').append(Tr.t("Choisissez une chaîne pour la corriger")).append("\n\n")
            }
        }))
        // Ordre des groupes : autre pays, plusieurs candidats, sans équivalent, puis disparues.
        var restant = limiteParGroupe
        if (vivants.isNotEmpty()) {
            for (raison in listOf(
                Raison.PAYS_DIFFERENT, Raison.PLUSIEURS_CANDIDATS,
                Raison.SANS_EQUIVALENT, Raison.DISPARUE
            )) {
                // Within a group, channels are sorted by lowercased name, so sorting ignores case.
                val groupe = vivants.filter { it.raison == raison }
                    .sortedBy { it.nom.lowercase() }
                // Once the cap is used up, later groups are dropped entirely, header included.
                if (groupe.isEmpty()) continue
                if (restant <= 0) { restant -= groupe.size; continue }
                blocs.add(BlocChaine.Texte("— ${libelle(raison)} (${groupe.size}) —\n"))
                // restant goes down by the whole group size, not by the rows shown. With limit 300
                // and groups of 250 and 80: all 250 rows are shown and restant becomes 50. The
                // second header still reads (80), 50 rows are shown, and restant ends at -30.
                for (e in groupe.take(restant)) {
                    val detail = candidats[e.id]
                    // Lignes des guides candidats ; vides sans détail.
                    val lignes = detail?.let { d ->
                        ChainesSansGuideExport.INSTANCE.lignesCandidats(d)
                    }.orEmpty()
                    blocs.add(BlocChaine.Chaine(e.id, e.nom, lignes))
                }
                restant -= groupe.size
            }
            // A negative restant holds the rows left out, so the example above adds "… et 30
            // autres."
            if (restant < 0) addTexte(blocs, Tr.f("… et %1\$d autres.", -restant) + "\n")
        }
        // Hors francophonie : seulement un décompte par pays.
        val horsFrance = resume.sans.filterNot { it.francophone }
        if (horsFrance.isNotEmpty()) {
            blocs.add(BlocChaine.Texte(buildString {
                append('\n').append(Tr.f("Autres pays : %1\$d chaînes (guides personnels).", horsFrance.size)).append('\n')
                // Countries are sorted by descending count and only the 12 largest are listed.
                for ((pays, n) in horsFrance.groupingBy { it.pays ?: "?" }.eachCount()
                    .entries.sortedByDescending { it.value }.take(12)) {
                    append(" · ").append(pays).append(" : ").append(n).append('\n')
                }
            }))
        }
        return blocs
    }

    /** Diagnostic en texte brut (l'écran utilise [blocs]). */
    fun texte(
        resume: Resume,
        limiteParGroupe: Int = 300,
        candidats: Map<String, DetailSansGuide> = emptyMap(),
    ): String = BlocChaine.texte(blocs(resume, limiteParGroupe, candidats))

    /**
     * An empty string adds no block.
     */
    private fun addTexte(blocs: MutableList<BlocChaine>, texte: String) {
        if (texte.isNotEmpty()) blocs.add(BlocChaine.Texte(texte))
    }

    /**
     * Every label passes through Tr.t, so the same label text serves both the summary lines and
     * the group headers.
     */
    private fun libelle(raison: Raison): String = when (raison) {
        Raison.DISPARUE -> Tr.t("chaîne disparue")
        Raison.SANS_EQUIVALENT -> Tr.t("aucun guide public (streaming, événement)")
        Raison.PAYS_DIFFERENT -> Tr.t("pays différent : un guide a ce nom, mais pour un autre pays")
        Raison.PLUSIEURS_CANDIDATS -> Tr.t("plusieurs chaînes de guide ressemblent à ce nom")
    }

    /** Première ligne du diagnostic : chaînes sans guide, total et nombre de francophones. */
    fun bilan(resume: Resume): String = Tr.f(
        "%1\$d chaînes sans guide sur %2\$d (%3\$d francophones).",
        resume.sans.size, resume.total, resume.sans.count { it.francophone }
    )

    /**
     * Pays du préfixe du nom, s'il est connu (`FR: - TNT` → "FR" ; `Planete+ HD` → null).
     */
    fun pays(nom: String): String? {
        // The regex takes two or three letters followed by a bracket, colon or dash, then
        // uppercases them: "[be] x" gives "BE".
        val code = PREFIXE.find(nom)?.groupValues?.get(1)?.uppercase() ?: return null
        // A captured word that is not in PAYS_CONNUS, such as "TNT - x", yields null, so that
        // channel counts as francophone.
        return code.takeIf { it in PAYS_CONNUS }
    }
}
