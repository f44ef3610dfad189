/*
 * Adds subtitle handling to VodFullscreenPlayer: a modal lists the file's own tracks and, when the
 * video has a subtitle request, offers an OpenSubtitles search whose hits are downloaded, stored
 * under the request key and drawn by the onlineSubtitles overlay. Search and download run on
 * daemon threads and post back to the UI thread, where a result is used only while the player is
 * open and onlineGeneration still equals the value captured at launch. Choosing an embedded track
 * clears the overlay, and a download disables embedded subtitles. Stored offsets let
 * applySavedOnlineSubtitle restore a subtitle with its earlier shift.
 */
@file:JvmName("VodSousTitresKt")

package com.quavolix.app.vod.player

import android.widget.Button
import android.widget.Toast

import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.opensubtitles.OpenSubtitlesClient
import com.quavolix.app.opensubtitles.OpenSubtitlesSettings
import com.quavolix.app.opensubtitles.SubtitleRequest
import com.quavolix.app.playback.TrackPreferences

/**
 * Sous‑titres : pistes du fichier et sous‑titres en ligne (OpenSubtitles) — recherche,
 * téléchargement, décalage ajustable et affichage superposé à la lecture.
 */

/** Réaffiche le sous‑titre en ligne gardé pour cette vidéo, s'il y en a un. */
fun VodFullscreenPlayer.applySavedOnlineSubtitle() {
    // Without a request there is no key to look up, so nothing is restored.
    val request = subtitleRequest ?: return
    // A store read that throws is logged and handled the same as having nothing saved.
    val saved = runCatching { onlineStore.find(request.key) }
        .onFailure { Erreurs.noter("vod", "lire le sous-titre en ligne gardé", it) }
        .getOrNull() ?: return
    onlineLabel = saved.label
    onlineSubtitles?.show(saved.cues, saved.offsetMs)
    refreshChips()
}

/**
 * Search languages: the saved subtitle preference first, then the interface language, English and
 * French, with duplicates dropped at their first position; preference fr with interface fr gives
 * [fr, en], and a preference read that throws is simply left out.
 */
fun VodFullscreenPlayer.onlineLanguages(): List<String> {
    val preferred = runCatching { TrackPreferences(activity).subtitleLanguage() }.getOrNull()
    val base = listOf(Tr.language, "en", "fr")
    return (listOfNotNull(preferred) + base).distinct()
}

fun VodFullscreenPlayer.searchOnline(request: SubtitleRequest) {
    val settings = OpenSubtitlesSettings(activity)
    // The key is checked before any thread starts, and the message names the setting where it is
    // entered.
    if (!settings.hasKey()) {
        showOnlineMessage(
            Tr.f(
                "Saisissez d'abord votre clé OpenSubtitles : %1\$s.",
                CheminReglages.ici(DestinationReglage.CLE_OPENSUBTITLES),
            ),
        )
        return
    }
    showOnlineMessage(Tr.t("Recherche en cours…"))
    // Captured on the calling thread so the UI callback can tell whether onlineGeneration changed
    // while the search ran.
    val generation = onlineGeneration
    val languages = this.onlineLanguages()
    // Network work stays off the UI thread, and as a daemon the thread does not keep the process
    // alive.
    Thread({
        val outcome = runCatching { OpenSubtitlesClient(settings).search(request, languages) }
        outcome.exceptionOrNull()?.let { Erreurs.noter("vod", "chercher un sous-titre en ligne", it) }
        activity.runOnUiThread {
            // Résultat ignoré si la lecture est fermée ou si une autre demande a été lancée.
            if (isOpen && generation == onlineGeneration) {
                outcome.fold(
                    onSuccess = { showOnlineResults(request, it) },
                    onFailure = { showOnlineMessage(OpenSubtitlesClient.describe(it)) },
                )
            }
        }
    }, "vod-opensubtitles-search").apply { isDaemon = true }.start()
}

