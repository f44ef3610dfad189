/*
 * Lets a list banner open the page's chooser: OK on the banner opens the list of its lists on the
 * current one, a choice moves the banner there, and closing hands the focus back through
 * apresFermeture.
 */
package com.quavolix.app.ui.marvin

import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.marvin.fiche.ChoixMarvin

/**
 * Liste déroulante des listes d'un bandeau, montrée sur le gabarit de la page.
 */
class ListeDeroulantePage(
    private val bandeau: BandeauListe,
    gabarit: MarvinGabarit,
    private val apresFermeture: () -> Unit,
) {
    private val choix = ChoixMarvin(gabarit.v, gabarit)

    init {
        bandeau.surOuvrir = { ouvrir() }
    }

    private fun ouvrir() {
        if (bandeau.listes.isEmpty()) return
        choix.ouvrir(
            Tr.t("Choisir une liste"),
            bandeau.listes.map { ChoixMarvin.Option(it.nom, it.nombre?.toString()) },
            bandeau.index,
            bandeau.view,
            apresFermeture,
        ) { i -> bandeau.choisirDepuisListe(i) }
    }

    /** Ferme la liste si elle est ouverte ; rend vrai dans ce cas. */
    fun fermer(): Boolean = choix.fermer()
}
