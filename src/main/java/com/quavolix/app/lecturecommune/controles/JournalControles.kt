/*
 * Records check results in the activity log and keeps the latest verdicts, alerts and check texts
 * in a private SharedPreferences file named by the caller. The startup, session and per-part alert
 * events are supplied at construction. Each stored verdict is kept as "NAME|millis" under a
 * per-part key, and dernierVerdict parses it back. The expected startup order is demarrageAFaire,
 * then demarrage, which saves the boot code and day that the next check compares against.
 */
package com.quavolix.app.lecturecommune.controles

import android.content.Context
import android.content.SharedPreferences
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs

/**
 * Les verdicts mémorisés du contrôle du démarrage et de la surveillance, et leurs entrées
 * dans le journal d'activité.
 */
class JournalControles(
    context: Context,
    private val nomFichier: String,
    private val evenementDemarrage: ActivityLog.Event,
    private val evenementSeance: ActivityLog.Event,
    private val evenementsAlerte: Map<String, ActivityLog.Event>
) {
    // Valeur d'un verdict : "VERDICT|horodatage ms"
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(nomFichier, Context.MODE_PRIVATE)

    /**
     * A log failure is only reported through Erreurs.noter, so the preferences are still written;
     * durer=false logs without storing the verdicts or the session text.
     */
    private fun ecrire(event: ActivityLog.Event, lignes: List<Controles.Ligne>, code: Long, durer: Boolean) {
        val texte = Controles.texte(lignes)
        runCatching { ActivityLog(appContext).record(event, texte) }
            .onFailure { Erreurs.noter("controles", "écrire un contrôle", it) }
        if (!durer) return
        prefs.edit().apply {
            // Each part overwrites its own verdict key, stamped with code rather than the current
            // time.
            lignes.forEach { putString(CLE_VERDICT + it.partie, "${it.verdict.name}|$code") }
            putString(CLE_DERNIERE_SEANCE, texte)
            putLong(CLE_DATE_SEANCE, code)
        }.apply()
    }

    /** Inscrit et mémorise une alerte pour une partie. */
    fun alerte(partie: String, texte: String) {
        // A part with no alert event in the map is ignored entirely: nothing is logged or stored.
        val event = evenementsAlerte[partie] ?: return
        runCatching { ActivityLog(appContext).record(event, "$partie · $texte") }
            .onFailure { Erreurs.noter("controles", "écrire une alerte", it) }
        // Unlike seance, an alert stamps the verdict with the current time.
        prefs.edit().putString(CLE_VERDICT + partie, "${Controles.Verdict.ANOMALIE.name}|${System.currentTimeMillis()}")
            .putString(CLE_DERNIERE_ALERTE + partie, texte).apply()
    }

    /** Inscrit le contrôle du démarrage et mémorise son code, son jour et son texte. */
    fun demarrage(lignes: List<Controles.Ligne>, boot: Long, jour: String, code: Long) {
        // No per-part verdicts are kept for startup; only the boot code, the day and the text are
        // saved, and demarrageAFaire reads them back.
        ecrire(evenementDemarrage, lignes, code, false)
        prefs.edit().putLong(CLE_CODE, boot).putString(CLE_JOUR, jour).putString(CLE_DERNIER_DEMARRAGE, Controles.texte(lignes)).apply()
    }

    /**
     * Before any startup is saved, the stored day is null, so a check is always due.
     */
    fun demarrageAFaire(bootId: Long, jour: String): Boolean =
        Controles.demarrageAFaire(prefs.getLong(CLE_CODE, -1L), bootId, prefs.getString(CLE_JOUR, null), jour)

    fun dernierDemarrage(): String? = prefs.getString(CLE_DERNIER_DEMARRAGE, null)

    /** Le dernier verdict d'une partie, et quand, s'il y en a un, avec un verdict lisible. */
    fun dernierVerdict(partie: String): Pair<Controles.Verdict, Long>? {
        val valeur = prefs.getString(CLE_VERDICT + partie, null) ?: return null
        val morceaux = valeur.split('|')
        val verdict = Controles.Verdict.lire(morceaux.getOrNull(0)) ?: return null
        // A missing or unreadable timestamp becomes 0, so "PRET" alone gives (PRET, 0), while an
        // unknown name gives null.
        return Pair(verdict, morceaux.getOrNull(1)?.toLongOrNull() ?: 0L)
    }

    /** La dernière alerte notée pour une partie. */
    fun derniereAlerte(partie: String): String? = prefs.getString(CLE_DERNIERE_ALERTE + partie, null)

    /** Le texte de la dernière séance. */
    fun derniereSeance(): String? = prefs.getString(CLE_DERNIERE_SEANCE, null)

    /** Inscrit une séance de contrôle et mémorise ses verdicts. */
    fun seance(lignes: List<Controles.Ligne>, code: Long) {
        ecrire(evenementSeance, lignes, code, true)
    }

    private companion object {
        const val CLE_CODE = "demarrage_code"
        const val CLE_JOUR = "demarrage_jour"
        const val CLE_DERNIER_DEMARRAGE = "dernier_demarrage"
        const val CLE_VERDICT = "verdict_"
        const val CLE_DERNIERE_ALERTE = "alerte_"
        const val CLE_DERNIERE_SEANCE = "derniere_seance"
        const val CLE_DATE_SEANCE = "date_seance"
    }
}
