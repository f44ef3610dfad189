/*
 * Loads and saves the equalizer State in private shared preferences, as an enabled flag, a preset
 * id and gains stored as a comma-separated string. Both reading and writing pass the gains through
 * EqualizerPresets.normalize, so a State always holds five clamped values.
 */
package com.quavolix.app.equalizer

import android.content.Context
import android.content.SharedPreferences

/**
 * Réglage de l'égaliseur enregistré dans les préférences de l'appli.
 */
class EqualizerSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun state(): State {
        val presetId = prefs.getString(KEY_PRESET, EqualizerPresets.NORMAL) ?: EqualizerPresets.NORMAL
        // Unparsable entries are skipped: "3, x,5" gives [3, 5], which normalizes to [3, 5, 0, 0,
        // 0].
        val storedGains = prefs.getString(KEY_GAINS, null)
            ?.split(',')
            ?.mapNotNull { it.trim().toIntOrNull() }
            .orEmpty()
        // When the gains are missing or none of them parse, the saved preset's gains are used, or
        // Normal's if the id matches no preset.
        val gains = storedGains.ifEmpty {
            EqualizerPresets.preset(presetId)?.gains ?: EqualizerPresets.PRESETS.first().gains
        }

        return State(
            enabled = prefs.getBoolean(KEY_ENABLED, false),
            presetId = presetId,
            gains = EqualizerPresets.normalize(gains),
        )
    }

    fun save(state: State) {
        prefs
            .edit()
            .putBoolean(KEY_ENABLED, state.enabled)
            .putString(KEY_PRESET, state.presetId)
            .putString(KEY_GAINS, EqualizerPresets.normalize(state.gains).joinToString(","))
            .apply()
    }

    data class State(
        val enabled: Boolean,
        val presetId: String,
        val gains: List<Int>,
    ) {
        /**
         * The same test currentBank applies to decide whether audio gets filtered.
         */
        val active: Boolean
            get() = enabled && gains.any { it != 0 }
    }

    private companion object {
        const val PREFS = "equalizer_settings"
        const val KEY_ENABLED = "enabled"
        const val KEY_PRESET = "preset"
        const val KEY_GAINS = "gains"
    }
}
