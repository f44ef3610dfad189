/*
 * Builds the favourites screen. remplir hands the loading to a background task, and charger reads
 * the favourite channels, films and series. Each read is wrapped in its own runCatching, so a
 * failure is logged and only that section falls back to an empty list. Films are grouped before
 * display. The rendering is then posted to the screen thread, which shows either an empty-state
 * message or three sections whose rows play a channel or open a detail page.
 */
package com.quavolix.app.telephone.pages.plus

import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.telephone.Donnees
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.Commun
import com.quavolix.app.telephone.pages.fiches.PageFicheFilm
import com.quavolix.app.telephone.pages.fiches.PageFicheSerie
import com.quavolix.app.titres.TitreAffiche
import com.quavolix.app.tv.NomChaine

/**
 * Favoris : chaînes, films et séries, lus en fond puis affichés par section.
 *  - Chaînes : lecture en direct.
 *  - Films et séries : ouverture de la fiche.
 */
class PageFavoris(cadre: CadreTelephone) : PageListe(cadre) {

    override val titre get() = Tr.t("Favoris")
    override val couleur: Int? = RegleTheme.Rubrique.FAVORIS
    override val forme = Icone.Forme.FAVORIS

    override fun remplir() {
        // When no data is available, nothing is loaded and the current content is left untouched.
        val donnees = cadre.donnees ?: return
        cadre.enFond { charger(donnees) }
    }

    private fun charger(donnees: Donnees) {
        val chaines = runCatching {
            // Each favourite id of this kind goes to the lookup lambda, which resolves it in the
            // TV catalogue for the current profile.
            donnees.favoris.items(CatalogKind.LIVE) { id: String -> donnees.tv.findByExternalId(donnees.profile, id) }
        }
            .onFailure { Erreurs.noter("telephone", "lire les chaînes favorites", it) }
            .getOrDefault(emptyList())

        val films = runCatching {
            // The resolved favourite films are grouped for the profile. Each group becomes one
            // row, titled from all of its versions, and opens the representative's page.
            donnees.films.groupFilms(
                donnees.favoris.items(CatalogKind.MOVIE) { id: String -> donnees.films.findByExternalId(donnees.profile, id) },
                donnees.profile,
            )
        }
            .onFailure { Erreurs.noter("telephone", "lire les films favoris", it) }
            .getOrDefault(emptyList())

        val series = runCatching {
            donnees.favoris.items(CatalogKind.SERIES) { id: String -> donnees.series.findByExternalId(donnees.profile, id) }
        }
            .onFailure { Erreurs.noter("telephone", "lire les séries favorites", it) }
            .getOrDefault(emptyList())

        cadre.surEcran {
            // The page may have been released while the background read ran, so its views are left
            // alone in that case.
            if (liberee) return@surEcran
            // Clearing first stops a repeated remplir from stacking duplicate sections.
            contenu.removeAllViews()
            // The empty message also appears when all three reads failed, since each failure falls
            // back to an empty list.
            if (chaines.isEmpty() && films.isEmpty() && series.isEmpty()) {
                contenu.addView(
                    Commun.vide(
                        kit,
                        Tr.t("Aucun favori pour l’instant. Touchez le cœur d’une fiche, ou gardez le doigt sur une chaîne."),
                    ),
                )
            } else {
                section(
                    Tr.t("Chaînes"),
                    chaines.map { c ->
                        Commun.ligne(kit, NomChaine.affiche(c), null) {
                            jouerChaine(c.externalId)
                        }
                    },
                )
                section(
                    Tr.t("Films"),
                    films.map { groupe ->
                        Commun.ligne(
                            kit,
                            TitreAffiche.filmDeVersions(groupe.versions.map { it.item.externalId }, groupe.title),
                            groupe.year,
                        ) {
                            cadre.ouvrir(PageFicheFilm(cadre, groupe.representative.externalId))
                        }
                    },
                )
                section(
                    Tr.t("Séries"),
                    series.map { s ->
                        Commun.ligne(
                            kit,
                            TitreAffiche.serie(s.externalId, donnees.series.displayTitle(s)),
                            s.year,
                        ) {
                            cadre.ouvrir(PageFicheSerie(cadre, s.externalId))
                        }
                    },
                )
            }
        }
    }
}
