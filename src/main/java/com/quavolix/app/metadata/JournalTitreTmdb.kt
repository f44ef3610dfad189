/*
 * Turns each TMDB lookup outcome for a cleaned title into an activity-log line, or into nothing.
 * ligne builds the text from the Lookup result and the optional search trace. noter records that
 * text under the TMDB_TITRE event, and only when ligne returned a line.
 */
package com.quavolix.app.metadata

import com.quavolix.app.messages.ActivityLog

/**
 * La ligne du journal de chaque tentative TMDB pour un titre.
 */
internal object JournalTitreTmdb {

    /** La ligne d'une tentative, ou null si le titre ne porte aucun numéro. On ne garde
     *  dans le journal que les titres qui en contiennent un, par exemple « Equalizer 3 ». */
    fun ligne(titreNettoye: String, resultat: TmdbClient.Lookup,
              diagnostic: TraceRechercheTmdb? = null): String? {
        // Titles for which TitleCleaner.nombreDansLeTitre is false produce no line at all,
        // whatever the result.
        if (!TitleCleaner.nombreDansLeTitre(titreNettoye)) return null
        val resume = diagnostic?.coupure
        val trouve = when (resultat) {
            is TmdbClient.Lookup.Found -> "trouvé par ${resultat.etape.texte}"
            // A non-null coupure in the trace switches the NotFound wording to say the search was
            // cut short.
            TmdbClient.Lookup.NotFound -> if (resume != null) {
                "rien, mais recherche coupée en route"
            } else {
                "rien (titre complet, titre avec année, acteurs)"
            }
            TmdbClient.Lookup.Unavailable -> "recherche interrompue"
            TmdbClient.Lookup.InvalidKey -> "recherche interrompue : clé TMDB refusée"
            // Rien à noter dans le journal pour une recherche refusée.
            is TmdbClient.Lookup.Rejected -> return null
        }
        // The trace text, when present and non-empty, goes on its own line under the summary.
        val detail = diagnostic?.texte().orEmpty()
        return "TMDB : '${titreNettoye.trim()}' → $trouve" +
            if (detail.isEmpty()) "" else "\n$detail"
    }

    fun noter(journal: ActivityLog, titreNettoye: String, resultat: TmdbClient.Lookup,
              diagnostic: TraceRechercheTmdb? = null) {
        val texte = ligne(titreNettoye, resultat, diagnostic) ?: return
        journal.record(ActivityLog.Event.TMDB_TITRE, texte)
    }
}
