/*
 * Drives the film detail sheet beside the poster grid. renderSelectedFilm records the target id in
 * ficheVoulue and starts loading through donneesFiche, and dessinerFiche later paints the views
 * only if the state it receives still matches that id. clearDetails resets the same shared fields
 * (ficheVoulue, renderedGroupKey, sondeLanceePour, resumeAttenteMontree) so that late results are
 * ignored. Corrections made with the pencil reload the sheet and reread the corrected grid
 * posters. Focus moves between the grid and the first play button, and each move is repeated
 * through post so that it applies after layout.
 */
package com.quavolix.app.ui.films

import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.quavolix.app.MainActivity
import com.quavolix.app.confort.ModeVoix
import com.quavolix.app.confort.PhraseVocale
import com.quavolix.app.fiche.CrayonFiche
import com.quavolix.app.fiche.EtatFicheFilm
import com.quavolix.app.fiche.ListesApresCorrection
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.ImageSet
import com.quavolix.app.ui.calyne.fiche.habillerFicheCalyne
import com.quavolix.app.ui.calyne.fiche.pastillesFicheCalyne
import com.quavolix.app.ui.common.CrayonTitre
import com.quavolix.app.ui.resumeEnAttente

private fun FilmPage.selectFilmAndFocus(index: Int) {
    // The empty check must come first, because coerceIn(0, -1) throws on an empty list; for
    // example, index 7 with 5 films becomes 4.
    if (released || films.isEmpty()) return
    selectedIndex = index.coerceIn(0, films.lastIndex)
    grid.setSelection(selectedIndex)
    grid.requestFocus()
    adapter?.notifyDataSetChanged()
}

/** En mode Calyne, alterne la colonne gauche et le panneau de fiche. */
internal fun FilmPage.afficherFiche(voir: Boolean) {
    // Returns when the requested state is already shown, so habillerFicheCalyne runs only when the
    // sheet goes from closed to open.
    if (!calyne || ficheOuverte == voir) return
    ficheOuverte = voir
    colonneGauche.visibility = if (voir) View.GONE else View.VISIBLE
    panneauFiche.visibility = if (voir) View.VISIBLE else View.GONE
    if (voir) habillerFicheCalyne()
}

internal fun FilmPage.affichesApresCorrection() {
    if (!repereCorrections.aVoir()) return
    // Builds one key for each version of every film, so a single reread covers all posters in the
    // grid.
    val cles = films.flatMap { film ->
        film.versions.map { ListesApresCorrection.cle("MOVIE", it.item.externalId) }
    }
    ListesApresCorrection.relire(activity, worker, repereCorrections, stateProviderKey, cles) { relues ->
        applyCorrectionsToFilms(relues)
    }
}

private fun FilmPage.applyCorrectionsToFilms(relues: Map<String, String?>) {
    if (released) return
    for (index in films.indices) {
        val groupe = films[index]
        val ids = groupe.versions.map { it.item.externalId }
        // Groups with no reread entry keep their current poster; the others are copied with the
        // corrected imageUrl, passing the old one to ListesApresCorrection.affiche.
        if (!ListesApresCorrection.relue(relues, "MOVIE", ids)) continue
        films[index] = groupe.copy(
            imageUrl = ListesApresCorrection.affiche(relues, "MOVIE", ids, groupe.imageUrl)
        )
    }
    adapter?.notifyDataSetChanged()
}

private fun FilmPage.focusPlayButtonIfAttached(button: Button) {
    // The identity check against firstPlayButton drops a posted focus request once the buttons
    // have been rebuilt or cleared since the post.
    if (released || !button.isAttachedToWindow || button !== firstPlayButton) return
    button.requestFocus()
}

/** Ouvre le crayon de la fiche ; à sa fermeture, la fiche et les affiches sont relues. */
internal fun FilmPage.ouvrirCrayonFiche() {
    CrayonFiche.film(activity, profile, donneesFiche) { reloadFilmData() }
}

/** Recharge la fiche après correction et relit les affiches corrigées. */
private fun FilmPage.reloadFilmData() {
    if (released) return
    // Removes the trailer view before reloading, so a stale one does not stay over the refreshed
    // sheet.
    if (extras.vueBande != null) extras.retirerBande()
    donneesFiche.recharger()
    adapter?.notifyDataSetChanged()
    affichesApresCorrection()
}

internal fun FilmPage.chargerImage(lien: String?, image: ImageView) {
    // Compares the view's tag with the trimmed link, with null treated through orEmpty, and skips
    // the load when they are equal.
    if (image.tag == lien?.trim().orEmpty()) return
    imageLoader.load(lien, image)
}

