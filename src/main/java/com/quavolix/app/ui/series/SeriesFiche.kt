/*
 * Extension functions on SeriesPage drive the series detail panel. renderSelectedSeries records
 * the wanted id in ficheVoulue and asks donneesSerie to load it. dessinerSerie then paints each
 * state it is given and drops any state whose id no longer matches. Focus waits in
 * focusApresChargement until that series' state has finished loading, and clearDetails pauses
 * loading and blanks the panel between selections. Edit and correction callbacks reload the data
 * and refresh posters, and voice reading reschedules its phrase only when the displayed series key
 * changes.
 */
package com.quavolix.app.ui.series

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.quavolix.app.MainActivity
import com.quavolix.app.confort.ModeVoix
import com.quavolix.app.confort.PhraseVocale
import com.quavolix.app.fiche.CrayonFiche
import com.quavolix.app.fiche.EtatFicheSerie
import com.quavolix.app.fiche.ListesApresCorrection
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.resumeEnAttente
import com.quavolix.app.ui.calyne.fiche.habillerFicheCalyne
import com.quavolix.app.ui.calyne.fiche.pastillesFicheCalyne
import com.quavolix.app.ui.common.CrayonTitre

/** Calyne seulement : ouvrir la fiche masque la colonne de gauche et
 *  révèle le panneau de fiche ; la refermer fait l'inverse. */
fun SeriesPage.afficherFiche(open: Boolean) {
    // Comparing with ficheOuverte makes a repeated call with the same value a no-op, so
    // habillerFicheCalyne runs only on a real opening; outside Calyne nothing changes.
    if (calyne && ficheOuverte != open) {
        ficheOuverte = open
        colonneGauche.visibility = if (open) View.GONE else View.VISIBLE
        panneauFiche.visibility = if (open) View.VISIBLE else View.GONE
        if (open) habillerFicheCalyne()
    }
}

// --- Apres correction ---
fun SeriesPage.affichesApresCorrection() {
    // Nothing happens unless repereCorrections reports corrections to see; one key is built per
    // series from its externalId and handed to relire.
    if (!repereCorrections.aVoir()) return
    val cles = series.map { ListesApresCorrection.cle("SERIES", it.externalId) }
    ListesApresCorrection.relire(activity, worker, repereCorrections, stateProviderKey, cles) { reglages ->
        // Met à jour les affiches des séries sans sortir de la fiche.
        if (released) return@relire
        // Only series the reread settings mark as reread are replaced by a copy carrying the
        // corrected poster, so list order and size stay the same; one adapter refresh follows the
        // loop.
        for (i in series.indices) {
            val serie = series[i]
            val id = listOf(serie.externalId)
            if (ListesApresCorrection.relue(reglages, "SERIES", id)) {
                series[i] = serie.copy(imageUrl = ListesApresCorrection.affiche(reglages, "SERIES", id, serie.imageUrl))
            }
        }
        seriesAdapter?.notifyDataSetChanged()
    }
}

// --- Chargement dans la vue ---
fun SeriesPage.ficheEnChargement(etat: EtatFicheSerie): Boolean {
    // True when the state says loading, or when a found series has no seasons yet and its
    // missing-seasons text is absent or is the loading text; with empty seasons and a null text
    // this gives true, but a specific missing message gives false.
    return etat.chargement ||
        (!etat.introuvable &&
            etat.saisons.isEmpty() &&
            (etat.saisonsAbsentes == null ||
                etat.saisonsAbsentes == TextesFiche.saisonsEnChargement()))
}

private fun SeriesPage.appliquerFocusApresChargement(etat: EtatFicheSerie) {
    // Focus moves only for the id queued by openSelectedSeries and only once its state is
    // complete; clearing the queued id first makes this happen once.
    if (focusApresChargement == etat.id && !ficheEnChargement(etat)) {
        focusApresChargement = null
        if (!pendingHistoryFocus) {
            // The season selector wins when enabled, then the Calyne main button when present,
            // then the favorite button.
            val cible: View = if (seasonSelect.isEnabled) seasonSelect else modernSeasonButton ?: favoriteButton
            cible.requestFocus()
        }
    }
}

// --- Crayon ---
fun SeriesPage.ouvrirCrayonFiche() {
    // rafraichirApresCrayon runs as the callback once the edit is done.
    CrayonFiche.serie(activity, profile, donneesSerie) {
        rafraichirApresCrayon()
    }
}

