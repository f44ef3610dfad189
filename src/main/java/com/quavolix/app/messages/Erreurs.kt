/*
 * Funnels otherwise-swallowed errors into ActivityLog. installer must run first to store a
 * context; noter passes each error through the shared LimiteErreurs gate and formats it with
 * texte, while noterLigne writes a plain line without that gate. Every write is wrapped so nothing
 * thrown escapes to the caller.
 */
package com.quavolix.app.messages

import android.content.Context

/**
 * Point unique par où une erreur normalement avalée laisse une trace
 * dans [ActivityLog] : son contexte en clair et sa nature.
 *
 * L'écriture dans le journal ne doit jamais jeter : toute erreur
 * survenue en notant est ignorée.
 */
object Erreurs {

    private val limite = LimiteErreurs()

    @Volatile
    private var contexte: Context? = null

    fun installer(context: Context) {
        // Keeps the application context rather than the caller's, so a passed Activity is not
        // retained; until this runs, both noter and noterLigne drop everything.
        contexte = context.applicationContext
    }

    /**
     * Note une erreur sous [service] / [message], dans la limite fixée
     * par [LimiteErreurs].
     */
    fun noter(service: String, message: String, erreur: Throwable) {
        val ctx = contexte ?: return
        // null : la limite écarte cette note.
        val suivi = limite.decider(service, message, System.currentTimeMillis())
            ?: return
        runCatching {
            ActivityLog(ctx).record(
                ActivityLog.Event.ERREUR_INTERNE,
                texte(service, message, erreur, suivi),
            )
        }
    }

    /**
     * Mention non rattachée à une erreur (un réglage qu'on ne sait pas
     * lire, par exemple).
     */
    fun noterLigne(message: String) {
        val ctx = contexte ?: return
        runCatching {
            ActivityLog(ctx).record(ActivityLog.Event.LECTURE_PRIORITE, message)
        }
    }

    internal fun texte(
        service: String,
        message: String,
        erreur: Throwable,
        depuisDerniere: Int,
    ): String {
        val fil = Thread.currentThread().name
        val resume = CrashRecorder.summarize(erreur, fil)
        // La ligne de détail n'est jointe que si elle n'est pas vide.
        val detail = MessageErreur.ligne(erreur).let { if (it.isEmpty()) "" else "\n$it" }
        // The count comes from LimiteErreurs.decider: 3 gives " (+3 identiques depuis la dernière
        // note)", while zero or less adds nothing.
        val point = if (depuisDerniere > 0)
            " (+$depuisDerniere identiques depuis la dernière note)" else ""
        return "$service / $message : $resume$detail$point"
    }
}
