/*
 * Caches, per film, the best known picture size in private shared preferences under a
 * "standard|year" key: a size actually seen, a reported size, or the time of a failed probe. The
 * writers keep a precedence of seen over reported over none, so a weaker result never replaces a
 * stronger one. probeDue tells callers whether to measure, and quality turns a stored size into a
 * tier through FilmVersionRules.qualityOfSize. A failed read counts as no entry.
 */
package com.quavolix.app.film

import android.content.Context

import com.quavolix.app.messages.Erreurs

/**
 * Qualité **réellement mesurée** de chaque film, mémorisée localement pour ne pas avoir à la
 * redemander.
 *
 * Chaque entrée vaut `S:largeurxhauteur` (dimension vue), `R:largeurxhauteur` (dimension annoncée) ou
 * `N:instant` (aucune qualité relevée ; à relever de nouveau au-delà de [NONE_RETRY_MS]).
 *
 * Clé `"STANDARD|année"`.
 */
class RealQualityStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("film_real_quality", Context.MODE_PRIVATE)

    private fun key(standard: String, year: String): String =
        "$standard|$year"

    /** Faut-il (re)lever ce film ? Oui sans entrée, ou si l'absence notée date de [NONE_RETRY_MS] ou plus. */
    fun probeDue(standard: String, year: String, now: Long = System.currentTimeMillis()): Boolean {
        // No entry, or a failed read, means probe now; a seen or reported size never asks for
        // another probe.
        val raw = runCatching { prefs.getString(key(standard, year), null) }.getOrNull() ?: return true
        if (!raw.startsWith(NONE_PREFIX)) return false
        // An unreadable timestamp also asks for a new probe. An "N:" entry written 31 days ago is
        // past the 30-day wait, so this returns true.
        return raw.substringAfter(':').toLongOrNull()
            ?.let { now - it >= NONE_RETRY_MS } ?: true
    }

    /** Qualité mémorisée, ou null si aucune dimension n'est connue. */
    fun quality(standard: String, year: String): FilmRepository.VideoQuality? {
        val raw = runCatching { prefs.getString(key(standard, year), null) }.getOrNull() ?: return null
        if (raw.startsWith(NONE_PREFIX)) return null
        // "S:1920x1080" splits into 1920 and 1080, which qualityOfSize rates FULL_HD. Any
        // malformed part gives null.
        val dims = raw.substringAfter(':', "").split('x')
        if (dims.size != 2) return null
        val width = dims[0].toIntOrNull() ?: return null
        val height = dims[1].toIntOrNull() ?: return null
        return FilmVersionRules.qualityOfSize(width, height)
    }

    /** Noter qu'aucune qualité n'a pu être relevée ; une dimension déjà connue n'est pas écrasée. */
    fun recordNone(standard: String, year: String, now: Long = System.currentTimeMillis()) {
        val existing = runCatching { prefs.getString(key(standard, year), null) }.getOrNull()
        // An older "N:" entry is overwritten, which restarts the retry delay from now.
        if (existing != null && !existing.startsWith(NONE_PREFIX)) return
        runCatching { prefs.edit().putString(key(standard, year), "$NONE_PREFIX$now").apply() }
            .onFailure { Erreurs.noter("film", "mémoriser l'absence de qualité", it) }
    }

    /** Mémoriser une définition seulement annoncée, sans écraser une définition déjà vue. */
    fun recordReported(standard: String, year: String, width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        val existing = runCatching { prefs.getString(key(standard, year), null) }.getOrNull()
        // Overwrites an "N:" entry or an earlier "R:" entry, but never an "S:" entry.
        if (existing?.startsWith(SEEN_PREFIX) == true) return
        runCatching { prefs.edit().putString(key(standard, year), "$REPORTED_PREFIX${width}x$height").apply() }
            .onFailure { Erreurs.noter("film", "mémoriser la qualité annoncée", it) }
    }

    /** Mémoriser une dimension réellement vue. Elle remplace toute autre entrée. */
    fun recordSeen(standard: String, year: String, width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        runCatching { prefs.edit().putString(key(standard, year), "$SEEN_PREFIX${width}x$height").apply() }
            .onFailure { Erreurs.noter("film", "mémoriser la qualité vue", it) }
    }

    private companion object {
        const val NONE_PREFIX = "N:"
        const val REPORTED_PREFIX = "R:"
        const val SEEN_PREFIX = "S:"

        /** Une absence de qualité est relevée de nouveau au bout de 30 jours. */
        const val NONE_RETRY_MS = 30L * 24 * 3_600_000
    }
}
