/*
 * Works out the next episode to watch from two sources. One is a per-episode watched flag in
 * profile preferences, the other is the resume store. point tries each version of a series in turn
 * and uses the first one that has a last resumed episode and a known episode order. It turns the
 * next episode's position into a fraction of the series.
 */
package com.quavolix.app.ui.marvin.series

import android.content.Context
import android.content.SharedPreferences
import com.quavolix.app.playback.ResumeStore
import com.quavolix.app.profils.Profils
import com.quavolix.app.ui.marvin.catalogue.LectureCatalogue
import com.quavolix.app.ui.marvin.catalogue.RegleEpisodes

/**
 * Où en est l'utilisateur dans une série : le prochain épisode à regarder.
 */
class SuiviSeries(context: Context, private val fournisseur: String) {

    data class Point(
        val serieId: String, val episodeId: String,
        val saison: Int, val episode: Int,
        /** Part de la série couverte (épisodes précédents + avancement du courant) — alimente la progression. */
        val progression: Float,
    )

    private val reprises = ResumeStore(context, fournisseur)
    private val prefs: SharedPreferences = Profils.prefs(context, "quavolix_series")
    private val lecture = LectureCatalogue(context, fournisseur)

    /**
     * The provider is part of the key, so the same id under two providers keeps separate flags.
     */
    private fun cleVu(id: String) = "watched_${fournisseur}_$id"

    /**
     * Writes only when the flag is not already set.
     */
    fun marquerVu(id: String) { if (!prefs.getBoolean(cleVu(id), false)) prefs.edit().putBoolean(cleVu(id), true).apply() }

    /**
     * An episode counts as watched if either the local flag or the resume store says so.
     */
    fun vu(id: String): Boolean =
        prefs.getBoolean(cleVu(id), false) || reprises.isWatched("EPISODE", id)

    /**
     * L'épisode auquel reprendre, dans n'importe laquelle des [versions] de la série.
     */
    fun point(versions: List<String>): Point? {
        // Versions are tried in order and the first that yields a point wins; one with no last
        // child, no episodes or no next episode is skipped.
        for (serieId in versions) {
            val dernier = reprises.lastChild("SERIES", serieId) ?: continue
            val ordre = lecture.ordreEpisodes(serieId).takeIf { it.isNotEmpty() } ?: continue
            val prochain = RegleEpisodes.aVoir(ordre.map { it.id }, dernier) { vu(it) } ?: continue
            // An id missing from the order gives -1, forced to 0.
            val position = ordre.indexOfFirst { it.id == prochain }.coerceAtLeast(0)
            // Seul l'épisode touché par une reprise porte un avancement ; les précédents comptent entiers.
            val partielle = reprises.progress("EPISODE", prochain) ?: 0f
            // Ten episodes, next at index 4 with 0.5 progress give 4.5 / 10 = 0.45. Index 0 with
            // no progress gives 0, raised to 0.02.
            val progression = (((position.toFloat() + partielle) / ordre.size)).coerceIn(0.02f, 1f)
            return Point(serieId, prochain, ordre[position].saison, ordre[position].episode, progression)
        }
        return null
    }
}