fun VodFullscreenPlayer.downloadOnline(request: SubtitleRequest, hit: OpenSubtitlesClient.Hit) {
    showOnlineMessage(Tr.t("Téléchargement du sous-titre…"))
    val generation = onlineGeneration
    val settings = OpenSubtitlesSettings(activity)
    Thread({
        val outcome = runCatching {
            val content = OpenSubtitlesClient(settings).download(hit.fileId)
            // Detail text such as EN · release name, falling back to the hit's title when the
            // release is blank.
            val detail = "${hit.language.uppercase()} · ${hit.release.ifBlank { hit.title }}"
            // A null from save means no readable cues were found; throwing sends it through the
            // normal failure path with its own message.
            onlineStore.save(request.key, content, detail)
                ?: throw OpenSubtitlesClient.ApiException(
                    Tr.t("Ce fichier ne contient aucun sous-titre lisible."),
                )
        }
        outcome.exceptionOrNull()?.let { Erreurs.noter("vod", "télécharger un sous-titre en ligne", it) }
        activity.runOnUiThread {
            // Same staleness check as the search: if the player has closed or onlineGeneration has
            // changed, the outcome is dropped silently.
            if (!isOpen || generation != onlineGeneration) return@runOnUiThread
            outcome.fold(
                onSuccess = {
                    // Le sous‑titre en ligne remplace la piste embarquée : une seule voie affichée.
                    onlineLabel = it.label
                    engine.disableSubtitles()
                    onlineSubtitles?.show(it.cues, it.offsetMs)
                    closeModal()
                    Toast.makeText(activity, Tr.t("Sous-titre ajouté."), Toast.LENGTH_SHORT).show()
                },
                onFailure = { showOnlineMessage(OpenSubtitlesClient.describe(it)) },
            )
        }
    }, "vod-opensubtitles-download").apply { isDaemon = true }.start()
}

/** Décale le sous‑titre en ligne affiché et garde le nouveau décalage. */
fun VodFullscreenPlayer.shiftOnline(request: SubtitleRequest, deltaMs: Long) {
    // With no overlay there is nothing to shift, and the stored offset is left unchanged.
    val overlay = onlineSubtitles ?: return
    // The value returned by shift is what gets stored, so the saved offset matches the one on
    // screen.
    onlineStore.setOffset(request.key, overlay.shift(deltaMs))
    // Reopening the modal rebuilds the current entry with the new offset.
    showSubtitleModal()
}

// ─── Interface (cartes modales) ───────────────

