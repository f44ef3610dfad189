/*
 * Holds the fixed category lists for each catalog kind (live TV, movies and series) and turns
 * category codes into internal identifiers and back. idDe builds "__easy_org_<letter>_<code>__",
 * and codeDe strips that same prefix and suffix, so both rely on the same lettre mapping. Labels
 * are lambdas that call Tr.t, so text is translated each time it is read, not when the lists are
 * built.
 */
package com.quavolix.app.organisation

import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.i18n.Tr

/**
 * Les catégories communes où l'on range une chaîne, un film ou une série.
 * Chaque catégorie a un code stable et un libellé traduit à la demande.
 */
object Taxonomie {

    /**
     * code is the stable key that goes into identifiers; libelle is a function, so after a
     * language change the next call returns the new text.
     */
    data class Cat(val code: String, val libelle: () -> String)

    /** Extrait le code d'un identifiant interne préfixé, ou null si ce n'en est pas un. */
    fun codeDe(kind: CatalogKind, interne: String?): String? {
        /**
         * A null identifier gives null instead of throwing.
         */
        if (interne == null) return null
        /**
         * The prefix includes the kind's letter, so an identifier built for MOVIE is not
         * recognised when it is parsed as SERIES.
         */
        val pre = "__easy_org_${lettre(kind)}_"
        return if (interne.startsWith(pre) && interne.endsWith("__"))
            /**
             * Example: for MOVIE, "__easy_org_film_drame__" has a 16-character prefix, and cutting
             * from 16 to length minus 2 leaves "drame". An empty middle gives null.
             */
            interne.substring(pre.length, interne.length - 2).takeIf { it.isNotEmpty() }
        else null
    }

    /** Construit l'identifiant interne d'une catégorie à partir de son code. */
    fun idDe(kind: CatalogKind, code: String): String = "__easy_org_${lettre(kind)}_${code}__"

    /** Codes de catégories particulières. */
    const val ADULTES = "adultes"
    /**
     * AUTRES is the last entry in every list. ADULTES is in none of them; its label comes from
     * libelleAdultes.
     */
    const val AUTRES = "autres"

    /**
     * The when covers every kind with no else branch, so adding a CatalogKind means adding a
     * branch here and in categories.
     */
    private fun lettre(kind: CatalogKind) = when (kind) {
        CatalogKind.LIVE -> "tv"; CatalogKind.MOVIE -> "film"; CatalogKind.SERIES -> "serie"
    }

    fun categories(kind: CatalogKind): List<Cat> = when (kind) {
        // Each call returns the same shared list instance for that kind.
        CatalogKind.LIVE -> TV; CatalogKind.MOVIE -> FILMS; CatalogKind.SERIES -> SERIES
    }

    /**
     * Gives the label for the ADULTES code, which has no Cat entry in any list.
     */
    fun libelleAdultes() = Tr.t("Adultes")

    // Libellés des catégories, appelés aussi par le répartiteur partagé.
    @JvmStatic
    fun tvGeneralistes() = Tr.t("Généralistes")

    @JvmStatic
    fun tvInformations() = Tr.t("Informations")

    @JvmStatic
    fun tvRegionalesLocales() = Tr.t("Régionales et locales")

    @JvmStatic
    fun filmsPolicier() = Tr.t("Policier")

    @JvmStatic
    fun filmsScienceFiction() = Tr.t("Science-fiction")

    @JvmStatic
    fun filmsFantastique() = Tr.t("Fantastique")

    @JvmStatic
    fun filmsHorreur() = Tr.t("Horreur")

    @JvmStatic
    fun filmsRomance() = Tr.t("Romance")

    @JvmStatic
    fun filmsGuerre() = Tr.t("Guerre")

    @JvmStatic
    fun filmsHistorique() = Tr.t("Historique")

    @JvmStatic
    fun filmsWestern() = Tr.t("Western")

    @JvmStatic
    fun filmsAnimation() = Tr.t("Animation")

    @JvmStatic
    fun filmsDocumentaire() = Tr.t("Documentaire")

    // ── TV ──────────────────────────────────────────────────────────────────
    val TV = listOf(
        Cat("generalistes", ::tvGeneralistes),
        Cat("infos", ::tvInformations),
        Cat("cinema", { Tr.t("Cinéma") }),
        Cat("series", { Tr.t("Séries") }),
        Cat("documentaires", { Tr.t("Documentaires") }),
        Cat("sport", { Tr.t("Sport") }),
        Cat("jeunesse", { Tr.t("Jeunesse") }),
        Cat("musique", { Tr.t("Musique") }),
        Cat("divertissement", { Tr.t("Divertissement") }),
        Cat("culture", { Tr.t("Culture") }),
        Cat("regionales", ::tvRegionalesLocales),
        Cat("internationales", { Tr.t("Internationales") }),
        Cat("radio", { Tr.t("Radio") }),
        Cat(AUTRES, { Tr.t("Autres chaînes") }),
    )

    // ── Films ───────────────────────────────────────────────────────────────
    val FILMS = listOf(
        Cat("action", { Tr.t("Action") }),
        Cat("aventure", { Tr.t("Aventure") }),
        Cat("comedie", { Tr.t("Comédie") }),
        Cat("drame", { Tr.t("Drame") }),
        Cat("thriller", { Tr.t("Thriller") }),
        Cat("policier", ::filmsPolicier),
        Cat("scifi", ::filmsScienceFiction),
        Cat("fantastique", ::filmsFantastique),
        Cat("horreur", ::filmsHorreur),
        Cat("romance", ::filmsRomance),
        Cat("guerre", ::filmsGuerre),
        Cat("historique", ::filmsHistorique),
        Cat("western", ::filmsWestern),
        Cat("animation", ::filmsAnimation),
        Cat("documentaire", ::filmsDocumentaire),
        Cat("familial", { Tr.t("Familial") }),
        Cat("musique", { Tr.t("Musique") }),
        Cat(AUTRES, { Tr.t("Autres") }),
    )

    // ── Séries ──────────────────────────────────────────────────────────────
    val SERIES = listOf(
        Cat("action", { Tr.t("Action") }),
        Cat("aventure", { Tr.t("Aventure") }),
        Cat("comedie", { Tr.t("Comédie") }),
        Cat("drame", { Tr.t("Drame") }),
        Cat("policier", { Tr.t("Policier") }),
        Cat("thriller", { Tr.t("Thriller") }),
        Cat("scifi", { Tr.t("Science-fiction") }),
        Cat("fantastique", { Tr.t("Fantastique") }),
        Cat("historique", { Tr.t("Historique") }),
        Cat("documentaire", { Tr.t("Documentaire") }),
        Cat("animation", { Tr.t("Animation") }),
        Cat("jeunesse", { Tr.t("Jeunesse") }),
        Cat("divertissement", { Tr.t("Divertissement") }),
        Cat(AUTRES, { Tr.t("Autres") }),
    )
}
