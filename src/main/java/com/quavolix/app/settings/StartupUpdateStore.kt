/*
 * Persists, per category, a startup update switch and the time of the last failure in a private
 * preferences file. Each key is a prefix followed by the category name. The stored switch passes
 * through RegleReglages.miseAJourAuDemarrage before it is returned. Writes use apply, so they
 * reach the disk asynchronously.
 */
package com.quavolix.app.settings

import android.content.Context
import android.content.SharedPreferences

import com.quavolix.app.cheminreglages.RegleReglages

/**
 * Mirrors startup categories without touching playback/source/provider/track state.
 */
class StartupUpdateStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("startup_update_v160", Context.MODE_PRIVATE)

    fun enabled(category: String): Boolean = RegleReglages.miseAJourAuDemarrage(
        prefs.getBoolean(KEY_ENABLED + category, true))
    fun setEnabled(category: String, value: Boolean) = prefs.edit().putBoolean(KEY_ENABLED + category, value).apply()
    fun forced(): Boolean = prefs.getBoolean(KEY_FORCED, false)
    fun markFailure(category: String, now: Long = System.currentTimeMillis()) = prefs.edit().putLong(KEY_FAILED_AT + category, now).apply()
    fun clearFailure(category: String) = prefs.edit().remove(KEY_FAILED_AT + category).apply()
    /**
     * Returns 0 when no failure is stored, which is also the state clearFailure leaves behind.
     */
    fun lastFailureAt(category: String): Long = prefs.getLong(KEY_FAILED_AT + category, 0L)

    private companion object {
        const val KEY_ENABLED = "enabled_"
        const val KEY_FORCED = "forced"
        const val KEY_FAILED_AT = "failed_at_"
    }
}
