/*
 * Kotlin entry points to BrancherFicheCalyneKt: the Calyne look of the film and series detail
 * pages and their info pills, called on the page.
 */
@file:JvmName("BrancherFicheCalyne")

package com.quavolix.app.ui.calyne.fiche

import com.quavolix.app.fiche.EtatFicheFilm
import com.quavolix.app.fiche.EtatFicheSerie
import com.quavolix.app.ui.films.FilmPage
import com.quavolix.app.ui.series.SeriesPage

internal fun FilmPage.habillerFicheCalyne() = BrancherFicheCalyneKt.habillerFicheCalyne(this)

internal fun SeriesPage.habillerFicheCalyne() = BrancherFicheCalyneKt.habillerFicheCalyne(this)

internal fun FilmPage.pastillesFicheCalyne(fiche: EtatFicheFilm) = BrancherFicheCalyneKt.pastillesFicheCalyne(this, fiche)

internal fun SeriesPage.pastillesFicheCalyne(fiche: EtatFicheSerie) = BrancherFicheCalyneKt.pastillesFicheCalyne(this, fiche)
