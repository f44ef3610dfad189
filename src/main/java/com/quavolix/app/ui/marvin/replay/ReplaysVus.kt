/*
 * Keeps a per-profile record of replays that stayed open long enough. Each entry is stored as one
 * text line with the key and the closing time. ouverture must come before fermeture: it saves the
 * key and the start time, and fermeture compares the elapsed wall-clock time with the replay
 * length through RegleReplay. Each closing that counts rewrites the whole record and drops entries
 * older than forty days.
 */
package com.quavolix.app.ui.marvin.replay

import android.content.Context
import android.content.SharedPreferences
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.profils.Profils

/** Les replays regardés assez longtemps, avec l'instant de leur fermeture, gardés quarante jours. */
class ReplaysVus(context: Context) {

    private val prefs: SharedPreferences =
        Profils.prefs(context.applicationContext, PREFS)

    /**
     * The key and opening time of the one replay being tracked. A new ouverture replaces it
     * without closing the previous one.
     */
    private var ouverte: Pair<String, Long>? = null
    private var dureeOuverte = 0L

    /** Clé d'un replay : ses trois éléments séparés par « | ». */
    fun cle(source: String, programme: String, debutMs: Long): String = "$source|$programme|$debutMs"

    /**
     * Parses the stored text again on every call.
     */
    fun vue(cle: String): Boolean = cle in lire()

    fun toutes(): Set<String> = lire().keys

    /** Note le replay qui s'ouvre, sa durée et l'instant d'ouverture. */
    fun ouverture(cle: String, dureeOuverte: Long, maintenant: Long = System.currentTimeMillis()) {
        ouverte = cle to maintenant
        this.dureeOuverte = dureeOuverte
    }

    /**
     * Ferme le replay ouvert. S'il a été regardé assez longtemps, l'enregistre en purgeant
     * les entrées trop anciennes et rend sa clé ; sinon rend null.
     */
    fun fermeture(maintenant: Long = System.currentTimeMillis()): String? {
        val (cle, demarre) = ouverte ?: return null
        // Cleared before the check, so a second fermeture without a new ouverture returns null.
        ouverte = null
        if (!RegleReplay.compteCommeVue(maintenant - demarre, dureeOuverte)) return null

        // Keeps entries younger than forty days, then adds this key. If the key already exists,
        // its time is overwritten with maintenant.
        val vus = lire().filterValues { maintenant - it < GARDE_MS } + (cle to maintenant)
        runCatching {
            prefs.edit()
                .putString(CLE, vus.entries.joinToString("\n") { "${it.key}\t${it.value}" })
                .apply()
        }.onFailure { Erreurs.noter("marvin", "noter une émission vue", it) }
        return cle
    }

    /** Une ligne « clé\tinstant » par replay ; une lecture ratée est notée et ne rend rien. */
    private fun lire(): Map<String, Long> = runCatching {
        prefs.getString(CLE, "")
            .orEmpty()
            .lineSequence()
            .mapNotNull { ligne ->
                val separation = ligne.indexOf('\t')
                // Requires a non-empty key before the tab. Lines without a tab, or with a
                // non-numeric time, are skipped.
                if (separation > 0) {
                    ligne.substring(separation + 1).toLongOrNull()
                        ?.let { instant -> ligne.substring(0, separation) to instant }
                } else {
                    null
                }
            }
            .toMap()
    }.onFailure { Erreurs.noter("marvin", "lire les émissions vues", it) }
        .getOrDefault(emptyMap())

    private companion object {
        const val PREFS = "quavolix_marvin_replays_vus"
        const val CLE = "vus"

        /** Quarante jours. */
        const val GARDE_MS = 40L * 24 * 3_600_000
    }
}
