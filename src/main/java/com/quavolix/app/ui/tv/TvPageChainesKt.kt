/*
 * Drives the live-TV channel screen: categories and then the channels of the selected category are
 * read on catalogWorker, and the results are posted back to the UI thread. A result is applied
 * only if channelListGeneration has not moved on since the load began, so a newer load always
 * wins. With DefinitionChoice.ALL, a 300-item head is shown first, and the full list replaces it
 * later only if it extends that head. Playback goes through playCurrentChannel, which bumps
 * streamSwitchGeneration, optionally waits, waits for the provider API to go idle and then hands
 * the candidate URLs to playerEngine in startStream. Zapping, favourites and EPG rendering all
 * reuse this path and the shared page state.
 */
@file:JvmName("TvPageChainesKt")

package com.quavolix.app.ui.tv

import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.cast.CastEnvoi
import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.hote.RegleRouvrirDirect
import com.quavolix.app.i18n.Tr
import com.quavolix.app.maintenance.DeviceClass
import com.quavolix.app.maintenance.MediaCatalogBridge
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.petitebox.PetiteBox
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.catalogue.RegleListeCatalogue
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.marvin.lancerSurFil
import com.quavolix.app.ui.settings.OrganizationMenu
import com.quavolix.app.zapping.Zapping
import com.quavolix.app.zapping.ZappingAide
import com.quavolix.app.zapping.zappingAfficherLogo
import java.util.Date
import java.util.Locale

/**
 * Provider names come first, and the current categories override them for the same id. Category
 * names are uppercased in applyCategories, so original {"12": "Sport"} plus a current category 12
 * gives "SPORT". If the provider read fails, only the current categories remain.
 */
fun TvPage.categoryNamesById(): Map<String, String> {
    val originalNames = runCatching { repository.originalCategoryNames(profile) }
        .onFailure { Erreurs.noter("tv", "lire les noms des catégories", it) }
        .getOrDefault(emptyMap())
    // Map plus keeps the right-hand value on duplicate keys, which is why the current names must
    // be on the right.
    return originalNames + categories.associateBy({ it.externalId }, { it.name })
}

/** Relit la liste complète après son début ; le délai est plus long sur les appareils modestes. */
fun TvPage.completeChannelList(categoryId: String?, generation: Int) {
    // The later read competes with the first list for the device, so it waits longer on low-end
    // hardware.
    val delay = if (DeviceClass.isLowEnd(activity)) 4000L else 1500L
    handler.postDelayed({ completeChannelListTask(categoryId, generation) }, delay)
}

private fun TvPage.completeChannelListTask(categoryId: String?, generation: Int) {
    // A category change while waiting bumps channelListGeneration and silently drops this
    // follow-up.
    if (released || generation != channelListGeneration) return
    catalogWorker.execute { readRemainingChannels(categoryId, generation) }
}

private fun TvPage.readRemainingChannels(categoryId: String?, generation: Int) {
    // Checked again on the worker because the queue may have run other loads in the meantime.
    if (released || generation != channelListGeneration) return
    val startedAt = SystemClock.elapsedRealtime()
    // On failure nothing is applied, so the head list and its "+" count stay as they are.
    val fullList = runCatching { readChannels(categoryId) }
        .onFailure { Erreurs.noter("tv", "lire la suite de la liste", it) }
        .getOrNull() ?: return
    noteSlow("Liste TV : ${fullList.size} chaînes lues (suite)", startedAt)
    activity.runOnUiThread { applyRefreshedChannels(generation, fullList) }
}

private fun TvPage.applyRefreshedChannels(generation: Int, fullList: List<CatalogItem>) {
    // Runs on the UI thread, where the generation may have changed since the worker read finished.
    if (released || generation != channelListGeneration) return
    val currentChannels = channels
    // The full list must start with exactly the channels already shown. For example, a 300-item
    // head whose ids match the first 300 of a 1200-item list is replaced. A shorter or reordered
    // list is ignored, so the cursor and the playing index stay valid.
    if (currentChannels.size > fullList.size) return
    if (!currentChannels.indices.all { index -> currentChannels[index].externalId == fullList[index].externalId }) return
    channels = fullList
    channelCount.text = fullList.size.toString()
    channelAdapter?.notifyDataSetChanged()
    // The new rows past the head need their programme text from the local cache.
    refreshRowProgramsFromLocalCache()
}

