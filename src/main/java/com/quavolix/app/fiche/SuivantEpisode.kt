/*
 * Pairs the text shown for an episode with that episode's id.
 */
package com.quavolix.app.fiche

data class SuivantEpisode(val texte: String, val episodeId: String)
