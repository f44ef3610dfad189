/*
 * Turns the recording progress of films and series into translated texts for the UI: a line for
 * each page, an opening message, a status bar text and a final summary. Etat holds one optional
 * Avancement per section, and a null section means there is nothing to show for it. Every text
 * goes through Tr and every number through RegleAttente.nombre, so wording and number format stay
 * the same everywhere. The functions read only their arguments, so they can be called in any
 * order.
 */
package com.quavolix.app.chargement

import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.attente.RegleAttente

/**
 * Humanise l'avancement technique pour l'UI (titres lisibles, états Films/Séries).
 */
object AffichageEnregistrement {

    /** Avancement d'un enregistrement : éléments faits, total attendu, en cours ou non. */
    data class Avancement(
        val fait: Int,
        val total: Int,
        val enCours: Boolean,
    )

    /** États par volet (films, séries) et message de fin. */
    data class Etat(
        val films: Avancement? = null,
        val series: Avancement? = null,
        val fin: String? = null,
    ) {
        /**
         * True as soon as either section is present, even if neither is in progress.
         */
        val actif: Boolean get() = films != null || series != null
    }

    /** Ligne d'avancement affichée sur la page Films ou Séries ; null s'il n'y a rien à afficher. */
    fun lignePage(liste: RegleChargement.Liste, etat: Etat?): String? {
        // TV never gets a line; a null state or an absent section also gives null.
        val cible = when (liste) {
            RegleChargement.Liste.FILMS -> etat?.films
            RegleChargement.Liste.SERIES -> etat?.series
            RegleChargement.Liste.TV -> return null
        } ?: return null
        // A section that is present but not running still gets a message: series wait for the
        // films, and films are waiting their turn.
        if (!cible.enCours) {
            return if (liste == RegleChargement.Liste.SERIES) {
                Tr.t("Catalogue des séries : enregistrement après les films — les nouveautés sont déjà là")
            } else {
                Tr.t("Catalogue des films : enregistrement en attente — les nouveautés sont déjà là")
            }
        }
        // The upper bound is max(total, fait), so fait is shown as is; with fait 120 and total 100
        // the line reads 120 out of 100.
        val affiches = cible.fait.coerceAtMost(cible.total.coerceAtLeast(cible.fait))
        val total = RegleAttente.nombre(cible.total)
        return if (liste == RegleChargement.Liste.FILMS) {
            Tr.f("Catalogue en cours d'enregistrement : %1\$s films sur %2\$s — les nouveautés sont déjà là", RegleAttente.nombre(affiches), total)
        } else {
            Tr.f("Catalogue en cours d'enregistrement : %1\$s séries sur %2\$s — les nouveautés sont déjà là", RegleAttente.nombre(affiches), total)
        }
    }

    /** Message d'ouverture quand les films ou les séries font partie des listes données (null sinon). */
    fun messageOuverture(termine: Collection<RegleChargement.Liste>): String? =
        if (termine.any { it == RegleChargement.Liste.FILMS || it == RegleChargement.Liste.SERIES }) {
            Tr.t("Les nouveautés films et séries sont là. Le catalogue complet se termine en arrière-plan (quelques minutes).")
        } else {
            null
        }

    /** Texte de la barre de statut pendant l'enregistrement (null -> rien à dire). */
    fun texteBarre(etat: Etat?): String? {
        // Films are checked before series, so when both are in progress only films are reported.
        val encours = listOfNotNull(
            etat?.films?.let { RegleChargement.Liste.FILMS to it },
            etat?.series?.let { RegleChargement.Liste.SERIES to it },
        ).firstOrNull { it.second.enCours } ?: return null
        val (liste, cible) = encours
        val nom = Tr.t(if (liste == RegleChargement.Liste.FILMS) "Films" else "Séries")
        return if (cible.total > 0) {
            // Multiplying as Long keeps large counts from overflowing Int, and the cap at 99 keeps
            // the bar from showing 100 while the work is still running: 450 of 500 gives 90 and
            // 500 of 500 gives 99.
            val pourcentage = ((cible.fait * 100L) / cible.total).coerceIn(0, 99)
            Tr.f("%1\$s : enregistrement %2\$s", nom, "$pourcentage %")
        } else {
            // With no known total, the raw count of finished items is shown instead of a
            // percentage.
            Tr.f("%1\$s : enregistrement %2\$s", nom, RegleAttente.nombre(cible.fait))
        }
    }

    /**
     * Summary shown at the end, with both counts formatted like the other figures.
     */
    fun texteFin(films: Int, series: Int): String =
        Tr.f("Catalogue complet : %1\$s films, %2\$s séries", RegleAttente.nombre(films), RegleAttente.nombre(series))
}
