/*
 * Turns guide source states into status texts: effectiveState downgrades an old RUNNING,
 * progression counts finished sources while one runs, and live picks one line by priority, which
 * is a running source, then a pending merge, then the latest successful save. Nothing is shared
 * between calls.
 */
package com.quavolix.app.epgcore

import com.quavolix.app.i18n.Tr

/**
 * Statut live du guide : décide ce que l'on affiche, sans dépendance Android.
 *
 * [effectiveState] neutralise un RUNNING trop ancien. [live] tranche entre « mise à jour en cours », « fusion à terminer »
 * et « guide à jour ».
 *
 * Exemple :
 * ```
 * GuideLiveStatus.effectiveState("RUNNING", start, start + 601_000)  // "CANCELLED" (> 10 min)
 * GuideLiveStatus.live(sources, isStillMerging = true, fmt)          // "Fusion du guide à terminer…" (si aucune source RUNNING)
 * GuideLiveStatus.progression(sources)                               // X/Y sources (si RUNNING)
 * GuideLiveStatus.finished(sources, isStillMerging = false)          // "✓ Les guides sont fusionnés."
 * ```
 */
object GuideLiveStatus {
    /**
     * Ten minutes in milliseconds. The test in effectiveState is strict, so exactly 600_000 ms
     * elapsed still stays RUNNING.
     */
    const val RUNNING_STALE_MS = 10 * 60_000L

    /** Une source de guide réduite à ce qu'il faut pour le statut. */
    data class Source(val label: String, val state: String, val text: String, val savedAtMillis: Long) {
        /**
         * States are matched as exact, case-sensitive strings. Any other value is neither running
         * nor ok.
         */
        val running: Boolean get() = state == "RUNNING"
        val ok: Boolean get() = state == "OK"
    }

    data class Progression(val label: String, val faits: Int, val total: Int)

    /**
     * RUNNING vieux de plus de [RUNNING_STALE_MS] => CANCELLED. [state] sinon inchangé.
     */
    fun effectiveState(state: String, startedAtMillis: Long, nowMillis: Long): String =
        if (state == "RUNNING" && nowMillis - startedAtMillis > RUNNING_STALE_MS) "CANCELLED" else state

    /** Progression de la source en cours, ou null s'il n'y en a aucune. */
    fun progression(sources: List<Source>): Progression? {
        // Only the first RUNNING source in list order is reported, even if several run.
        val active = sources.firstOrNull { it.running } ?: return null
        // Done counts OK sources and total counts every source, including the running one. For OK,
        // RUNNING and CANCELLED this gives 1/3.
        return Progression(active.label, sources.count { it.ok }, sources.size)
    }

    /** Ligne d'état live à afficher. [isStillMerging] = fusion toujours à terminer. */
    fun live(sources: List<Source>, isStillMerging: Boolean, formatInstant: (Long) -> String): String {
        // A running source wins over the merge flag, so the merge text shows only once nothing
        // runs.
        sources.firstOrNull { it.running }?.let { s -> return Tr.f("Mise à jour en cours : %1\$s · %2\$s", s.label, s.text) }
        if (isStillMerging) return Tr.t("Fusion du guide à terminer : les programmes sont téléchargés mais pas encore rattachés aux chaînes.")
        // This is the latest save among OK sources only. It is null when none is OK, including for
        // an empty list.
        val lastOk = sources.filter { it.ok }.maxOfOrNull { it.savedAtMillis }
        return if (lastOk != null) Tr.f("Guide à jour · dernière mise à jour : %1\$s", formatInstant(lastOk))
        else Tr.t("Aucune mise à jour du guide pour l’instant.")
    }

    /** Message « guides fusionnés » ; les paramètres ne changent pas le texte. */
    fun finished(sources: List<Source>, isStillMerging: Boolean): String =
        "✓ " + Tr.t("Les guides sont fusionnés.")
}
