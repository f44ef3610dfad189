/*
 * Shows the viewing history as up to three carded sections (live TV channels, films and series),
 * all read for the current fournisseur. remplir does the reads inside cadre.enFond. It then
 * rebuilds the contenu column inside cadre.surEcran, clearing it first so each refresh replaces
 * the earlier rows. Tapping a channel row passes its id to jouerChaine from PageListe, and film
 * and series rows open their fiche page.
 */
package com.quavolix.app.telephone.pages.plus

import com.quavolix.app.i18n.Tr
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.Commun
import com.quavolix.app.telephone.pages.fiches.PageFicheFilm
import com.quavolix.app.telephone.pages.fiches.PageFicheSerie
import com.quavolix.app.titres.TitreAffiche
import com.quavolix.app.ui.marvin.catalogue.RegleEpisodes

/**
 * Historique : ce qui a été regardé, par section TV / films / séries.
 * Tapoter une ligne joue la chaîne ou ouvre la fiche.
 */
class PageHistorique(cadre: CadreTelephone) : PageListe(cadre) {

    override val titre get() = Tr.t("Historique")
    override val couleur = RegleTheme.Rubrique.HISTORIQUE
    override val forme = Icone.Forme.HISTORIQUE

    override fun remplir() {
        // Without loaded data nothing is drawn, and the indicator placed by creerVue stays.
        val d = cadre.donnees ?: return
        cadre.enFond {
            val tv = d.historique.tvHistory(d.fournisseur)
            val films = d.historique.films(d.fournisseur)
            val series = d.historique.series(d.fournisseur)
            cadre.surEcran {
                // The page may have been released while the reads ran, and its views are then left
                // untouched.
                if (liberee) return@surEcran
                contenu.removeAllViews()
                // The placeholder appears only when all three lists are empty; otherwise section
                // skips each empty list on its own.
                if (tv.isEmpty() && films.isEmpty() && series.isEmpty()) {
                    contenu.addView(Commun.vide(kit, Tr.t("Rien regardé pour l’instant.")))
                    return@surEcran
                }
                section(Tr.t("Chaînes"), tv.map { e ->
                    Commun.ligne(kit, e.title, "${Commun.date(e.watchedAt)} ${Commun.heure(e.watchedAt)}") {
                        jouerChaine(e.id)
                    }
                })
                section(Tr.t("Films"), films.map { e ->
                    // Sous-titre : « Vu » si terminé, sinon le reste à voir s'il est connu.
                    val statut = RegleEpisodes.minutesRestantes(
                        d.reprises.position("MOVIE", e.id),
                        d.reprises.duration("MOVIE", e.id),
                    )
                    // A watched film shows Vu even if a remaining time is known, and with neither
                    // the row has no subtitle; toInt feeds the %1$d integer placeholder.
                    val info = when {
                        d.reprises.isWatched("MOVIE", e.id) -> Tr.t("Vu")
                        statut != null -> Tr.f("Il reste %1\$d min", statut.toInt())
                        else -> null
                    }
                    Commun.ligne(kit, TitreAffiche.film(e.id, e.title), info) {
                        cadre.ouvrir(PageFicheFilm(cadre, e.id))
                    }
                })
                section(Tr.t("Séries"), series.map { e ->
                    Commun.ligne(kit, TitreAffiche.serie(e.id, e.title), e.episodeLabel) {
                        cadre.ouvrir(PageFicheSerie(cadre, e.id))
                    }
                })
            }
        }
    }
}
