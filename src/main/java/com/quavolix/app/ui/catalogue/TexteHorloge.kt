/*
 * Formats a playback position as clock text for the resume hints: "1:05:09" past an hour,
 * "5:09" below.
 */
package com.quavolix.app.ui.catalogue

import java.util.Locale

object TexteHorloge {

    /** La position [ms] en heures:minutes:secondes, ou null si elle n'est pas positive. */
    fun clock(ms: Long): String? {
        if (ms <= 0) return null
        val secondes = ms / 1000
        val h = secondes / 3600
        val m = secondes % 3600 / 60
        val s = secondes % 60
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%d:%02d", m, s)
    }
}
