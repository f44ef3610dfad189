/*
 * Links the remote control to the equalizer: etat reports the saved settings together with the
 * translated preset list, and suivant turns a command's parameters into the next settings without
 * saving them.
 */
package com.quavolix.app.telecommande

import android.content.Context

import com.quavolix.app.equalizer.EqualizerPresets
import com.quavolix.app.equalizer.EqualizerSettings
import com.quavolix.app.telecommande.PontTelecommande.Son
import com.quavolix.app.i18n.Tr

import kotlin.Pair
/**
 * Le réglage de l'égaliseur commandé par la télécommande.
 */
internal object ReglageSon {

    fun etat(context: Context, actif: String?): Son {
        val eq = EqualizerSettings(context).state()
        return Son(
            eq.enabled, eq.presetId, actif,
            EqualizerPresets.PRESETS.map { Pair(it.id, Tr.t(it.label)) }
        )
    }

    /** L'état après la commande reçue (« on » ou « preset ») ; null si aucune ne s'applique. */
    fun suivant(etat: EqualizerSettings.State, p: Map<String, String>): EqualizerSettings.State? {
        // « on » wins over « preset »; "1" enables, any other value disables, and the preset and
        // gains are kept.
        if (p["on"] != null) return etat.copy(enabled = p["on"] == "1")
        if (p["preset"] != null) {
            val preset = EqualizerPresets.preset(p["preset"] ?: "")
            // A known preset also switches the equalizer on, while an unknown one falls through to
            // null.
            if (preset != null) return EqualizerSettings.State(true, preset.id, preset.gains)
        }
        return null
    }
}
