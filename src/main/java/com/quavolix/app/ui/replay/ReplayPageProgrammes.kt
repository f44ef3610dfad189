/*
 * Loads the replay channel list, then a channel's programmes, on a background executor and posts
 * each result back to the UI thread to update the status text, adapters and day lists. Every
 * request increments requestGeneration, and every callback compares the value it captured, so only
 * the latest request may touch the UI. A channel load that succeeds starts the programme load for
 * the first channel, which supersedes it. A first failure schedules one automatic retry after five
 * seconds; a second failure stores an error message and shows a retry button.
 */
package com.quavolix.app.ui.replay

import android.view.View
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.NomChaine
import java.util.concurrent.Executor

private val ReplayPage.worker: Executor
        get() = travailleur

fun ReplayPage.loadChannels(refresh: Boolean = false, attempt: Int = 0) {
        // The generation is taken before any work is queued, so a later call to this function or
        // to loadProgramsFor makes this result stale.
        val generation = ++requestGeneration
        loadingChannels = true
        channelsError = null
        setRetry(null)
        statusText.text =
            if (attempt == 0) Tr.t("Connexion au fournisseur…") else Tr.t("Nouvel essai…")
        updateProgramsEmpty()
        worker.execute {
            // Skips a request that was already superseded before the executor reached it.
            if (generation != requestGeneration) return@execute
            val result = runCatching {
                repository.loadChannels(refresh)
            }.onFailure { Erreurs.noter("replay", "lire les chaînes avec replay", it) }
            activity.runOnUiThread {
                if (released || generation != requestGeneration) return@runOnUiThread
                loadingChannels = false
                result.onSuccess { loaded ->
                    allChannels = loaded
                    this.channels = filteredChannels(loaded)
                    // No channel is shown yet; for a non-empty list, loadProgramsFor below sets
                    // channelIndex to 0.
                    channelIndex = -1
                    focusedChannelIndex = 0
                    channelAdapter.notifyDataSetChanged()
                    if (channels.isEmpty()) {
                        statusText.text =
                            Tr.t("Aucun replay annoncé par ce fournisseur")
                        renderDays(emptyList())
                    } else {
                        val warning =
                            if (repository.lastChannelsSource == "memoire ancienne") {
                                Tr.t("  (liste gardée, le fournisseur ne répond pas)")
                            } else {
                                ""
                            }
                        statusText.text = if (channels.size > 1) {
                            Tr.f("%1\$d chaînes avec replay%2\$s", channels.size, warning)
                        } else {
                            Tr.f("%1\$d chaîne avec replay%2\$s", channels.size, warning)
                        }
                        channelList.setSelection(0)
                        loadProgramsFor(0, focusList = false)
                    }
                }.onFailure { throwable ->
                    allChannels = emptyList()
                    channels = emptyList()
                    channelAdapter.notifyDataSetChanged()

                    if (attempt == 0 && !released) {
                        val seconds = 5L
                        statusText.text = Tr.f(
                            "%1\$s Nouvel essai dans %2\$d s…",
                            providerMessage(throwable),
                            seconds
                        )
                        loadingChannels = true
                        renderDays(emptyList())
                        // The retry runs only if no newer request has changed the generation
                        // during the five-second wait.
                        val retryGeneration = requestGeneration
                        handler.postDelayed(
                            { reloadChannelsIfCurrent(retryGeneration, refresh) },
                            1000L * seconds
                        )
                    } else {
                        // On the second failure the message is kept in channelsError and the
                        // status line is cleared, so the error state is what shows the message.
                        channelsError = providerMessage(throwable)
                        statusText.text = ""
                        renderDays(emptyList())
                        setRetry { retryLoadChannels() }
                    }
                }
            }
        }
}

private fun ReplayPage.reloadChannelsIfCurrent(generation: Int, refresh: Boolean) {
        if (!released && generation == requestGeneration) {
            loadChannels(refresh, 1)
        }
}

private fun ReplayPage.retryLoadChannels() {
        loadChannels(refresh = false, attempt = 1)
}