internal fun FilmPage.clearDetails(title: String) {
    // Setting ficheVoulue to null makes dessinerFiche drop any state still in flight; clearing
    // renderedGroupKey makes renderSelectedFilmIfNeeded load again.
    ficheVoulue = null
    renderedGroupKey = null
    donneesFiche.enPause()
    sondeQualite.annuler()
    sondeLanceePour = null
    detailLanguage.text = ""
    detailLanguage.visibility = View.GONE
    detailTitle.text = title
    crayonFiche.visibility = View.GONE
    detailMeta.text = ""
    detailAdded.text = ""
    detailRating.text = ""
    detailOverview.text = ""
    resumeAttenteMontree = false
    chargerImage(null, detailImage)
    posterFiche?.let { chargerImage(null, it) }
    versionButtonsRow.removeAllViews()
    firstPlayButton = null
    clearActors()
    modernDirectorValue?.text = "—"
    modernGenreValue?.text = "—"
    modernCountryValue?.text = "—"
    modernReleaseValue?.text = "—"
}

/** Texte lu pour la fiche : l'état affiché, sinon celui reçu. */
private fun FilmPage.ficheSpeechText(film: EtatFicheFilm): String =
    phraseFiche((etatFilm() ?: film))

internal fun FilmPage.dessinerFiche(film: EtatFicheFilm) {
    // Ignores a late state for a film that is no longer targeted, since ficheVoulue is set from
    // the representative externalId at selection.
    if (released || ficheVoulue != film.id) return
    detailTitle.text = film.titre
    detailLanguage.text = film.langueTitre ?: ""
    detailLanguage.visibility = if (film.langueTitre == null) View.GONE else View.VISIBLE
    // Null parts are dropped; for example, year "2010" and duration "1h30" give "2010   |   1h30".
    detailMeta.text = listOfNotNull(film.annee, film.duree).joinToString("   |   ")
    detailAdded.text = film.dates
    detailRating.text = film.note ?: ""
    dessinerResume(film)
    chargerImage(ImageSet.compose(listOf(film.fond, film.affiche)), detailImage)
    posterFiche?.let { chargerImage(film.affiche, it) }
    modernDirectorValue?.text = film.realisateur ?: "—"
    modernGenreValue?.text = film.genre ?: "—"
    modernCountryValue?.text = film.pays ?: "—"
    modernReleaseValue?.text = film.sortie ?: "—"
    updateFavoriteButton()
    updateModernTechChips(this, film)
    rebuildVersionButtons(this, film)
    // The pencil appears only when editing is allowed and the film is loaded and was found; the
    // views passed are the play, favorite and listen buttons plus every version button just
    // rebuilt.
    CrayonTitre.montrer(
        crayonFiche,
        film.crayon && !film.chargement && !film.introuvable,
        listOf(modernPlayButton, favoriteButton, ecouterButton)
            .plus((0 until versionButtonsRow.childCount).map { versionButtonsRow.getChildAt(it) })
    )
    pastillesFicheCalyne(film)
    dessinerActeurs(film)
    dessinerExtras(film)
    voixSurFiche(film)
    synchroniserVignette()
    lancerSondeQualite(film)
}

/**
 * Lance la sonde qualité une seule fois par fiche, quand toutes les versions
 * sont connues ; à son retour, les qualités sont relues.
 */
private fun FilmPage.lancerSondeQualite(film: EtatFicheFilm) {
    // Runs once per film id; renderSelectedFilm and clearDetails reset sondeLanceePour, so
    // selecting the film again probes again.
    if (!film.versionsCompletes || sondeLanceePour == film.id) return
    val groupe = donneesFiche.groupeCourant ?: return
    sondeLanceePour = film.id
    sondeQualite.lancer(groupe.versions.map { it.item.externalId }, film.id) { donneesFiche.relire() }
}

private fun FilmPage.dessinerResume(film: EtatFicheFilm) {
    // Résumé en attente : animation plutôt que texte.
    if (!film.chargement && !film.resumeEnAttente) {
        resumeAttenteMontree = false
        detailOverview.text = film.resume
        return
    }
    if (resumeAttenteMontree) return            // déjà animé
    resumeAttenteMontree = true
    resumeEnAttente(detailOverview)
}

/** Lit à voix haute la fiche affichée, une fois prête. */
internal fun FilmPage.ecouterFiche() {
    // Only a sheet that is loaded and found is read aloud.
    val affiche = etatFilm()?.takeUnless { it.chargement || it.introuvable } ?: return
    (activity as? MainActivity)?.voix()?.lire(phraseFiche(affiche))
}

