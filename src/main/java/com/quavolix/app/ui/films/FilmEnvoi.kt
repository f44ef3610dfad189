/*
 * Links the film page to a cast-sending button. envoiFilm builds a DemandesVod.Film only while a
 * film is shown. It passes callbacks that close an open VOD player and that call ouvrirLecture on
 * the modern play button, unless the page is released or the button is null. poserEnvoiFiche adds
 * the button only when CastEnvoi.de returns a sender, and majEnvoiFiche refreshes whether sending
 * is allowed and why.
 */
package com.quavolix.app.ui.films

import android.widget.LinearLayout

import com.quavolix.app.cast.BoutonCast
import com.quavolix.app.cast.CastEnvoi
import com.quavolix.app.cast.DemandesVod
import com.quavolix.app.fiche.EnvoiFiche
import com.quavolix.app.fiche.LectureFilm

internal fun FilmPage.envoiFilm(): DemandesVod.Film? {
    if (etatFilm() == null) return null
    return EnvoiFiche.film(
        sourceFiche,
        donneesFiche,
        { if (vodPlayer.isOpen) vodPlayer.close() },
        { film: LectureFilm ->
            if (!released) {
                modernPlayButton?.let { ouvrirLecture(film, it) }
            }
        }
    )
}

internal fun FilmPage.majEnvoiFiche() {
    // Before poserEnvoiFiche has run, or when no sender exists, this does nothing.
    val bouton = boutonEnvoiFiche ?: return
    val film = envoiFilm()
    // With no film shown, film is null and both properties are still computed from null.
    bouton.envoyable = EnvoiFiche.filmEnvoyable(activity, film)
    bouton.raison = EnvoiFiche.raisonFilm(activity, film)
}

internal fun FilmPage.poserEnvoiFiche(box: LinearLayout) {
    if (CastEnvoi.de(activity) == null) return
    val bouton = BoutonCast(activity, 56) {
        envoiFilm()?.let { film ->
            EnvoiFiche.demandeFilm(
                activity,
                film,
                donneesFiche
            )
        }
    }
    boutonEnvoiFiche = bouton
    // One side value is used for width and height, so the button is square.
    val cote = ui.touch(ui.vh(0.058f))
    box.addView(
        bouton,
        LinearLayout.LayoutParams(cote, cote).apply { marginStart = ui.vw(0.01f) }
    )
    majEnvoiFiche()
}
