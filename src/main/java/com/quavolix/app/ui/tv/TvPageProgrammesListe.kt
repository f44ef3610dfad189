/*
 * Keeps the channel list's "now playing" programmes and the selected channel's guide up to date.
 * refreshRowProgramsFromLocalCache takes a snapshot of the channels and loads their current
 * programmes on catalogWorker. applyRowProgramsOnUi then writes the results into page.rowPrograms
 * on the UI thread and schedules the next pass through programmerRelectureListe.
 * lireGuideDeLaChaine follows the same worker-then-UI-thread path for one channel's guide, and
 * also writes that channel's current programme into page.rowPrograms. At most one pass stays
 * pending on page.handler, tagged with RELECTURE_LISTE.
 */
package com.quavolix.app.ui.tv

import android.os.SystemClock
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.TvRepository

/**
 * Half-width of the window read around page.channelIndex for long lists. With 2000 channels and
 * index 1990, the window is 1690 until 2000, so 310 rows.
 */
private const val AUTOUR_DE_LA_CHOISIE = 300
private const val LISTE_ENTIERE_MAX = 1500
/**
 * Only the identity of this token matters: it tags the posted pass so removeCallbacksAndMessages
 * can cancel exactly that pass.
 */
private val RELECTURE_LISTE = Any()

private fun applyRowProgramsOnUi(
    page: TvPage,
    programs: Map<String, TvRepository.EpgProgram>?,
    catalogChannels: List<CatalogItem>,
    rowChannels: List<CatalogItem>,
) {
    // The page may have been released while the background query ran.
    if (page.released) return
    val rowIds = page.channels.map { it.externalId }
    // A null programs map means the query failed, so nothing is applied, but a new pass is still
    // scheduled below.
    if (programs != null &&
        RegleProgrammesListe.aAppliquer(
            catalogChannels.map { it.externalId },
            rowIds,
        )
    ) {
        val now = System.currentTimeMillis()
        // Only the rows that were queried are cleared, so entries outside the window and entries
        // written by the guide path survive.
        for (item in rowChannels) {
            page.rowPrograms.remove(item.externalId)
        }
        for ((id, program) in programs) {
            // Only programmes airing at now are kept, so a queried row whose programme has ended
            // stays empty until a later pass.
            if (RegleProgrammesListe.enCours(program.startMillis, program.endMillis, now)) {
                page.rowPrograms[id] = program
            }
        }
        page.channelAdapter?.notifyDataSetChanged()
        page.surListeChangee?.invoke()
    }
    // A new pass is scheduled whether or not anything was applied, which keeps the periodic
    // refresh running.
    programmerRelectureListe(page)
}

private fun scheduleListRefreshTick(page: TvPage) {
    // While the page is released or the host is paused, no query runs and the pass is simply
    // pushed back.
    if (page.released || page.hostPaused) {
        programmerRelectureListe(page)
        return
    }
    page.refreshRowProgramsFromLocalCache()
}

/**
 * Vide le guide affiché puis le relit en arrière-plan ; le résultat est ignoré
 * si la génération de flux a changé entre-temps.
 */
fun TvPage.lireGuideDeLaChaine(channel: CatalogItem, generation: Int) {
    val page = this
    // These are cleared at once so the previous channel's programmes are not kept as current while
    // the new guide loads.
    page.currentEpgPrograms = emptyList()
    page.currentProgram = null
    page.catalogWorker.execute {
        loadChannelGuide(page, generation, channel)
    }
}

private fun loadChannelGuide(page: TvPage, generation: Int, channel: CatalogItem) {
    // On failure the error is logged and the result falls back to an empty list (or an empty
    // label), so showChannelGuide always runs.
    val programs = runCatching { page.repository.cachedEpg(page.profile, channel) }
        .onFailure { Erreurs.noter("tv", "lire le guide de la chaîne", it) }
        .getOrDefault(emptyList())
    val source = runCatching { page.repository.epgSourceLabel(page.profile, channel) }
        .onFailure { Erreurs.noter("tv", "lire la source du guide de la chaîne", it) }
        .getOrDefault("").orEmpty()
    page.activity.runOnUiThread {
        showChannelGuide(page, generation, channel, source, programs)
    }
}

private fun showChannelGuide(
    page: TvPage,
    generation: Int,
    channel: CatalogItem,
    source: String,
    programs: List<TvRepository.EpgProgram>,
) {
    // If generation 3 was captured and the stream has since switched to generation 4, this stale
    // result is dropped.
    if (page.released || generation != page.streamSwitchGeneration) return
    page.currentEpgSourceLabel = source
    page.renderEpg(programs)
    // Writing the current programme here updates that channel's row without waiting for the next
    // list pass.
    page.currentProgramAt(programs)?.let { program ->
        page.rowPrograms[channel.externalId] = program
    }
    page.channelAdapter?.notifyDataSetChanged()
    page.surListeChangee?.invoke()
}

private fun programmerRelectureListe(page: TvPage) {
    page.handler.removeCallbacksAndMessages(RELECTURE_LISTE)
    if (page.released || page.channels.isEmpty()) return
    val now = System.currentTimeMillis()
    // The delay comes from the end times of the programmes now shown. postAtTime measures it on
    // the uptime clock.
    val fins = page.rowPrograms.values.map { it.endMillis }
    val delay = RegleProgrammesListe.prochaineLectureMs(now, fins)
    page.handler.postAtTime(
        Runnable { scheduleListRefreshTick(page) },
        RELECTURE_LISTE,
        SystemClock.uptimeMillis() + delay,
    )
}

fun TvPage.refreshRowProgramsFromLocalCache() {
    val page = this
    // Cancels any pending pass. The next one is scheduled by applyRowProgramsOnUi once this load
    // finishes.
    page.handler.removeCallbacksAndMessages(RELECTURE_LISTE)
    if (page.released || page.channels.isEmpty()) return
    // Au-delà de LISTE_ENTIERE_MAX chaînes, seule une fenêtre autour de la
    // chaîne choisie est relue.
    val channels = page.channels.toList()
    val rowChannels = if (channels.size <= LISTE_ENTIERE_MAX) {
        channels
    } else {
        val from = (page.channelIndex - AUTOUR_DE_LA_CHOISIE).coerceIn(0, channels.size)
        val to = (page.channelIndex + AUTOUR_DE_LA_CHOISIE).coerceIn(0, channels.size)
        channels.subList(from, to)
    }
    page.catalogWorker.execute {
        loadRowProgramsInBackground(page, rowChannels, channels)
    }
}

private fun loadRowProgramsInBackground(
    page: TvPage,
    rowChannels: List<CatalogItem>,
    catalogChannels: List<CatalogItem>,
) {
    val queryStart = SystemClock.elapsedRealtime()
    val programs = runCatching {
        page.repository.programmesEnCoursDeLaListe(page.profile, rowChannels, rowChannels)
    }
        .onFailure { Erreurs.noter("tv", "lire les programmes en cours de la liste", it) }
        .getOrNull()
    page.noteSlow("Programmes en cours de ${rowChannels.size} chaînes", queryStart)
    page.activity.runOnUiThread {
        applyRowProgramsOnUi(page, programs, catalogChannels, rowChannels)
    }
}
