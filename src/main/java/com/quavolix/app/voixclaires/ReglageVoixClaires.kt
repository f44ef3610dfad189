/*
 * Stores the sound choice (original, equalizer, clear voices) and the clear-voice level in private
 * shared preferences. The equalizer choice also switches the equalizer on, the other two switch it
 * off; egaliseurAllume brings the stored choice back in line when the equalizer was switched on
 * elsewhere. ecouter registers a listener for changes and arreterEcoute removes it.
 */
package com.quavolix.app.voixclaires

import android.content.Context
import android.content.SharedPreferences
import com.quavolix.app.equalizer.EqualizerSettings
import com.quavolix.app.voixclaires.RegleVoixClaires.Choix
import com.quavolix.app.voixclaires.RegleVoixClaires.Niveau

/** Le réglage des voix claires enregistré dans les préférences de l'appli. */
class ReglageVoixClaires(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun choix(): Choix =
        runCatching { Choix.valueOf(prefs.getString(KEY_CHOIX, null) ?: "") }.getOrDefault(Choix.ORIGINE)

    /** Le niveau choisi, MOYEN par défaut. */
    fun niveau(): Niveau =
        runCatching { Niveau.valueOf(prefs.getString(KEY_NIVEAU, null) ?: "") }.getOrDefault(Niveau.MOYEN)

    /** Le niveau appliqué au son : ARRET hors du choix des voix claires. */
    fun niveauEffectif(): Niveau = if (choix() == Choix.VOIX_CLAIRES) niveau() else Niveau.ARRET

    fun choisirOrigine() = choisir(Choix.ORIGINE, egaliseur = false)

    fun choisirEgaliseur() = choisir(Choix.EGALISEUR, egaliseur = true)

    fun choisirVoixClaires() = choisir(Choix.VOIX_CLAIRES, egaliseur = false)

    fun choisirNiveau(niveau: Niveau) {
        prefs.edit().putString(KEY_NIVEAU, niveau.name).apply()
    }

    /** Passe des voix claires au son d'origine ou l'inverse ; rend vrai si elles sont actives. */
    fun basculer(): Boolean {
        if (choix() == Choix.VOIX_CLAIRES) choisirOrigine() else choisirVoixClaires()
        return niveauEffectif().actif
    }

    /** Vrai si l'égaliseur est allumé ; le choix enregistré devient alors l'égaliseur. */
    fun egaliseurAllume(): Boolean {
        val allume = EqualizerSettings(appContext).state().enabled
        if (allume && choix() != Choix.EGALISEUR) prefs.edit().putString(KEY_CHOIX, Choix.EGALISEUR.name).apply()
        return allume
    }

    fun ecouter(action: () -> Unit): SharedPreferences.OnSharedPreferenceChangeListener {
        val ecouteur = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> action() }
        prefs.registerOnSharedPreferenceChangeListener(ecouteur)
        return ecouteur
    }

    fun arreterEcoute(ecouteur: SharedPreferences.OnSharedPreferenceChangeListener?) {
        if (ecouteur != null) prefs.unregisterOnSharedPreferenceChangeListener(ecouteur)
    }

    private fun choisir(choix: Choix, egaliseur: Boolean) {
        val reglages = EqualizerSettings(appContext)
        val etat = reglages.state()
        if (etat.enabled != egaliseur) reglages.save(etat.copy(enabled = egaliseur))
        prefs.edit().putString(KEY_CHOIX, choix.name).apply()
    }

    private companion object {
        const val PREFS = "voix_claires"
        const val KEY_CHOIX = "choix"
        const val KEY_NIVEAU = "niveau"
    }
}