private fun SeriesPage.rafraichirApresCrayon() {
    // A released page ignores the callback; otherwise the strip is removed, data reloaded, and
    // posters re-read through corrections.
    if (released) return
    if (extras.vueBande != null) extras.retirerBande()
    donneesSerie.recharger()
    seriesAdapter?.notifyDataSetChanged()
    affichesApresCorrection()
}

// --- Lecture vocale ---
fun SeriesPage.voixSurFiche(serie: EtatFicheSerie) {
    // States that are loading or not found neither show the listen button nor schedule a phrase.
    if (serie.chargement || serie.introuvable) return
    val voix = (activity as? MainActivity)?.voix() ?: return
    ecouterButton?.visibility = if (ModeVoix.boutonDeFiche(voix.mode())) View.VISIBLE else View.GONE
    // La clé change avec la série affichée : la phrase n'est reprogrammée qu'à ce moment-là.
    val cle = "serie|${serie.titre}|${serie.annee ?: ""}"
    if (cle != voixCle) {
        voixCle = cle
        // The phrase lambda reads etatSerie() when it runs and falls back to the state passed
        // here, so it speaks the latest data.
        voixCurseur.surCurseur(cle, { false }) { phraseFiche(etatSerie() ?: serie) }
    }
}

fun SeriesPage.ecouterFiche() {
    val serie = etatSerie()?.takeIf { !it.chargement && !it.introuvable } ?: return
    (activity as? MainActivity)?.voix()?.lire(phraseFiche(serie))
}

/**
 * A pending summary is left out so the placeholder is never read aloud.
 */
private fun phraseFiche(serie: EtatFicheSerie): String =
    PhraseVocale.film(Tr.language, serie.titre, serie.annee, null, if (serie.resumeEnAttente) null else serie.resume)

fun SeriesPage.clearDetails(placeholderTitle: String) {
    // Vider la fiche avant une nouvelle sélection évite d'afficher un détail résolu trop tard.
    ficheVoulue = null
    renderedSeriesId = null
    focusApresChargement = null
    // Loading is paused before fields are blanked, so a late result cannot repaint the old series;
    // ficheVoulue being null also makes dessinerSerie drop it.
    donneesSerie.enPause()
    detailLanguage.text = ""
    detailLanguage.visibility = View.GONE
    detailTitle.text = placeholderTitle
    crayonFiche.visibility = View.GONE
    detailMeta.text = ""
    detailAdded.text = ""
    detailRating.text = ""
    detailOverview.text = ""
    resumeAttenteMontree = false
    chargerImage(null, detailImage)
    posterFiche?.let { chargerImage(null, it) }
    clearActors(this)
    seasonSelect.text = TextesFiche.saisonsIndisponibles()
    seasonSelect.isEnabled = false
    episodePlayButton.isEnabled = false
    visibleEpisodes = emptyList()
    episodeAdapter?.notifyDataSetChanged()
}

fun SeriesPage.isFocusLocked(): Boolean = false

/**
 * Walks the parent chain by identity; the view itself counts when it is the group, and a null
 * argument gives false.
 */
fun SeriesPage.isInside(view: View?, group: ViewGroup?): Boolean {
    if (view != null && group != null) {
        var courant: View? = view
        while (courant != null) {
            if (courant === group) return true
            courant = courant.parent as? View
        }
    }
    return false
}

// --- Focus différé ---
fun SeriesPage.returnFocusToSeriesOriginPoster(): Boolean {
    afficherFiche(false)
    if (series.isEmpty()) return false
    // detailOriginIndex is preferred over selectedIndex and clamped: index 12 with 10 series
    // becomes 9.
    val index = (detailOriginIndex ?: selectedIndex).coerceIn(0, series.lastIndex)
    selectedIndex = index
    grid.setSelection(index)
    grid.requestFocus()
    focusNavigation.remember("CONTENT", grid, index, selectedEpisodeIndex)
    // The posted step checks released again and re-clamps, because the list may change before it
    // runs.
    grid.post { repositionnerGrille(index) }
    return true
}

private fun SeriesPage.repositionnerGrille(index: Int) {
    if (released || series.isEmpty()) return
    val target = index.coerceIn(0, series.lastIndex)
    selectedIndex = target
    grid.setSelection(target); grid.requestFocus()
    seriesAdapter?.notifyDataSetChanged()
}

