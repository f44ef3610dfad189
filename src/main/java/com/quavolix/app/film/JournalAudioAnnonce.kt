/*
 * Keeps one flag per user and entity for the current day in private shared preferences, so
 * premiereFoisAujourdhui returns true only on the first call of that day. The day and key strings
 * come from RegleAudioAnnonce, and a lock shared by all instances serializes the check and the
 * write.
 */
package com.quavolix.app.film

import android.content.Context

import com.quavolix.app.messages.Erreurs

/**
 * Mémoire durable des sons d'annonce déjà joués : une annonce n'est retenue qu'une fois par
 * utilisateur, par entité et par jour. Le journal est vidé au changement de jour.
 */
internal class JournalAudioAnnonce(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun premiereFoisAujourdhui(
        utilisateur: String,
        entite: String,
        maintenant: Long = System.currentTimeMillis(),
    ): Boolean = runCatching {
        synchronized(VERROU) {
            val jour = RegleAudioAnnonce.INSTANCE.jour(maintenant)
            val edite = prefs.edit()
            // A stored day that differs or is missing clears every flag at once, so no earlier
            // entry can block today's first call. Any exception is logged and counts as false.
            if (prefs.getString(JOUR, null) != jour) {
                edite.clear().putString(JOUR, jour)
            } else if (prefs.contains(RegleAudioAnnonce.INSTANCE.cle(utilisateur, entite))) {
                return false
            }
            edite.putBoolean(RegleAudioAnnonce.INSTANCE.cle(utilisateur, entite), true).apply()
            true
        }
    }.onFailure { erreur ->
        Erreurs.noter("film", "retenir le son annoncé du jour", erreur)
    }.getOrDefault(false)

    private companion object {
        const val PREFS = "quavolix_son_annonce"
        const val JOUR = "jour"
        val VERROU = Any()
    }
}
