/*
 * Wraps the season selector in a vertical column that adds a work indicator, a status line and a
 * Retry button, and keeps them in step with the series state. bandeauSaisons builds this column
 * once and stores the BandeauSaisons holder as the column's tag. dessinerMiseAJour calls it on
 * every redraw and compares the holder's last drawn state and series id, so the indicator is
 * restarted or hidden only when something changed.
 */
package com.quavolix.app.ui.series

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.fiche.EtatFicheSerie
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.series.MiseAJourSaisons
import com.quavolix.app.ui.common.Glass
import com.quavolix.app.ui.common.IndicateurTravail
import com.quavolix.app.ui.common.Toon

// Bandeau de mise à jour des saisons : indicateur de travail, mention
// « Pas de réponse » et bouton « Réessayer », posés sous le sélecteur.

/**
 * Place le sélecteur de saisons dans une colonne, suivi de l'indicateur,
 * de la mention et du bouton « Réessayer ». Idempotent : un bandeau déjà
 * posé est rendu tel quel.
 */
internal fun SeriesPage.bandeauSaisons(): BandeauSaisons? {
    // After the first build the selector's parent is the new column, whose tag holds the holder,
    // so later calls return it at once; a non-ViewGroup parent or non-LinearLayout params give
    // null.
    val cellule = seasonSelect.parent as? ViewGroup ?: return null
    (cellule.tag as? BandeauSaisons)?.let { return it }
    val parametres = seasonSelect.layoutParams as? LinearLayout.LayoutParams ?: return null
    // Read before the selector is detached, because removing a focused view drops its focus; it is
    // requested again once the column is in place.
    val sousFocus = seasonSelect.hasFocus()
    val encre = if (toon) Toon.ENCRE else Glass.TEXT
    val indicateur = IndicateurTravail(activity, ui, encre, 0.0125f)
    val statut = TextView(activity).apply {
        setTextColor(encre)
        seriesText(this, 0.0115f)
        includeFontPadding = false
        visibility = View.GONE
    }
    // Starts hidden; dessinerMiseAJour shows it only when the state allows a retry.
    val bouton = actionButton(TextesFiche.reessayer()) { donneesSerie.recharger() }.apply {
        visibility = View.GONE
        // Haut : sélecteur ; bas ou droite : épisode courant ; gauche : affiche d'origine.
        setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Only key-down is handled: up, down and right are consumed, left returns whatever
            // returnFocusToSeriesOriginPoster reports, and other keys fall through.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    seasonSelect.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    SeriesEpisodesKt.focusCurrentModernEpisode(this@bandeauSaisons)
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> returnFocusToSeriesOriginPoster()
                else -> false
            }
        }
    }
    val blocs = BandeauSaisons(indicateur, statut, bouton)
    val colonne = ColonneSaisons(activity, seasonSelect, bouton).apply {
        orientation = LinearLayout.VERTICAL
        tag = blocs
    }
    // The column takes the selector's former index, width and side margins, while the selector
    // keeps its former height inside it.
    val position = cellule.indexOfChild(seasonSelect)
    cellule.removeView(seasonSelect)
    val ecart = ui.vh(0.006f)
    colonne.addView(
        seasonSelect,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            parametres.height
        )
    )
    colonne.addView(
        indicateur.view,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = ecart }
    )
    colonne.addView(
        statut,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = ecart }
    )
    colonne.addView(
        bouton,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            ui.touch(ui.vh(0.044f))
        ).apply { topMargin = ecart }
    )
    cellule.addView(
        colonne,
        position,
        LinearLayout.LayoutParams(parametres.width, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            marginStart = parametres.marginStart
            marginEnd = parametres.marginEnd
        }
    )
    if (sousFocus) seasonSelect.requestFocus()
    return blocs
}

/**
 * Applique l'état de mise à jour sur l'indicateur, la mention (seule
 * « Pas de réponse » la dit) et le bouton « Réessayer ».
 */
internal fun SeriesPage.dessinerMiseAJour(serie: EtatFicheSerie) {
    // Nothing is drawn when the column cannot be built.
    val blocs = bandeauSaisons() ?: return
    // Un « Réessayer » qui disparaît rend le focus au sélecteur, à défaut
    // à l'épisode courant.
    if (!serie.reessai && blocs.bouton.hasFocus() && !seasonSelect.requestFocus()) {
        SeriesEpisodesKt.focusCurrentModernEpisode(this)
    }
    // Comparing with the last drawn state and series keeps enCours from restarting during one
    // update of the same series.
    when (serie.miseAJour) {
        MiseAJourSaisons.Mention.MISE_A_JOUR ->
            if (blocs.etat != serie.miseAJour || blocs.serie != serie.id) {
                blocs.indicateur.enCours(TextesFiche.miseAJour())
            }
        MiseAJourSaisons.Mention.PAS_DE_REPONSE -> blocs.indicateur.cacher()
        // With no mention, an up-to-date series shows the finished text; otherwise the indicator
        // hides only when leaving an update or changing series, so an earlier finished text stays.
        MiseAJourSaisons.Mention.AUCUNE ->
            if (serie.aJour) blocs.indicateur.fini(TextesFiche.aJour())
            else if (blocs.etat == MiseAJourSaisons.Mention.MISE_A_JOUR || blocs.serie != serie.id) blocs.indicateur.cacher()
    }
    // The text is always set, but only the no-response state makes it visible.
    blocs.statut.text = TextesFiche.pasDeReponse()
    blocs.statut.visibility = if (serie.miseAJour == MiseAJourSaisons.Mention.PAS_DE_REPONSE) View.VISIBLE else View.GONE
    blocs.bouton.visibility = if (serie.reessai) View.VISIBLE else View.GONE
    // These two fields are what the next call compares against.
    blocs.etat = serie.miseAJour
    blocs.serie = serie.id
}