fun TvPage.epgRow(program: TvRepository.EpgProgram): View {
    // Current means equal to the programme currentProgramAt picks from currentEpgPrograms, so
    // renderEpg must set that list before it builds the rows.
    val current = program == currentProgramAt(currentEpgPrograms)
    val row = LinearLayout(activity).apply {
        id = View.generateViewId()
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = true
        isFocusableInTouchMode = false
        tag = if (current) "current" else null
        background = ui.roundedBackground(if (current) softBg() else Color.TRANSPARENT, 9f)
        setPadding(ui.vw(0.004f), 0, ui.vw(0.004f), 0)
        // The highlight border is redrawn on every focus change, and the row falls back to its
        // current or transparent look when focus leaves.
        setOnFocusChangeListener { view, hasFocus -> this@epgRow.updateEpgRowBackground(current, hasFocus, view) }
    }
    row.addView(TextView(activity).apply {
        // A programme with no start time shows an empty time column.
        text = program.startMillis?.let { timeFormat.format(Date(it)) }.orEmpty()
        setTextColor(if (current) ui.highlightTextColor() else AppTheme.ink(Color.rgb(102, 118, 150)))
        this@epgRow.pageText(this, 0.017f)
        if (current) setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
    }, LinearLayout.LayoutParams(ui.vw(0.055f), LinearLayout.LayoutParams.WRAP_CONTENT))
    row.addView(TextView(activity).apply {
        text = program.title
        setTextColor(if (current) ui.highlightTextColor() else AppTheme.ink(Color.rgb(69, 79, 99)))
        this@epgRow.pageText(this, 0.017f)
        if (current) setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        maxLines = 1
    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    row.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        ui.vh(0.03f)
    )
    return row
}


/**
 * Focus takes priority over being current, and only a focused row gets the 1-wide highlight
 * border.
 */
private fun TvPage.updateEpgRowBackground(current: Boolean, hasFocus: Boolean, row: View) {
    row.background = when {
        hasFocus -> ui.roundedBackground(softBg(), 9f, ui.highlightColor(), 1)
        current -> ui.roundedBackground(softBg(), 9f)
        else -> ui.roundedBackground(Color.TRANSPARENT, 9f)
    }
}


private fun TvPage.loadCategoriesTask() {
    // The local favourites pseudo-category is always inserted first, even when the provider
    // categories fail to load.
    val favoritesCategory = CatalogCategory("__quavolix_local_favorites__", Tr.t("♥ Favoris"))
    val providerCategories = runCatching { repository.categories(profile) }
        .onFailure { Erreurs.noter("tv", "lire les catégories", it) }
        .getOrDefault(emptyList())
    val loadedCategories = listOf(favoritesCategory) + providerCategories
    // A channel requested from outside decides the starting category through its own category. If
    // the channel is not found, the starting category stays null.
    val initialChannel = pendingInitialChannelId?.let { repository.findByExternalId(profile, it) }
    var initialCategoryId: String? = if (pendingInitialChannelId != null) {
        initialChannel?.categoryExternalId
    } else {
        // Otherwise the remembered category is used, unless it is blank or parentally locked for
        // LIVE.
        prefs.getString(lastCategoryPrefKey, null)
            ?.takeUnless { it.isBlank() }
            ?.takeUnless {
                ParentalLock.lockedLists(activity, repository.providerKey(profile), "LIVE").contains(it)
            }
    }

    // Only on the first load without an external request does the last watched channel from
    // history get a say in the starting category.
    if (pendingInitialChannelId == null && !startupSelectionApplied) {
        val last = runCatching { historyStore.tv(repository.providerKey(profile))?.id }.getOrNull()
        val channel = if (last != null) {
            runCatching { repository.findByExternalId(profile, last) }
                .onFailure { Erreurs.noter("tv", "retrouver la dernière chaîne regardée", it) }
                .getOrNull()
        } else null
        if (channel != null) {
            // La catégorie mémorisée n'est gardée que si elle contient la dernière chaîne regardée.
            val sameCategoryCanContainChannel = initialCategoryId.isNullOrBlank() ||
                initialCategoryId == channel.categoryExternalId ||
                runCatching {
                    // Only the favourites list and ids starting with "__easy_" are read to check
                    // membership. Any other remembered category that differs from the channel's
                    // own counts as not containing it. For example, remembered "5" and a channel
                    // in "7" switch to "7".
                    if (initialCategoryId == "__quavolix_local_favorites__" ||
                        initialCategoryId.orEmpty().startsWith("__easy_")
                    ) {
                        readChannels(initialCategoryId).any { it.externalId == last }
                    } else {
                        false
                    }
                }.onFailure { Erreurs.noter("tv", "lire la liste mémorisée", it) }.getOrDefault(false)
            if (!sameCategoryCanContainChannel) initialCategoryId = channel.categoryExternalId
            // Kept for applyLoadedChannels, which selects this channel on the first automatic
            // start.
            startupLastChannelId = last
        }
    }
    activity.runOnUiThread { applyCategories(loadedCategories, initialCategoryId) }
}

private fun TvPage.applyCategories(
    loadedCategories: List<CatalogCategory>,
    initialCategoryId: String?
) {
    if (released) return
    // Names are stored uppercased in the Tr locale, which is what categoryNamesById and
    // showCategoryMenu later see.
    categories = loadedCategories.map { it.copy(name = it.name.uppercase(Tr.locale())) }
    // The index is shifted by one because position 0 is the entry used when no id matches. The
    // favourites category at list position 0 becomes categoryIndex 1, and an unknown id gives 0.
    categoryIndex = initialCategoryId
        ?.let { id -> loadedCategories.indexOfFirst { it.externalId == id }.takeIf { it >= 0 }?.plus(1) ?: 0 }
        ?: 0
    // The resolved selection is saved, so a fallback to 0 replaces a stale or locked remembered
    // id.
    rememberCategory(selectedCategoryId())
    updateCategoryLabel()
    loadChannels(selectedCategoryId())
}

fun TvPage.loadChannels(categoryId: String?) {
    // Every call starts a new generation, and results of earlier calls are then discarded by
    // applyLoadedChannels.
    val generation = ++channelListGeneration
    showPreviewLoading()
    catalogWorker.execute { loadChannelsTask(generation, categoryId) }
}

private fun TvPage.loadChannelsTask(generation: Int, categoryId: String?) {
    val startedAt = SystemClock.elapsedRealtime()
    val startupLastId = runCatching { historyStore.tv(repository.providerKey(profile))?.id }
        .getOrNull()
    // An external channel request takes precedence over the history's last channel as the id
    // handed to channelsHead.
    val requiredChannelId = pendingInitialChannelId ?: startupLastId
    // Pour « toutes définitions », seul le début de la liste est lu d'abord.
    val initialPreview = if (
        categoryId != "__quavolix_local_favorites__" && definitionChoice == DefinitionChoice.ALL
    ) {
        runCatching {
            repository.channelsHead(profile, categoryId, 300, requiredChannelId)
        }.onFailure { Erreurs.noter("tv", "lire le début de la liste", it) }.getOrNull()
    } else null
    // The follow-up read is scheduled only when the head reached the 300 limit. For example, 120
    // channels means the head was already the whole list, while exactly 300 still triggers one
    // more read.
    val shouldCompleteList = initialPreview != null && initialPreview.size >= 300
    // A null preview (favourites, another definition choice, or a failed head read) falls back to
    // the filtered full read. If that read also fails, the result is an empty list.
    val loadedChannels = initialPreview ?: runCatching { readChannels(categoryId) }
        .onFailure { Erreurs.noter("tv", "lire la liste des chaînes", it) }
        .getOrDefault(emptyList())
    // The identity hash modulo 10 000 tells log lines of different page instances apart.
    noteSlow("Liste TV (page n°${System.identityHashCode(this) % 10_000}) : ${loadedChannels.size} chaînes lues", startedAt)
    if (shouldCompleteList) completeChannelList(categoryId, generation)
    activity.runOnUiThread { applyLoadedChannels(generation, loadedChannels, startupLastId, shouldCompleteList) }
}

private fun TvPage.applyLoadedChannels(
    generation: Int,
    loadedChannels: List<CatalogItem>,
    startupLastId: String?,
    shouldCompleteList: Boolean
) {
    if (released || generation != channelListGeneration) return
    // The request to focus the list after a choice is consumed here, whatever the outcome.
    val startupFocusWasRequested = focusListeApresChoix
    focusListeApresChoix = false
    channels = loadedChannels
    favoriteButton?.isEnabled = loadedChannels.isNotEmpty()
    rowPrograms.clear()
    val initialChannelId = pendingInitialChannelId
    // An external channel missing from the loaded list empties the screen instead of silently
    // falling back to another channel.
    if (initialChannelId != null && loadedChannels.none { it.externalId == initialChannelId }) {
        // Une chaîne externe est valable seulement si elle existe réellement dans le catalogue courant.
        pendingInitialChannelId = null
        channels = emptyList()
        val adapter = ChannelAdapter()
        channelList.adapter = adapter
        channelAdapter = adapter
        favoriteButton?.isEnabled = false
        showPreviewStatus(Tr.t("Chaîne indisponible dans le catalogue local"))
        return
    }
    val alreadyInitializedStartup = startupSelectionApplied
    // An external request wins. Otherwise the history's last id is used, except on the first start
    // with startOnFirstChannel, where the cursor starts at 0 and the startup branch below picks
    // the stored channel.
    val effectiveLastChannelId = initialChannelId
        ?: if (alreadyInitializedStartup || !startOnFirstChannel) startupLastId else null
    pendingInitialChannelId = null
    // An id that is not in the list gives indexOfFirst -1, which is clamped to the first channel.
    channelIndex = effectiveLastChannelId?.let { lastId ->
        loadedChannels.indexOfFirst { it.externalId == lastId }.coerceAtLeast(0)
    } ?: 0
    if (!alreadyInitializedStartup) startupSelectionApplied = true
    playingChannelIndex = -1
    // The "+" marks a count that covers only the head still waiting to be completed.
    channelCount.text = loadedChannels.size.toString() + if (shouldCompleteList) "+" else ""
    val adapter = ChannelAdapter()
    channelList.adapter = adapter
    channelAdapter = adapter
    
    if (loadedChannels.isNotEmpty()) {
        channelList.setSelection(channelIndex.coerceIn(0, loadedChannels.lastIndex))
        channelList.setItemChecked(channelIndex.coerceIn(0, loadedChannels.lastIndex), true)
    }
    // An empty list stops playback and clears every programme field and the modern guide.
    if (loadedChannels.isEmpty()) {
        currentStreamUrl = null
        playerEngine.stop()
        programTitle.text = Tr.t("Aucune chaîne dans cette liste")
        startTime.text = ""
        endTime.text = ""
        progress.progress = 0
        renderEpg(emptyList())
        showPreviewStatus(Tr.t("Aucune chaîne"))
        modernGuide?.render(0, emptyList(), emptyMap(), 0L, -1, -1)
    } else {
        updateChannelSelection(scroll = true)
        if (hostPaused) {
            // While the host is paused nothing plays, and this flag decides whether to play on
            // resume. On the very first start with startOnFirstChannel, the answer is always yes.
            resumeAfterHostPause = if (alreadyInitializedStartup || !startOnFirstChannel) automaticPlaybackAllowed() else true
            showPreviewStatus(Tr.t("Lecture suspendue"))
        } else if (!alreadyInitializedStartup && startOnFirstChannel && initialChannelId == null) {
            // The first automatic start selects the last watched channel found by
            // loadCategoriesTask, or else channel 0, and then clears that memory so it is used
            // only once.
            val storedLastId = startupLastChannelId
            val storedIndex = storedLastId
                ?.let { id -> loadedChannels.indexOfFirst { it.externalId == id }.takeIf { it >= 0 } }
            startupLastChannelId = null
            channelIndex = storedIndex ?: 0
            updateChannelSelection(scroll = true)
            // After a recent server refusal, the automatic start is held back until the user picks
            // a channel.
            if (recentAccessRefusal()) {
                showPreviewStatus(
                    Tr.t("Lecture automatique suspendue après un refus du serveur. Choisissez une chaîne puis OK.")
                )
            } else {
                fullscreenWhenPlayingIndex = -1
                playCurrentChannel()
            }
        } else if (
            (automaticPlaybackAllowed() && !apercuSeulementPleinEcran()) || initialChannelId != null
        ) {
            // For an external request, RegleRouvrirDirect decides whether to reopen fullscreen.
            // Setting fullscreenWhenPlayingIndex makes startStream open it once this channel
            // actually starts.
            if (initialChannelId != null && RegleRouvrirDirect.pleinEcran(
                    fullscreenWhenPlayingIndex,
                    onLeaveFullscreen != null
                )
            ) {
                fullscreenWhenPlayingIndex = channelIndex
            }
            playCurrentChannel()
        } else {
            showPreviewStatus(Tr.t("Démarrage local • choisissez une chaîne puis OK pour lire"))
        }
        // Focus is posted so it runs after the new adapter has laid out its rows.
        if (!alreadyInitializedStartup && (startupFocusRequested || categorySelect.isFocused)) {
            channelList.post { focusChannelListIfAvailable() }
        }
        if (startupFocusWasRequested && categorySelect.isFocused) {
            channelList.post { focusChannelIfCategoryFocused() }
        }
        refreshRowProgramsFromLocalCache()
        refreshModernGuide()
    }
}

/**
 * Unlike focusChannelIfCategoryFocused, this also acts when startup focus was requested and the
 * category selector is not focused.
 */
private fun TvPage.focusChannelListIfAvailable() {
    if (!released && channels.isNotEmpty() && (startupFocusRequested || categorySelect.isFocused)) {
        channelIndex = channelIndex.coerceIn(0, channels.lastIndex)
        channelList.setSelection(channelIndex)
        (vueListe ?: channelList).requestFocus()
        // The remembered position lets focus navigation return to this row of the content area.
        focusNavigation.remember("CONTENT", channelList, channelIndex)
    }
}


private fun TvPage.focusChannelIfCategoryFocused() {
    if (!released && channels.isNotEmpty() && categorySelect.isFocused) {
        channelIndex = channelIndex.coerceIn(0, channels.lastIndex)
        channelList.setSelection(channelIndex)
        (vueListe ?: channelList).requestFocus()
        focusNavigation.remember("CONTENT", channelList, channelIndex)
    }
}

/**
 * Logging errors are swallowed so a refusal report never disturbs playback.
 */
fun TvPage.logRefusal(message: String) {
    runCatching {
        ActivityLog(activity).record(ActivityLog.Event.TV_ACCESS_REFUSED, message)
    }
}

fun TvPage.noteSlow(what: String, startedAt: Long) {
    // Uses elapsedRealtime, like the callers' startedAt, so clock changes do not distort the
    // duration.
    val dureeMs = SystemClock.elapsedRealtime() - startedAt
    // Seules les lectures lentes sont journalisées.
    if (dureeMs < 1500L) return
    runCatching {
        val log = ActivityLog(activity)
        // The French locale gives a comma decimal: 2345 ms is logged as "2,3 s".
        val duree = String.format(Locale.FRANCE, "%.1f s", dureeMs / 1000.0)
        DeviceClass.isLowEnd(activity)
        log.record(ActivityLog.Event.LOCAL, "$what en $duree · ${DeviceClass.summary}")
    }
}

fun TvPage.okOnChannel(index: Int) {
    channelIndex = index
    updateChannelSelection(false)
    // OK on the channel already playing with a known stream opens fullscreen instead of restarting
    // it.
    if (index == playingChannelIndex && !currentStreamUrl.isNullOrBlank()) openFullscreen()
    else lancerChaineChoisie()
}

fun TvPage.openWhenProviderIdle(
    channel: CatalogItem,
    channelName: String,
    channelIndex: Int,
    generation: Int,
    waitedMs: Long
) {
    // A newer stream switch, a cursor move, a pause or a release ends the retry chain.
    if (released || hostPaused || generation != streamSwitchGeneration || channelIndex != this.channelIndex) return
    // If the gate itself fails, the provider is treated as idle so playback is not blocked.
    val idle = runCatching { ProviderNetworkGate.isApiIdle() }.getOrDefault(true)
    if (!idle) {
        // Background catalogue work is asked to yield on every attempt that finds the provider
        // busy.
        runCatching { MediaCatalogBridge.yieldBackgroundToPlayback() }
        // Attend la fin des échanges avec le fournisseur, 90 s au plus, en réessayant chaque seconde.
        if (!idle && waitedMs < 90_000L) {
            val message = Tr.f(
                "Attente de la fin des échanges d’quavoLix avec le fournisseur… %1\$d s",
                waitedMs / 1_000L
            )
            showPreviewStatus(message)
            showFullscreenStatus(message)
            handler.postDelayed({
                openWhenProviderIdle(channel, channelName, channelIndex, generation, waitedMs + 1_000L)
            }, 1_000L)
            return
        }
    }
    startStream(channel, channelName, channelIndex)
}

fun TvPage.playCurrentChannel(delayMs: Long = 0L) {
    // No stream is started while the host is paused or after release.
    if (released || hostPaused) return
    if (retour.isOpen()) retour.fermer(false)
    networkRetryChannelId = null
    handler.removeCallbacks(liveReconnectNotice)
    liveReconnectAttempt = 0
    val channel = channels.getOrNull(channelIndex) ?: return
    if (fullscreenOverlay != null) zappingAfficherLogo(channel)
    val requestedChannelIndex = channelIndex
    // The previous channel changes only when a different channel starts, so replaying the same one
    // keeps zapToPrevious working.
    if (channel.externalId != lastPlayedChannelId) {
        previousPlayedChannelId = lastPlayedChannelId
        lastPlayedChannelId = channel.externalId
    }
    // The new generation cancels any delayed start or idle wait still pending for an earlier
    // channel.
    val generation = ++streamSwitchGeneration
    streamSwitchPending = true
    playingChannelIndex = -1
    currentStreamUrl = null
    updateChannelSelection(scroll = false)
    val channelName = NomChaine.affiche(channel)
    programTitle.text = Tr.f("En direct • %1\$s", channelName)
    startTime.text = ""
    endTime.text = ""
    progress.progress = 0
    // Stops at once when the channel has no stream address, before the guide is read or the player
    // waits.
    if (repository.streamCandidates(profile, channel).isEmpty()) {
        streamSwitchPending = false
        playerEngine.stop()
        showPreviewStatus(Tr.t("Adresse de flux indisponible"))
        return
    }
    lireGuideDeLaChaine(channel, generation)
    channelAdapter?.notifyDataSetChanged()
    showPreviewLoading()
    val start = Runnable { playChannelIfCurrent(generation, requestedChannelIndex, channel, channelName) }
    // When PetiteBox is active, a start is always delayed by at least 1200 ms, even if the caller
    // asked for none.
    val safeDelay = if (PetiteBox.actif(activity)) maxOf(delayMs, 1_200L) else delayMs
    if (safeDelay > 0L) handler.postDelayed(start, safeDelay) else start.run()
}

private fun TvPage.playChannelIfCurrent(
    generation: Int,
    channelIndex: Int,
    channel: CatalogItem,
    channelName: String
) {
    // The delayed start is dropped if another channel was chosen or the cursor moved during the
    // delay.
    if (!released && generation == streamSwitchGeneration && channelIndex == this.channelIndex) {
        openWhenProviderIdle(channel, channelName, channelIndex, generation, 0L)
    }
}

/**
 * Favourites are resolved id by id through the repository and then ordered by organize. Any other
 * id, including null, goes straight to repository.channels.
 */
fun TvPage.readAllChannels(categoryId: String?): List<CatalogItem> =
    if (categoryId == "__quavolix_local_favorites__") repository.organize(
        profile, favoriteStore.items(CatalogKind.LIVE) { id: String -> findChannelByExternalId(id) }
    ) else repository.channels(profile, categoryId)

private fun TvPage.findChannelByExternalId(externalId: String): CatalogItem? = repository.findByExternalId(profile, externalId)

/**
 * The definition filter needs category names, which are read again on every call.
 */
fun TvPage.readChannels(categoryId: String?): List<CatalogItem> =
    DefinitionFilter.apply(readAllChannels(categoryId), definitionChoice, categoryNamesById())

fun TvPage.rememberCategory(categoryId: String?) {
    // A null category is stored as an empty string, which loadCategoriesTask treats as nothing
    // remembered.
    prefs.edit().putString(lastCategoryPrefKey, categoryId.orEmpty()).apply()
    // Each category change also schedules a backup of the preferences.
    BackupCoordinator.schedule(activity)
}

fun TvPage.renderEpg(programs: List<TvRepository.EpgProgram>) {
    // Must be set before the rows are built, because epgRow compares each row against it.
    currentEpgPrograms = programs
    epgSourceText.text = currentEpgSourceLabel
    currentProgram = currentProgramAt(programs)
    val current = currentProgram
    if (current != null) {
        val start = current.startMillis?.let { timeFormat.format(Date(it)) }.orEmpty()
        val end = current.endMillis?.let { timeFormat.format(Date(it)) }.orEmpty()
        programTitle.text = current.title
        startTime.text = start
        endTime.text = end
    } else {
        programTitle.text = Tr.t("Programme indisponible")
        startTime.text = ""
        endTime.text = ""
    }
    updateProgress()
    updateModernPreviewInfo()
    epgList.removeAllViews()
    // Only the window chosen by the repository is listed, while the current programme is still
    // taken from the full list.
    val rows = repository.window(programs)
    if (rows.isEmpty()) {
        epgList.addView(TextView(activity).apply {
            text = Tr.t("EPG non disponible pour cette chaîne")
            setTextColor(AppTheme.ink(Color.rgb(125, 139, 166)))
            this@renderEpg.pageText(this, 0.017f)
            includeFontPadding = false
            gravity = Gravity.CENTER_VERTICAL
            setPadding(ui.vw(0.004f), ui.vh(0.004f), 0, 0)
        })
    } else {
        rows.forEach { epgList.addView(epgRow(it)) }
    }
}

fun TvPage.retourDepuisListeChaines() {
    // Back from the grid either goes to the first channel or leaves for the category selector, as
    // decided by RegleListeCatalogue for the current index.
    if (channels.isNotEmpty() && RegleListeCatalogue.retourDepuisGrille(channelIndex) == RegleListeCatalogue.Retour.PREMIER_TITRE) {
        channelList.setSelection(0)
        channelList.requestFocus()
    } else categorySelect.requestFocus()
}

fun TvPage.showCategoryMenu() {
    val categoryId = selectedCategoryId()
    // Names here are already uppercased. Without a matching id, the "all channels" title is
    // uppercased the same way.
    val categoryTitle = categoryId
        ?.let { id -> categories.firstOrNull { it.externalId == id }?.name }
        ?: Tr.t("Toutes les chaînes").uppercase(Tr.locale())
    // The categories are reloaded after any change made in the menu, unless the page was released.
    OrganizationMenu.forCategory(activity, profile, CatalogKind.LIVE, categoryId, categoryTitle) { reloadCategoriesIfActive() }
}

private fun TvPage.reloadCategoriesIfActive() {
    if (!released) loadCategories()
}

fun TvPage.loadCategories() {
    showPreviewLoading()
    catalogWorker.execute { loadCategoriesTask() }
}

fun TvPage.showChannelMenu(index: Int) {
    // An out-of-range index is ignored. Moving the cursor first makes toggleFavorite act on this
    // channel.
    val channel = channels.getOrNull(index) ?: return
    channelIndex = index
    OrganizationMenu.forChannel(
        activity,
        profile,
        channel.externalId,
        NomChaine.affiche(channel),
        favoriteStore.contains(CatalogKind.LIVE, channel.externalId),
        { toggleFavorite() },
        { reloadCategoriesIfActive() },
        listOf(
            Pair(Tr.t("✎  Corriger le nom ou le guide"), { crayonChaine(channel) }),
            Pair(Tr.t("▦  Guide pas bon ?"), { guidePasBon(channel) }),
            Pair(Tr.t("☰  Mes chaînes et leurs guides"), { mesChainesEtGuides(channel) }),
            Pair(Tr.t("ⓘ  D'où vient ce guide ?"), { origineGuide(channel) }),
            Pair(Tr.t("◼  Écran éteint"), { eteindreEcranSurChaine(index) })
        )
    )
}

fun TvPage.startStream(channel: CatalogItem, channelName: String, channelIndex: Int) {
    // If the cast check declines, the switch ends without playing, and the pending flag is cleared
    // so the page is not left waiting.
    if (!CastEnvoi.avantLecture(activity)) {
        streamSwitchPending = false
        return
    }
    val alternatives = repository.streamCandidates(profile, channel)
    // Only the first candidate is shown as the current URL. The whole list goes to the player.
    val url = alternatives.firstOrNull()
    if (url.isNullOrBlank()) {
        streamSwitchPending = false
        showPreviewStatus(Tr.t("Adresse de flux indisponible"))
        return
    }
    this.playingChannelIndex = channelIndex
    currentStreamUrl = url
    streamSwitchPending = false
    updateChannelSelection(scroll = false)
    showPreviewLoading()
    // History is written only once a stream really starts, which is what loadChannelsTask and
    // zapToPrevious later read.
    historyStore.recordTv(channel, channelName, repository.providerKey(profile))
    playerEngine.play(alternatives)
    preparerEnvoiTele(channel)
    nomChaineBilan = channelName
    retour.verifier(channel, this.catalogWorker) { updateRetourControlsAction() }
    // A pending fullscreen request is consumed once and opens fullscreen only if no overlay is
    // showing.
    val openRequestedFullscreen = fullscreenWhenPlayingIndex == channelIndex
    fullscreenWhenPlayingIndex = -1
    if (openRequestedFullscreen && fullscreenOverlay == null) openFullscreen()
}

private fun TvPage.updateRetourControlsAction() = updateRetourControls()

fun TvPage.stepChannel(delta: Int) {
    if (channels.isEmpty()) return
    val listSize = channels.size
    // Zapping counts from the playing channel when there is one, and otherwise from the cursor.
    val current = if (playingChannelIndex in 0 until listSize) playingChannelIndex else channelIndex
    // A null step from zapping means nothing happens. Avertir only reports the end of the list.
    when (val step = zapping.pas(current, delta, channels.size) ?: return) {
        is Zapping.Pas.Avertir -> {
            val avertissement = ZappingAide.avertissement(step.finDeListe)
            if (fullscreenOverlay != null) flashFullscreenStatus(avertissement) else showPreviewStatus(avertissement)
        }
        is Zapping.Pas.Aller -> {
            channelIndex = step.index
            updateChannelSelection(scroll = true)
            if (fullscreenOverlay != null) {
                channels.getOrNull(channelIndex)?.let { flashFullscreenStatus(NomChaine.affiche(it)) }
            }
            // Each step bumps streamSwitchGeneration, so quick repeated presses cancel the earlier
            // 500 ms starts and only the last channel plays.
            playCurrentChannel(delayMs = 500L)
        }
    }
}

fun TvPage.streamFormatOf(url: String?): String {
    // "…/live.M3U8?t=1" gives "m3u8". A null URL or an empty suffix gives "?".
    val format = url?.substringAfterLast('.', "")?.substringBefore('?')?.lowercase(Locale.ROOT).orEmpty()
    return if (format.isBlank()) "?" else format
}

fun TvPage.toggleFavorite() {
    val channel = channels.getOrNull(channelIndex) ?: return
    // toggle returns true when the channel was added, and false when it was removed.
    val added = favoriteStore.toggle(CatalogKind.LIVE, listOf(channel.externalId))
    updateFavoriteButton()
    // Dans Favoris, retirer une chaîne la supprime tout de suite de la liste affichée.
    if (!added && selectedCategoryId() == "__quavolix_local_favorites__") {
        // Both generations are bumped so pending list loads and stream starts for the old list are
        // discarded.
        channelListGeneration++
        streamSwitchGeneration++
        streamSwitchPending = false
        playerEngine.stop()
        currentStreamUrl = null
        playingChannelIndex = -1
        val kept = ArrayList<CatalogItem>()
        channels.forEach { if (it.externalId != channel.externalId) kept += it }
        channels = kept
        // Keeps the cursor inside the shortened list. An emptied list leaves it at 0.
        channelIndex = channelIndex.coerceAtMost((channels.size - 1).coerceAtLeast(0))
        channelCount.text = channels.size.toString()
        channelAdapter?.notifyDataSetChanged()
        updateFavoriteButton()
        renderEpg(emptyList())
        showPreviewStatus(if (channels.isEmpty()) Tr.t("Aucun favori") else Tr.t("Choisissez une chaîne"))
        refreshModernGuide()
        if (channels.isNotEmpty()) {
            channelList.setSelection(channelIndex)
            channelList.requestFocus()
            onEpgDatabaseUpdated()
        }
    }
}

private fun TvPage.zapToPreviousChannelId(previousId: String?) {
    if (released) return
    // A null id means neither memory nor history had a previous channel.
    if (previousId == null) {
        zapStatus(Tr.t("Pas encore de chaîne précédente"))
        return
    }
    zapVersPrecedente(previousId)
}

fun TvPage.updateChannelSelection(scroll: Boolean) {
    updateFavoriteButton()
    // The adapter is refreshed before the checked row is set, so the marks match the new index.
    channelAdapter?.notifyDataSetChanged()
    // An index outside the list is tolerated, and only the non-list parts are updated.
    if (channelIndex in channels.indices) {
        channelList.setItemChecked(channelIndex, true)
        if (scroll) channelList.setSelection(channelIndex)
    }
    updateModernChannelHeader()
    majApercuCarte()
    surListeChangee?.invoke()
    // Posted so the first visible row is read after the list has scrolled.
    if (modernGuide != null) channelList.post { scheduleSnapChannelList() }
}

private fun TvPage.scheduleSnapChannelList() {
    val visibleStart = premiereLigneVisible()
    // The guide is refreshed only when the first visible row actually changed.
    if (!released && visibleStart >= 0 && visibleStart != modernVisibleStart) {
        modernVisibleStart = visibleStart
        refreshModernGuide()
    }
    // Removing the callback before posting it again means rapid calls snap only once, 150 ms after
    // the last one.
    handler.removeCallbacks(snapChannelList)
    handler.postDelayed(snapChannelList, 150L)
}

fun TvPage.updateFavoriteButton() {
    val channel = channels.getOrNull(channelIndex)
    favoriteButton?.isEnabled = channel != null
    // The label follows the channel under the cursor, which may not be the one playing.
    favoriteButton?.text = Tr.t(
        if (channel != null && favoriteStore.contains(CatalogKind.LIVE, channel.externalId)) "♥  Retirer" else "♡  Favoris"
    )
}

fun TvPage.zapStatus(message: String) {
    if (fullscreenOverlay != null) flashFullscreenStatus(message)
    else showPreviewStatus(message)
}

fun TvPage.zapToIndex(index: Int) {
    if (fullscreenOverlay != null) hideFullscreenStatus()
    channelIndex = index
    updateChannelSelection(scroll = true)
    playCurrentChannel()
}

fun TvPage.zapToNumber(number: Int) {
    // Numbers are 1-based: 3 plays index 2, and 0 or anything past the list size shows the message
    // with the channel count.
    val index = number - 1
    if (index in channels.indices) zapToIndex(index)
    else zapStatus(Tr.f("Pas de chaîne n° %1\$d dans cette liste (%2\$d chaînes)", number, channels.size))
}

fun TvPage.zapToPrevious() {
    val previousId = previousPlayedChannelId
    if (previousId != null) {
        // The in-memory previous channel is tried first, with no history read.
        zapVersPrecedente(previousId)
        return
    }
    // Sans chaîne précédente en mémoire, on la cherche dans l'historique.
    lancerSurFil(catalogWorker) { loadPreviousHistoryChannel() }
}

private fun TvPage.loadPreviousHistoryChannel() {
    val previousId = runCatching {
        // The history entry at index 1 is used, skipping the first one. Failures give null.
        historyStore.tvHistory(repository.providerKey(profile))
            .getOrNull(1)
            ?.id
    }.getOrNull()
    // The lookup runs on a worker, and the UI changes return to the main thread.
    activity.runOnUiThread { zapToPreviousChannelId(previousId) }
}

private fun TvPage.zapVersPrecedente(previousId: String) {
    // Only the current list is searched, so a previous channel from another category shows a
    // message instead.
    val index = channels.indexOfFirst { it.externalId == previousId }
    if (index < 0) zapStatus(Tr.t("La chaîne précédente n’est pas dans cette liste"))
    else zapToIndex(index)
}
