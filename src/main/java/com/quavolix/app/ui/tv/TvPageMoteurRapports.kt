/*
 * Handles reports from the playback engine. Engine summaries and cache-target changes are written
 * to ActivityLog, and runCatching drops logging errors. Only a cache increase is also shown on
 * screen, in the fullscreen overlay when one is open and otherwise in the preview status.
 */
package com.quavolix.app.ui.tv

import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog

internal fun TvPage.showCacheStatus(message: String) {
    if (released) return
    if (fullscreenOverlay != null) flashFullscreenStatus(message) else showPreviewStatus(message)
}

internal fun TvPage.surBilanMoteur(bilan: String) {
    runCatching {
        ActivityLog(activity).record(
            ActivityLog.Event.TV_ENGINE_REPORT,
            BilanChaine.texte(nomChaineBilan, bilan)
        )
    }
}

internal fun TvPage.surCacheAugmente(secondes: Int) {
    val message = Tr.f(
        "Le flux se coupe souvent : quavoLix augmente le cache (cible %1\$d s).",
        secondes
    )
    runCatching { ActivityLog(activity).record(ActivityLog.Event.TV_ENGINE_REPORT, message) }
    // The status display is posted to the UI thread, since this callback may arrive on another
    // thread.
    activity.runOnUiThread { showCacheStatus(message) }
}

internal fun TvPage.surCacheReduit(secondes: Int) {
    val message = Tr.f("Le flux est stable : quavoLix réduit le cache (cible %1\$d s).", secondes)
    runCatching {
        ActivityLog(activity).record(
            ActivityLog.Event.TV_ENGINE_REPORT,
            message
        )
    }
}