fun VodFullscreenPlayer.showSubtitleModal() {
    val tracks = engine.subtitleTracks()
    var focus: Button? = null
    val panel = modalPanel(Tr.t("Sous-titres"))
    val noneSelected = tracks.none { it.selected }
    // Seul un sous‑titre en ligne actif compte comme sélection.
    val overlay = onlineSubtitles?.takeIf { it.isActive() }
    val disabled = choiceButton(Tr.t("Désactivés"), noneSelected && overlay == null) {
        engine.disableSubtitles()
        onlineSubtitles?.clear()
        closeModal()
    }
    addChoice(panel, disabled)
    if (noneSelected && overlay == null) focus = disabled
    for (option in tracks) {
        val button = choiceButton(option.label, option.selected) {
            // Clearing the overlay first keeps an embedded track from showing next to an online
            // one.
            onlineSubtitles?.clear()
            engine.selectSubtitleTrack(option)
            closeModal()
        }
        addChoice(panel, button)
        if (option.selected) focus = button
    }
    if (tracks.isEmpty()) {
        val note = text(0.019f, color = doux(190))
        note.text = Tr.t("Aucun sous-titre dans ce fichier.")
        note.setPadding(0, ui.vh(0.012f), 0, 0)
        panel.addView(note)
    }
    val request = subtitleRequest
    if (request != null) {
        addChoice(
            panel,
            choiceButton("🌐  " + Tr.t("Chercher sur OpenSubtitles…")) { searchOnline(request) },
        )
        if (overlay != null) {
            // Seconds with a sign and one decimal in the interface locale, as the cues' delay: the
            // overlay reads cues at position + offsetMs, so 1500 ms (cues earlier) gives -1.5.
            val offset = String.format(Tr.locale(), "%+.1f", -overlay.offsetMs / 1000.0)
            // The label is cut to 40 characters and falls back to OpenSubtitles when blank; it
            // takes focus only if no embedded choice did.
            val current = choiceButton(
                Tr.f(
                    "Sous-titre en ligne : %1\$s (décalage %2\$s s)",
                    onlineLabel.ifBlank { "OpenSubtitles" }.take(40),
                    offset,
                ),
                true,
            ) { closeModal() }
            addChoice(panel, current)
            if (focus == null) focus = current
            addChoice(
                panel,
                choiceButton(Tr.t("⏪  Plus tôt (−0,5 s)")) { shiftOnline(request, 500L) },
            )
            addChoice(
                panel,
                choiceButton(Tr.t("⏩  Plus tard (+0,5 s)")) { shiftOnline(request, -500L) },
            )
            addChoice(
                panel,
                choiceButton(Tr.t("✕  Retirer ce sous-titre en ligne")) {
                    onlineSubtitles?.clear()
                    // Removing the stored entry too means applySavedOnlineSubtitle will not bring
                    // it back.
                    onlineStore.remove(request.key)
                    closeModal()
                },
            )
        }
    }
    addChoice(panel, choiceButton(Tr.t("←  Retour à la lecture")) { closeModal() })
    openModal(panel, subtitleButton, focus, 0.42f)
}

fun VodFullscreenPlayer.showOnlineMessage(message: String) {
    val panel = modalPanel(Tr.t("Sous-titres en ligne"))
    val view = text(0.021f, color = doux(215))
    view.maxLines = 4
    view.text = message
    view.setPadding(0, ui.vh(0.014f), 0, ui.vh(0.006f))
    panel.addView(view)
    val back = choiceButton(Tr.t("←  Retour à la lecture")) { closeModal() }
    addChoice(panel, back)
    // Back is the only button, so it takes focus.
    openModal(panel, subtitleButton, back, 0.42f)
}

fun VodFullscreenPlayer.showOnlineResults(
    request: SubtitleRequest,
    hits: List<OpenSubtitlesClient.Hit>,
) {
    // An empty hit list shows a message instead of a list containing only Back.
    if (hits.isEmpty()) {
        showOnlineMessage(Tr.t("Aucun sous-titre trouvé chez OpenSubtitles pour ce titre."))
        return
    }
    val panel = modalPanel(
        Tr.t("Sous-titres en ligne"),
        Tr.f("%1\$d résultats : OK pour télécharger", hits.size),
    )
    var focus: Button? = null
    for (hit in hits) {
        // Language en, title Heat, year 1995, release Heat.1995.1080p and 1200 downloads give EN
        // ·  Heat (1995)  ·  Heat.1995.1080p  ·  ↓1200; a blank title drops the whole title part,
        // year 0 drops the year, and zero downloads drop the count.
        val titlePart = hit.title.takeUnless { it.isBlank() }
            ?.let { it.take(28) + (if (hit.year > 0) " (${hit.year})" else "") + "  ·  " }
            .orEmpty()
        val language = hit.language.uppercase()
        val release = hit.release.take(40)
        val downloads = if (hit.downloads > 0) "  ·  ↓${hit.downloads}" else ""
        val button = choiceButton("$language  ·  $titlePart$release$downloads") {
            downloadOnline(request, hit)
        }
        addChoice(panel, button)
        // Focus goes to the first hit in list order.
        if (focus == null) focus = button
    }
    addChoice(panel, choiceButton(Tr.t("←  Retour à la lecture")) { closeModal() })
    openModal(panel, subtitleButton, focus, 0.62f)
}