internal fun FilmPage.focusFirstPlayButton() {
    afficherFiche(true)
    val button = firstPlayButton ?: return
    // Records the button as the details focus point before the posted focus request runs.
    focusNavigation.remember("DETAILS", button, selectedIndex)
    button.post { focusPlayButtonIfAttached(button) }
}

/**
 * Always returns false, so focus is never locked.
 */
internal fun FilmPage.isFocusLocked(): Boolean = false

internal fun FilmPage.renderSelectedFilm(autoFocusPlay: Boolean) {
    // Only the selection state is reset here; the views are filled later, when dessinerFiche
    // receives the loaded state.
    val film = films.getOrNull(selectedIndex) ?: return
    renderedGroupKey = film.key
    val externalId = film.representative.externalId
    ficheVoulue = externalId
    sondeQualite.annuler()     // une autre fiche est visée : pas de sonde d'ici
    sondeLanceePour = null
    if (extras.vueBande != null) extras.retirerBande()
    clearActors()
    donneesFiche.charger(externalId)
}

internal fun FilmPage.renderSelectedFilmIfNeeded(autoFocusPlay: Boolean) {
    val film = films.getOrNull(selectedIndex) ?: return
    // Keyed on the group, so moving within the same film does not reload.
    if (renderedGroupKey == film.key) return
    renderSelectedFilm(autoFocusPlay)
}

internal fun FilmPage.returnFocusToFilmOriginPoster(): Boolean {
    afficherFiche(false)
    if (films.isEmpty()) return false
    // For example, detailOriginIndex 9 with 6 films gives 5; the selection is set now and again
    // after layout.
    val source = (detailOriginIndex ?: selectedIndex).coerceIn(0, films.lastIndex)
    selectedIndex = source
    grid.setSelection(source)
    grid.requestFocus()
    focusNavigation.remember("CONTENT", grid, source)
    grid.post { selectFilmAndFocus(source) }
    return true
}

private fun FilmPage.synchroniserVignette() {
    val groupe = donneesFiche.groupeCourant ?: return
    val index = selectedIndex
    val carte = films.getOrNull(index) ?: return
    if (carte.versions == groupe.versions) return
    // Ne remplacer que si la fiche chargée est couverte par la vignette : pas de saut d'une autre œuvre.
    val idsCharges = groupe.versions.map { it.item.externalId }
    // For example, a card with A,B and a loaded group A,B,C becomes A,B,C, while a loaded group
    // A,C leaves the card unchanged.
    if (carte.versions.isEmpty() || carte.versions.none { it.item.externalId == ficheVoulue }) return
    val idsVignette = carte.versions.map { it.item.externalId }
    if (!idsCharges.containsAll(idsVignette)) return
    films[index] = carte.copy(versions = groupe.versions)
    adapter?.notifyDataSetChanged()
}

internal fun FilmPage.toggleFavorite() {
    etatFilm() ?: return
    donneesFiche.basculerFavori()
    adapter?.notifyDataSetChanged()
    // In the local favorites category the list is rebuilt, so that a removed film leaves it.
    if (currentCategoryId == "__quavolix_local_favorites__") resetFilms(currentCategoryId)
}

internal fun FilmPage.updateFavoriteButton() {
    majEnvoiFiche()
    // A missing state counts as not favorite.
    val actif = etatFilm()?.favori == true
    favoriteButton.text = if (actif) TextesFiche.retirerFavori() else "♡  " + TextesFiche.favoris()
}

/**
 * Montre le bouton écouter selon le mode de voix et confie la phrase de la
 * fiche au curseur vocal, une fois par film.
 */
internal fun FilmPage.voixSurFiche(film: EtatFicheFilm) {
    if (film.chargement || film.introuvable) return
    val main = activity as? MainActivity
    val voix = main?.voix() ?: return
    ecouterButton?.visibility = if (com.quavolix.app.confort.ModeVoix.boutonDeFiche(voix.mode())) View.VISIBLE else View.GONE
    // La même fiche ne se relance pas à chaque rechargement des versions.
    val cle = "film|${film.titre}|${film.annee.orEmpty()}"
    if (cle == voixCle) return
    voixCle = cle
    // The text is computed only when asked for, and ficheSpeechText then prefers the state
    // currently shown over the captured one.
    voixCurseur.surCurseur(cle, { false }) { ficheSpeechText(film) }
}

/**
 * The summary is left out while it is still pending, and the duration is passed as minutes.
 */
private fun phraseFiche(film: EtatFicheFilm): String =
    PhraseVocale.film(
        Tr.language, film.titre, film.annee,
        PhraseVocale.minutesDeLaDuree(film.duree),
        if (film.resumeEnAttente) null else film.resume
    )
