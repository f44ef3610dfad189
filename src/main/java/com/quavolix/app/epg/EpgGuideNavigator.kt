/*
 * Tracks the EPG guide's selection as three values: a channel index, a program index and an anchor
 * time. Every call recomputes them against the channel list and the per-channel program map passed
 * in. The anchor time carries the horizontal position across channels: a vertical move first
 * stores the center of the selected program, then picks the program on the target channel that
 * airs at that time or lies nearest to it. reset, reselectCurrentChannel and restore rebuild the
 * state after data changes, and snapshot captures it for a later restore.
 */
package com.quavolix.app.epg

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.tv.EpgTime
import kotlin.math.abs

/**
 * Cœur de navigation TV du guide EPG.
 *
 * - HAUT/BAS changent de chaîne, même si la chaîne cible n’a pas de programme ;
 * - GAUCHE/DROITE naviguent entre les programmes de la chaîne sélectionnée ;
 * - le temps d’ancrage est conservé quand une chaîne n’a pas de programme.
 */
internal class EpgGuideNavigator {

    /**
     * An out-of-range channelIndex is tolerated by readers, because programsFor then yields an
     * empty list; -1 in programIndex means nothing is selected.
     */
    var channelIndex: Int = 0
        private set
    var programIndex: Int = NO_PROGRAM
        private set
    /**
     * Wall-clock time at construction, used only until reset, restore or a move replaces it.
     */
    var anchorTime: Long = System.currentTimeMillis()
        private set

    fun reset(
        channels: List<CatalogItem>,
        programsByChannel: Map<String, List<EpgGuideProgram>>,
        anchor: Long,
        preferredChannelId: String? = null,
    ) {
        anchorTime = anchor
        if (channels.isEmpty()) {
            channelIndex = 0
            programIndex = NO_PROGRAM
            return
        }
        // An unknown or null preferred id falls back to the current index. The coerce below keeps
        // it valid for a shorter list, for example index 7 with 3 channels becomes 2.
        val preferred = preferredChannelId
            ?.let { id -> channels.indexOfFirst { it.externalId == id }.takeIf { it >= 0 } }
        channelIndex = (preferred ?: channelIndex).coerceIn(0, channels.lastIndex)
        programIndex = nearestIndex(programsFor(channels, programsByChannel), anchor)
    }

    /**
     * Re-sélectionne la chaîne courante après un refresh. Contrairement à [reset], cette API
     * garde le temps courant tant qu’il est valide.
     */
    fun reselectCurrentChannel(
        channels: List<CatalogItem>,
        programsByChannel: Map<String, List<EpgGuideProgram>>,
        fallbackAnchor: Long,
    ) {
        if (channels.isEmpty()) {
            channelIndex = 0
            programIndex = NO_PROGRAM
            return
        }
        // The anchor time is kept across the refresh, and the program index is recomputed from it
        // on the refreshed list.
        channelIndex = channelIndex.coerceIn(0, channels.lastIndex)
        val refreshed = programsFor(channels, programsByChannel)
        val selected = refreshed.getOrNull(programIndex)
        if (selected != null && anchorTime <= 0L) {
            anchorTime = center(selected)
        }
        // Conserve le temps visible avant le refresh s’il est valide.
        val retainedAnchor = anchorTime.takeIf { it > 0L }
            ?: fallbackAnchor
        anchorTime = retainedAnchor
        programIndex = nearestIndex(refreshed, retainedAnchor)
    }

    fun restore(
        channels: List<CatalogItem>,
        programsByChannel: Map<String, List<EpgGuideProgram>>,
        snapshot: EpgGuideSnapshot,
        fallbackAnchor: Long,
    ) {
        val restoredIndex = snapshot.selectedChannelId
            ?.let { id -> channels.indexOfFirst { it.externalId == id }.takeIf { it >= 0 } }
        // There is no early return on an empty list here: lastIndex is then -1, and
        // coerceAtLeast(0) keeps the bounds 0..0 valid, since coerceIn throws when min exceeds
        // max.
        channelIndex = (restoredIndex ?: channelIndex).coerceIn(0, channels.lastIndex.coerceAtLeast(0))
        anchorTime = snapshot.anchorTime.takeIf { it > 0L } ?: fallbackAnchor
        val programs = programsFor(channels, programsByChannel)
        // An exact start-time match wins; otherwise the nearest program to the anchor is chosen.
        programIndex = snapshot.programStartMillis
            ?.let { start -> programs.indexOfFirst { it.startMillis == start }.takeIf { it >= 0 } }
            ?: nearestIndex(programs, anchorTime)
    }

