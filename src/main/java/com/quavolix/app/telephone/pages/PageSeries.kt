/*
 * Supplies the phone catalogue page with series categories, shortcut entries, counts and paged
 * rows, and opens a series sheet when a row is chosen. Beside the provider's categories it offers
 * three pseudo-categories: in-progress series from the watch history, new arrivals and local
 * favourites. When cadre.donnees is null, every query returns no categories, zero counts or an
 * empty page.
 */
package com.quavolix.app.telephone.pages

import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.RecentAdditions
import com.quavolix.app.i18n.Tr
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.RegleChoix
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.fiches.PageFicheSerie
import com.quavolix.app.titres.TitreAffiche
import com.quavolix.app.ui.marvin.series.SuiviSeries

class PageSeries(cadre: CadreTelephone) : PageCatalogue(cadre) {
    override fun getRubrique() = RegleNavigation.Rubrique.SERIES
    override val couleur = RegleTheme.Rubrique.SERIES
    override val forme = Icone.Forme.SERIES

    private val donnees = cadre.donnees
    /**
     * Built only when data exists; without it, rows carry no progress.
     */
    private val suivi = donnees?.let { SuiviSeries(cadre.activity, it.fournisseur) }

    /**
     * Starts on in-progress when the history holds at least one series for this provider;
     * otherwise null, the id of the all-series entry.
     */
    override fun categorieDeDepart(): String? {
        val public = donnees ?: return null
        return EN_COURS.takeIf { public.historique.series(public.fournisseur).isNotEmpty() }
    }

    override fun categories(): List<RegleChoix.Element> {
        val public = donnees ?: return emptyList()
        // Only the all-series entry gets a count. The provider's own __new__ category is dropped
        // because raccourcis already offers it.
        return listOf(RegleChoix.Element(null, Tr.t("Toutes"), public.series.seriesCount(public.profile, null, null, langue))) +
            public.series.categories(public.profile)
                .filterNot { it.externalId == "__new__" }
                .map { RegleChoix.Element(it.externalId, it.name, null) }
    }

    /**
     * Null counts as a category here, so the all-series list is filtered by language; in-progress
     * and favourites are not.
     */
    override fun parLangue(categorie: String?): Boolean =
        categorie != EN_COURS && categorie != "__quavolix_local_favorites__"

    override fun raccourcis(): List<RegleChoix.Element> = listOf(
        RegleChoix.Element(EN_COURS, Tr.t("En cours"), null),
        RegleChoix.Element("__new__", Tr.t("Nouveautés"), null),
        RegleChoix.Element("__quavolix_local_favorites__", Tr.t("Favoris"), null),
    )

    override fun nomCategorie(categorie: String?): String {
        if (categorie == null) return Tr.t("Toutes")
        // An id missing from the provider's categories yields null and falls through to the
        // generic title.
        return when (categorie) {
            EN_COURS -> Tr.t("En cours")
            "__new__" -> Tr.t("Nouveautés")
            "__quavolix_local_favorites__" -> Tr.t("Favoris")
            else -> donnees?.series?.categories(donnees.profile)?.firstOrNull { it.externalId == categorie }?.name
        } ?: Tr.t("Séries")
    }

    override fun compter(categorie: String?): Int {
        val public = donnees ?: return 0
        // __new__ and provider ids both reach seriesCount with the current language.
        return when (categorie) {
            EN_COURS -> public.historique.series(public.fournisseur).size
            "__quavolix_local_favorites__" -> public.favoris.ids(CatalogKind.SERIES).size
            else -> public.series.seriesCount(public.profile, categorie, null, langue)
        }
    }

    override val titrePage: String
        get() = Tr.t("Séries")

    override val unite: String
        get() = Tr.t("%1\$d séries")

    override fun lireLangues(): List<String> =
        donnees?.series?.languages(donnees.profile).orEmpty().map { it.code }

    override fun lirePage(categorie: String?, offset: Int, taille: Int): Lot {
        val public = donnees ?: return Lot(emptyList(), 0)
        val lignes = when (categorie) {
            // History is sliced before lookup, so a series the catalogue no longer finds shortens
            // the page instead of pulling in the next one. Favourites are resolved first and then
            // sliced.
            EN_COURS -> public.historique.series(public.fournisseur)
                .drop(offset)
                .take(taille)
                .mapNotNull { public.series.findByExternalId(public.profile, it.id) }
            "__quavolix_local_favorites__" -> public.favoris.items(CatalogKind.SERIES) { id: String ->
                public.series.findByExternalId(public.profile, id)
            }.drop(offset).take(taille)
            else -> public.series.seriesBatchLatest(public.profile, categorie, null, taille, offset, langue = langue)
        }
        // The count is the number of rows in this page, not the category total.
        return Lot(
            lignes.map { serie ->
                val progression = suivi?.point(listOf(serie.externalId))
                // The date shown is the later of the modification and addition times, and it is
                // omitted when both are 0 or less. Season 2, episode 5 reads "S2 · É5".
                Case(
                    id = serie.externalId,
                    titre = TitreAffiche.serie(serie.externalId, public.series.displayTitle(serie)),
                    image = serie.imageUrl,
                    dessous = maxOf(RecentAdditions.providerMs(serie.lastModified), RecentAdditions.providerMs(serie.added))
                        .takeIf { it > 0L }
                        ?.let { Tr.f("Modifié le %1\$s", Commun.date(it)) },
                    progression = progression?.progression,
                    haut = progression?.let { Tr.f("S%1\$d · É%2\$d", it.saison, it.episode) },
                )
            },
            lignes.size,
        )
    }

    override fun ouvrir(lecture: Case) {
        cadre.ouvrir(PageFicheSerie(cadre, lecture.id))
    }

    companion object {
        /**
         * Pseudo-category id that every method checks before consulting provider categories.
         */
        const val EN_COURS = "__telephone_en_cours__"
    }
}
