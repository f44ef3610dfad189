/*
 * Notes what the next launch needs to explain an unexpected exit: the page in use, the last
 * memory sample (or freeze sample), the time of a deliberate quit and of a crash already
 * recorded by CrashRecorder. collect reads Android's exit reasons (Android 11 and later) since
 * the previous collect and records each unexplained one as APP_EXIT in the activity log.
 */
package com.quavolix.app.messages

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Debug

/** Relevés de fin de l'application. */
object ExitReports {
    private const val PREFS = "quavolix_exit_reports"
    private const val KEY_PAGE = "page"
    private const val KEY_RELEVE = "releve"
    private const val KEY_PREMIER_PLAN = "premier_plan"
    private const val KEY_QUITTE_MS = "quitte_ms"
    private const val KEY_PLANTAGE_MS = "plantage_ms"
    private const val KEY_COLLECTE_MS = "collecte_ms"

    /** Une sortie voulue est reconnue jusqu'à ce délai après la demande. */
    private const val QUITTER_MS = 10_000L

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Retient la page affichée. */
    fun notePage(context: Context, page: String) {
        prefs(context).edit().putString(KEY_PAGE, page).apply()
    }

    /** La dernière page notée, ou null. */
    fun derniereAction(context: Context): String? = prefs(context).getString(KEY_PAGE, null)

    /** L'utilisateur quitte : la fin qui suit n'est pas inattendue. */
    fun noteQuit(context: Context) {
        prefs(context).edit().putLong(KEY_QUITTE_MS, System.currentTimeMillis()).commit()
    }

    fun onForeground(context: Context, premierPlan: Boolean) {
        prefs(context).edit().putBoolean(KEY_PREMIER_PLAN, premierPlan).apply()
    }

    /** Relevé de la mémoire, retenu pour le rapport d'une fin inattendue ; renvoie son texte. */
    fun sample(context: Context): String {
        val rt = Runtime.getRuntime()
        val releve = "mémoire Java ${(rt.totalMemory() - rt.freeMemory()) / MO}/${rt.maxMemory() / MO} Mo · " +
            "native ${Debug.getNativeHeapAllocatedSize() / MO} Mo"
        prefs(context).edit().putString(KEY_RELEVE, releve).apply()
        return releve
    }

    /** Relevé d'un écran bloqué depuis [dureeMs]. */
    fun sampleGel(context: Context, dureeMs: Long) {
        val releve = RegleGelEcran.page(derniereAction(context)) + sample(context) +
            RegleGelEcran.suffixe(dureeMs)
        prefs(context).edit().putString(KEY_RELEVE, releve).commit()
    }

    /** Le plantage vient d'être noté par CrashRecorder : la fin qu'il cause n'est pas redite. */
    fun retenirPlantage(context: Context, @Suppress("UNUSED_PARAMETER") detail: String) {
        prefs(context).edit().putLong(KEY_PLANTAGE_MS, System.currentTimeMillis()).commit()
    }

    /** Note dans le journal les fins inattendues survenues depuis le dernier relevé. */
    fun collect(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val p = prefs(context)
        val depuis = p.getLong(KEY_COLLECTE_MS, 0L)
        val sorties = runCatching {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getHistoricalProcessExitReasons(context.packageName, 0, 5)
        }.onFailure { Erreurs.noter("messages", "lire les fins de l'application", it) }.getOrNull() ?: return
        val nouvelles = sorties.filter { it.timestamp > depuis }
        if (nouvelles.isEmpty()) return
        val quitte = p.getLong(KEY_QUITTE_MS, 0L)
        val plantage = p.getLong(KEY_PLANTAGE_MS, 0L)
        for (sortie in nouvelles.sortedBy { it.timestamp }) {
            if (!inattendue(sortie, quitte, plantage)) continue
            val texte = listOfNotNull(
                "cause : " + cause(sortie.reason) + (sortie.description?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""),
                "dernière action : " + (derniereAction(context) ?: "inconnue"),
                p.getString(KEY_RELEVE, null)?.let { "relevé : $it" },
            ).joinToString(" · ")
            ActivityLog(context.applicationContext).record(ActivityLog.Event.APP_EXIT, texte, true)
        }
        p.edit().putLong(KEY_COLLECTE_MS, nouvelles.maxOf { it.timestamp }).apply()
    }

    private fun inattendue(sortie: ApplicationExitInfo, quitteMs: Long, plantageMs: Long): Boolean = when (sortie.reason) {
        ApplicationExitInfo.REASON_USER_REQUESTED, ApplicationExitInfo.REASON_USER_STOPPED,
        ApplicationExitInfo.REASON_PACKAGE_UPDATED, ApplicationExitInfo.REASON_EXIT_SELF -> false
        ApplicationExitInfo.REASON_CRASH -> !RegleRelevePlantage.INSTANCE.memePlantage(plantageMs, sortie.timestamp)
        ApplicationExitInfo.REASON_SIGNALED -> !(quitteMs > 0 && sortie.timestamp - quitteMs in 0..QUITTER_MS)
        else -> true
    }

    private fun cause(raison: Int): String = when (raison) {
        ApplicationExitInfo.REASON_ANR -> "l'application ne répondait plus"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "mémoire insuffisante"
        ApplicationExitInfo.REASON_CRASH -> "plantage"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "plantage natif"
        ApplicationExitInfo.REASON_SIGNALED -> "arrêtée par le système"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "ressources excessives"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "échec au démarrage"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "autorisation changée"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dépendance arrêtée"
        else -> "autre ($raison)"
    }

    private const val MO = 1024L * 1024L
}
