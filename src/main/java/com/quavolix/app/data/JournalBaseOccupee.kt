/*
 * Passes each measured wait to RegleBaseOccupee and records a BASE_OCCUPEE activity event only
 * when it returns a message.
 */
package com.quavolix.app.data

import android.content.Context
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs

/** Note dans le journal d'activité les attentes de la base que [RegleBaseOccupee] retient. */
class JournalBaseOccupee(contexte: Context) {
    private val appContext = contexte.applicationContext
    private val regle = RegleBaseOccupee()

    fun noter(nom: String, ms: Long) {
        val message = regle.decider(nom, ms, System.currentTimeMillis()) ?: return
        // A failure to record is passed to Erreurs rather than thrown.
        runCatching {
            ActivityLog(appContext).record(ActivityLog.Event.BASE_OCCUPEE, message)
        }.onFailure { Erreurs.noter("base", "noter une base occupée", it) }
    }
}
