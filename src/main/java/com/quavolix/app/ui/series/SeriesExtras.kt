/*
 * Draws the trailer band and the related-titles row of a series page from an EtatFicheSerie. It
 * memoizes the row on the page and opens the chosen title's own series page through the host
 * activity.
 */
package com.quavolix.app.ui.series

import com.quavolix.app.MainActivity
import com.quavolix.app.fiche.EtatFicheSerie
import com.quavolix.app.hote.rememberOrigin
import com.quavolix.app.hote.showSeriesPage

/** Bande-annonce et rangée de titres liés dans la fiche. */

/** Montre la bande-annonce et la rangée de titres ; un clic sur un titre ouvre sa fiche. */
internal fun dessinerExtras(page: SeriesPage, serie: EtatFicheSerie) {
    // Unlike the row, the trailer is shown again on every call that has videos.
    if (serie.videos.isNotEmpty()) page.extras.montrerBande(serie.videos, page.posterFiche)

    // La rangée n'est redessinée que si sa fiche, son titre ou ses titres changent.
    val cle = listOf(serie.id.toString(), serie.rangeeTitre) + serie.rangee.map { it.id }
    if (cle == page.rangeeDessinee) return
    page.rangeeDessinee = cle

    // Le clic n'agit que si la fiche voulue est toujours celle de cette rangée.
    val rowSourceKey = serie.id
    page.extras.montrerRangee(
        serie.rangeeTitre,
        serie.rangee.map { Pair(it.titre, it.image) },
    ) { index: Int ->
        if (rowSourceKey == page.ficheVoulue) {
            // A null title for that index makes the click do nothing.
            page.donneesSerie.titreDeLaRangee(index)?.let { ouvrirFicheSerie(page, it) }
        }
    }
}

private fun ouvrirFicheSerie(page: SeriesPage, title: String) {
    // Non-MainActivity hosts do nothing, and the origin is remembered before the new page is
    // shown.
    val activity = page.activity as? MainActivity ?: return
    activity.rememberOrigin()
    activity.showSeriesPage(true, title, true)
}