    fun selectedProgram(
        channels: List<CatalogItem>,
        programsByChannel: Map<String, List<EpgGuideProgram>>,
    ): EpgGuideProgram? = programsFor(channels, programsByChannel).getOrNull(programIndex)

    fun snapshot(
        channels: List<CatalogItem>,
        programsByChannel: Map<String, List<EpgGuideProgram>>,
    ): EpgGuideSnapshot {
        val selected = selectedProgram(channels, programsByChannel)
        return EpgGuideSnapshot(
            selectedChannelId = channels.getOrNull(channelIndex)?.externalId,
            anchorTime = selected?.let(::center) ?: anchorTime,
            programStartMillis = selected?.startMillis,
        )
    }

    /**
     * Revient à la première chaîne depuis une autre chaîne, en conservant le temps du programme
     * sélectionné. Retourne false s’il y a moins de deux chaînes ou si la première est déjà active.
     */
    fun bouclerEnHaut(
        channels: List<CatalogItem>,
        programsByChannel: Map<String, List<EpgGuideProgram>>,
    ): Boolean {
        // Returns false without touching state on a single channel or when already at the top.
        if (channels.size < 2 || channelIndex == 0) return false
        selectedProgram(channels, programsByChannel)?.let { anchorTime = center(it) }
        channelIndex = 0
        programIndex = nearestIndex(programsFor(channels, programsByChannel), anchorTime)
        return true
    }

    /** HAUT/BAS : change de chaîne sans exiger de programme sur la chaîne cible. */
    fun moveVertical(
        channels: List<CatalogItem>,
        programsByChannel: Map<String, List<EpgGuideProgram>>,
        delta: Int,
    ): Boolean {
        if (channels.isEmpty()) return false
        val target = channelIndex + delta
        // There is no wrap-around: a target outside the list returns false and leaves all three
        // fields unchanged.
        if (target !in channels.indices) return false
        // Must run before channelIndex changes, because selectedProgram reads the current channel.
        selectedProgram(channels, programsByChannel)?.let { anchorTime = center(it) }
        channelIndex = target
        programIndex = nearestIndex(programsFor(channels, programsByChannel), anchorTime)
        return true
    }

    /**
     * Déplacement entre les programmes de la chaîne sélectionnée. En début/fin de liste, la
     * méthode retourne false.
     */
    fun moveHorizontal(
        channels: List<CatalogItem>,
        programsByChannel: Map<String, List<EpgGuideProgram>>,
        delta: Int,
    ): Boolean {
        val programs = programsFor(channels, programsByChannel)
        if (programs.isEmpty()) return false
        // With no current selection, the first press only selects the program nearest the anchor
        // and ignores delta. It returns true because the list is non-empty.
        if (programIndex !in programs.indices) {
            programIndex = nearestIndex(programs, anchorTime)
            return programIndex >= 0
        }
        val target = programIndex + delta
        // Stops at the first and last program rather than crossing to another channel.
        if (target !in programs.indices) return false
        programIndex = target
        anchorTime = center(programs[target])
        return true
    }

    /**
     * A missing channel and a channel with no map entry both give an empty list.
     */
    private fun programsFor(
        channels: List<CatalogItem>,
        programsByChannel: Map<String, List<EpgGuideProgram>>,
    ): List<EpgGuideProgram> = channels.getOrNull(channelIndex)?.externalId
        ?.let(programsByChannel::get)
        .orEmpty()

    /**
     * Index du programme en cours à [target], sinon celui dont le centre est le plus proche de
     * [target].
     */
    private fun nearestIndex(programs: List<EpgGuideProgram>, target: Long): Int {
        if (programs.isEmpty()) return NO_PROGRAM
        // A non-negative result is the program whose start/stop interval covers target.
        val current = EpgTime.indexEnCours(
            programs,
            target,
            { it.startMillis },
            { it.stopMillis },
        )
        if (current >= 0) return current
        // Falls back to the smallest distance between center and target, and ties go to the
        // earlier index. With centers at 10:00 and 12:00 and a target of 11:30, index 1 is chosen.
        return programs.indices.minByOrNull { index ->
            abs(center(programs[index]) - target)
        } ?: NO_PROGRAM
    }

    private fun center(program: EpgGuideProgram): Long {
        // A negative duration is clamped to zero, so the center is the start. For a program from
        // 20:00 to 21:30, the center is 20:45.
        val duration = (program.stopMillis - program.startMillis).coerceAtLeast(0L)
        return program.startMillis + duration / 2L
    }

    private companion object {
        const val NO_PROGRAM = -1
    }
}
