/*
 * Strips a trailing quality token from an EPG channel name after ChannelNameCleaner.clean.
 */
package com.quavolix.app.epg

import com.quavolix.app.tv.ChannelNameCleaner

/** Normalisation minimale des noms EPG : retire le suffixe de qualité (HD, FHD, HEVC...). */
internal object EpgNames {
    private val SUFFIXE_QUALITE =
        Regex("(?i)\\s+(FHD|UHD|HD|HEVC|H26[45])\\s*$")

    fun compact(value: String): String {
        val nettoye = ChannelNameCleaner.clean(value)
        val sansQualite = SUFFIXE_QUALITE.replace(nettoye, "").trim()
        // If stripping leaves nothing, the trimmed input is returned instead.
        return sansQualite.takeUnless { it.isBlank() } ?: value.trim()
    }
}