fun SeriesPage.dessinerSerie(etat: EtatFicheSerie) {
    if (released) return
    // Stale states for a series no longer wanted are ignored.
    if (etat.id != ficheVoulue) return
    detailTitle.text = etat.titre
    detailLanguage.text = etat.langueTitre ?: ""
    detailLanguage.visibility = etat.langueTitre?.let { View.VISIBLE } ?: View.GONE
    detailMeta.text = listOfNotNull(etat.annee, etat.saisonsTexte, etat.episodesTexte)
        .joinToString("  |  ")
    detailAdded.text = etat.dates
    detailRating.text = etat.note ?: ""
    dessinerResume(etat)
    chargerImage(etat.affiche, detailImage)
    posterFiche?.let { chargerImage(etat.affiche, it) }
    pastillesFicheCalyne(etat)
    updateFavoriteButton()
    // Calyne : l'action principale est un grand bouton, son libellé suit la fiche.
    modernSeasonButton?.text = "\u25B6  " + etat.bouton.texte
    dessinerSaisons(etat)
    SeriesEpisodesKt.dessinerEpisodes(this, etat)
    dessinerMiseAJour(etat)
    // The pencil shows only for an editable, complete, found series; the listed views are handed
    // to CrayonTitre with it.
    CrayonTitre.montrer(crayonFiche,
        etat.crayon && !etat.chargement && !etat.introuvable,
        listOf(seasonSelect, favoriteButton, modernSeasonButton, modernInfoButton, episodePlayButton))
    dessinerActeurs(this, etat)
    dessinerExtras(this, etat)
    voixSurFiche(etat)
    // A pending history focus takes priority over the normal focus after loading.
    if (pendingHistoryFocus)
        SeriesEpisodesKt.focusHistoryPlayback(this)
    else
        appliquerFocusApresChargement(etat)
}

/** Le résumé : en attente, un squelette occupe sa place, posé une seule fois. */
private fun SeriesPage.dessinerResume(etat: EtatFicheSerie) {
    if (!etat.chargement && !etat.resumeEnAttente) {
        resumeAttenteMontree = false
        detailOverview.text = etat.resume
        return
    }
    // The skeleton is set once per waiting period; the flag is reset when the real summary appears
    // or by clearDetails.
    if (!resumeAttenteMontree) {
        resumeAttenteMontree = true
        resumeEnAttente(detailOverview)
    }
}

// --- Clic sur le poster ---
/** La série sélectionnée est prise dans `series` ; le focus attend dans
 *  `focusApresChargement` que sa fiche soit complète. */
fun SeriesPage.openSelectedSeries() {
    val item = series.getOrNull(selectedIndex) ?: return
    focusApresChargement = item.externalId
    // Deferred so the current state can be checked after this call returns, and skipped if the
    // page was released meanwhile.
    handler.post {
        if (!released) {
            etatSerie()?.let { appliquerFocusApresChargement(it) }
        }
    }
}

fun SeriesPage.renderSelectedSeries(force: Boolean) {
    val item = series.getOrNull(selectedIndex) ?: return
    renderedSeriesId = item.externalId
    ficheVoulue = item.externalId
    visibleEpisodes = emptyList()
    selectedEpisodeIndex = 0
    episodeAdapter?.notifyDataSetChanged()
    if (extras.vueBande != null) extras.retirerBande()
    clearActors(this)
    // L'épisode de l'historique ne vaut que pour la série d'origine.
    var episodeId: String? = null
    // The history episode applies only when this series matches the trimmed initialExternalId.
    if (pendingHistoryFocus && item.externalId == initialExternalId?.trim()) {
        episodeId = initialEpisodeId
    }
    donneesSerie.charger(item.externalId, episodeId)
}

fun SeriesPage.renderSelectedSeriesIfNeeded(force: Boolean) {
    val item = series.getOrNull(selectedIndex)
    // A series that is already rendered is not reloaded.
    if (item == null || renderedSeriesId == item.externalId) return
    renderSelectedSeries(force)
}

fun SeriesPage.toggleFavorite() {
    if (etatSerie() == null) return
    donneesSerie.basculerFavori()
    seriesAdapter?.notifyDataSetChanged()
    // In the local favorites category the list is rebuilt so an unfavorited series leaves it.
    if (currentCategoryId == "__quavolix_local_favorites__") {
        resetSeries(currentCategoryId)
    }
}

fun SeriesPage.updateFavoriteButton() {
    majEnvoiFiche(this)
    // A missing state counts as not favorite.
    val favori = etatSerie()?.favori == true
    favoriteButton.text = if (favori) TextesFiche.retirerFavori() else "\u2661  " + TextesFiche.favoris()
}

private fun SeriesPage.chargerImage(url: String?, imageView: ImageView) {
    // Si le tag de la vue est déjà cette adresse, l'image n'est pas rechargée.
    if (imageView.tag == url?.trim().orEmpty()) return
    imageLoader.load(url, imageView)
}