fun ReplayPage.loadProgramsFor(index: Int, focusList: Boolean, attempt: Int = 0) {
        val channel = channels.getOrNull(index) ?: return
        // This state is set before the fetch, so the list visuals already mark this channel while
        // its programmes load.
        channelIndex = index
        shownChannel = channel
        // Remembered only when the caller wants focus moved into the programmes, so focus can be
        // applied once the results arrive.
        pendingFocusChannel = if (focusList) index else -1
        loadingPrograms = true
        programsError = null
        setRetry(null)
        val generation = ++requestGeneration
        statusText.text =
            if (attempt == 0) {
                Tr.f("Chargement des programmes de %1\$s…", NomChaine.afficheEpg(channel.item))
            } else {
                Tr.f("Nouvel essai pour %1\$s…", channel.item.name)
            }
        refreshChannelVisuals()
        renderDays(emptyList())
        // The generation has already been incremented here, so whatever the cancelled request
        // returns is discarded by the generation check.
        repository.cancel()
        worker.execute { fetchPrograms(generation, channel, index, attempt) }
}

private fun ReplayPage.fetchPrograms(generation: Int, channel: ReplayRepository.ReplayChannel, index: Int, attempt: Int) {
        if (generation != requestGeneration) return
        val result = runCatching { repository.loadPrograms(channel) }
            .onFailure { Erreurs.noter("replay", "lire les programmes en replay", it) }
        activity.runOnUiThread {
            if (released || generation != requestGeneration) return@runOnUiThread
            result.onSuccess { programs ->
                loadingPrograms = false
                channelPrograms = programs
                renderDays(buildDays(programs, channel.archiveDays))
                // Only days holding at least one programme count, so 12 programmes spread over 3
                // non-empty days report 12 programmes on 3 days, with plural forms.
                val dayCount = days.count { it.programs.isNotEmpty() }
                statusText.text = if (programs.isEmpty()) {
                    Tr.f("%1\$s : aucun programme en replay", NomChaine.afficheEpg(channel.item))
                } else {
                    Tr.f(
                        "%1\$s : %2\$s sur %3\$s",
                        NomChaine.afficheEpg(channel.item),
                        if (programs.size > 1) Tr.f("%1\$d programmes", programs.size) else Tr.f("%1\$d programme", programs.size),
                        if (dayCount > 1) Tr.f("%1\$d jours", dayCount) else Tr.f("%1\$d jour", dayCount)
                    )
                }
            }.onFailure { error ->
                if (attempt == 0) {
                    // A first failure returns early, which leaves loadingPrograms true and keeps
                    // pendingFocusChannel, so the automatic retry can still move focus.
                    val seconds = 5L
                    statusText.text = Tr.f("%1\$s Nouvel essai dans %2\$d s…", providerMessage(error), seconds)
                    val retryGeneration = requestGeneration
                    handler.postDelayed({ reloadProgramsIfCurrent(retryGeneration, index) }, 1000L * seconds)
                    return@runOnUiThread
                }
                loadingPrograms = false
                programsError = providerMessage(error)
                statusText.text = ""
                renderDays(emptyList())
                setRetry { retryLoadPrograms(index) }
            }
            // Restore focus only when the user is still on this channel in the list
            val channelFocused =
                channelList.hasFocus() &&
                    focusedChannelIndex == index
            // Focus moves only if this load was asked to focus, the user is still on that channel
            // in the list, and there is a target: the programmes first, otherwise the visible
            // retry button.
            if (
                pendingFocusChannel == index &&
                channelFocused &&
                currentPrograms.isNotEmpty()
            ) {
                focusProgram(programIndex)
            } else if (
                pendingFocusChannel == index &&
                channelFocused &&
                programsError != null &&
                retryButton.visibility == View.VISIBLE
            ) {
                retryButton.requestFocus()
            }
            // Cleared on every path that does not return early, so a later load for another
            // channel cannot inherit the focus request.
            pendingFocusChannel = -1
        }
}

private fun ReplayPage.reloadProgramsIfCurrent(generation: Int, index: Int) {
        // The same channel must also still be selected, and the pending focus request from the
        // first attempt is passed on.
        if (!released && generation == requestGeneration && channelIndex == index) {
            loadProgramsFor(index, pendingFocusChannel == index, attempt = 1)
        }
}

private fun ReplayPage.retryLoadPrograms(index: Int) {
        loadProgramsFor(index, focusList = true, attempt = 1)
}
