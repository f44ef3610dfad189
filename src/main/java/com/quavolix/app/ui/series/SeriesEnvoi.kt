/*
 * Connects the series page to a Cast send button. poserEnvoiFiche adds the button only when
 * CastEnvoi.de finds a sender, stores it on the page and refreshes it once. majEnvoiFiche can be
 * called again later to update it. Both the click and the refresh go through envoiSerie, which
 * stays null until the page has a series state.
 */
package com.quavolix.app.ui.series

import android.widget.LinearLayout
import com.quavolix.app.cast.BoutonCast
import com.quavolix.app.cast.CastEnvoi
import com.quavolix.app.cast.DemandesVod
import com.quavolix.app.fiche.EnvoiFiche
import com.quavolix.app.fiche.LectureEpisode

/** La fiche de la série vers le Cast. */

/** La série à envoyer, ou null tant que la fiche n'a pas d'état. Le premier rappel
 *  ferme le lecteur VOD s'il est ouvert, le second ouvre l'épisode demandé. */
internal fun envoiSerie(page: SeriesPage): DemandesVod.Serie? {
    page.etatSerie() ?: return null
    return EnvoiFiche.serie(page.sourceSerie, page.donneesSerie,
        { if (page.vodPlayer.isOpen) page.vodPlayer.close() },
        { episode: LectureEpisode -> if (!page.released) page.ouvrirEpisode(episode) })
}

/** Rafraîchit l'état du bouton d'envoi : envoyable ou non, et pourquoi. */
internal fun majEnvoiFiche(page: SeriesPage) {
    // Does nothing when no button was ever placed.
    val bouton = page.boutonEnvoiFiche ?: return
    // Without a series state the target episode is null, and that null decides both whether the
    // button can send and the reason it shows.
    val episode = if (envoiSerie(page) == null) null
                  else page.donneesSerie.episodeCible()
    bouton.envoyable = EnvoiFiche.episodeEnvoyable(page.activity, episode)
    bouton.raison = EnvoiFiche.raisonEpisode(page.activity, episode)
}

/** Ajoute le bouton d'envoi à la rangée, si un envoi Cast est disponible. */
internal fun poserEnvoiFiche(page: SeriesPage, rangee: LinearLayout) {
    if (CastEnvoi.de(page.activity) == null) return
    val bouton = BoutonCast(page.activity, 56) {
        // A click does nothing while envoiSerie returns null.
        envoiSerie(page)?.let { EnvoiFiche.demandeEpisode(it, page.donneesSerie, page.sourceSerie) }
    }
    page.boutonEnvoiFiche = bouton
    // The side is 5.8% of the viewport height, passed through ui.touch, and the button is square.
    val taille = page.ui.touch(page.ui.vh(0.058f))
    rangee.addView(bouton, LinearLayout.LayoutParams(taille, taille).apply {
        marginStart = page.ui.vw(0.010f)
    })
    majEnvoiFiche(page)
}
