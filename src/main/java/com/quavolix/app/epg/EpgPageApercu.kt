/*
 * Extension functions on EpgPage that fill the guide's detail panel for the cell under the cursor
 * and carry out the OK action for it. renderSelection reads the selected channel and program from
 * guide, refreshes the preview area through renderPreviewIdle, then sets the chips, title, time
 * line, progress bar and description, and chooses button labels through setActions.
 * handleProgramAction sorts the program into past, current or future in the same way, then opens a
 * replay, toggles a reminder, opens the channel or starts a preview. On the replay and reminder
 * paths it stores transientHint and calls renderSelection again so the message shows.
 * preview.playingChannelId is the shared state that decides whether OK opens fullscreen or a
 * preview.
 */
package com.quavolix.app.epg

import android.graphics.Color
import android.view.View
import android.widget.TextView

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.i18n.Tr
import com.quavolix.app.reminder.Reminders
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.tv.EpgTime
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.Viewport
import com.quavolix.app.ui.tv.PolitiqueApercu

import java.util.Date
import com.quavolix.app.epg.EpgPageChainesKt.startPreview
import com.quavolix.app.epg.EpgPageChainesKt.stopPreview

/**
 * True when the stored preview setting does not let a plain OK open a preview, so OK opens the
 * channel directly.
 */
fun EpgPage.apercuSeulementPleinEcran(): Boolean =
    !PolitiqueApercu.ouvrirApercu(SettingsStore(activity).apercuReglage(), PolitiqueApercu.Action.OK_SIMPLE)

/**
 * The checks run in order: a channel that is already previewing always offers fullscreen, whatever
 * the preview setting.
 */
fun EpgPage.liveActionLabel(channelId: String): String = when {
    preview.playingChannelId == channelId -> Tr.t("OK  Regarder en plein écran")
    apercuSeulementPleinEcran() -> Tr.t("OK  Regarder")
    else -> Tr.t("OK  Aperçu en direct")
}

/**
 * A null label hides its button, while a non-null label shows it even when empty. The "OK  "
 * prefix is removed only from the primary label and only on tablets.
 */
fun EpgPage.setActions(primary: String?, secondary: String?) {
    primaryAction.text =
        if (Viewport.tablette) primary.orEmpty().removePrefix("OK  ") else primary.orEmpty()
    primaryAction.visibility = if (primary == null) View.GONE else View.VISIBLE
    if (toon) {
        primaryAction.background = Toon.carte(ui, ui.highlightColor(), 14f, 3, 3)
        primaryAction.setTextColor(Toon.surAccent(ui.highlightColor()))
        primaryAction.setPadding(ui.dp(14f), ui.dp(7f), ui.dp(14f), ui.dp(10f))
    } else {
        primaryAction.background =
            ui.roundedBackground(ui.highlightColor(), 9f)
    }
    secondaryAction.text = secondary.orEmpty()
    secondaryAction.visibility = if (secondary == null) View.GONE else View.VISIBLE
}

/**
 * A null label hides the chip and leaves its old text and colours in place.
 */
fun EpgPage.setChip(chip: TextView, label: String?, color: Int) {
    if (label == null) {
        chip.visibility = View.GONE
        return
    }
    chip.visibility = View.VISIBLE
    chip.text = label
    if (toon) {
        // In toon mode the colour argument only chooses a palette colour. replayChip is always
        // green, NOW_RED becomes pink, MUTED becomes cream with soft ink text, and any other
        // colour becomes cyan.
        val c = when {
            chip === replayChip -> Toon.VERT
            color == EpgPage.NOW_RED -> Color.rgb(255, 79, 163)
            color == EpgPage.MUTED -> Toon.CREME2
            else -> Toon.CYAN
        }
        chip.setTextColor(if (c == Toon.CREME2) Toon.ENCRE_DOUCE else Toon.surAccent(c))
        chip.background = Toon.autocollant(ui, c)
        chip.setPadding(ui.dp(8f), ui.dp(3f), ui.dp(8f), ui.dp(5f))
        return
    }
    chip.setTextColor(color)
    // Outside toon mode the text uses the full colour over a tint of the same colour at alpha
    // 0x1c, which is 28 out of 255, about 11%.
    chip.background = ui.roundedBackground(
        Color.argb(0x1c, Color.red(color), Color.green(color), Color.blue(color)), 7f
    )
}

fun EpgPage.showPreviewStatus(message: String) {
    previewStatus.text = message
    previewStatus.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
}

/**
 * While a preview plays, only the badge is updated, with the playing channel's name looked up in
 * channels, or empty if it is not found. The idle name and logo are left unchanged.
 */
fun EpgPage.renderPreviewIdle(item: CatalogItem?) {
    val playingId = preview.playingChannelId
    previewIdle.visibility = if (playingId == null) View.VISIBLE else View.GONE
    previewBadge.visibility = if (playingId == null) View.GONE else View.VISIBLE
    if (playingId != null) {
        val playing = channels.firstOrNull { it.externalId == playingId }
        previewBadge.text = Tr.f("● APERÇU  %1\$s", playing?.let { NomChaine.afficheEpg(it) }.orEmpty())
        return
    }
    previewName.text = item?.let { NomChaine.afficheEpg(it) }.orEmpty()
    previewHint.visibility = if (item == null) View.GONE else View.VISIBLE
    // The logo reloads only when the channel id changes. It is cleared first so the previous logo
    // is not shown while the new one loads.
    if (item?.externalId != logoChannelId) {
        logoChannelId = item?.externalId
        previewLogo.setImageDrawable(null)
        images.load(item?.imageUrl, previewLogo)
    }
}

fun EpgPage.renderSelection() {
    if (released) return
    val channel = guide.selectedChannel()
    val program = guide.selectedProgram()
    // The announcement key joins channel id, program start and title, using 0 and an empty title
    // when no program is selected.
    if (channel != null) {
        // Signale la case sous le curseur à la synthèse vocale
        voixCurseur.surCurseur(
            "${channel.externalId}|${program?.startMillis ?: 0L}|${program?.title ?: ""}",
            { false },
        ) { phraseProgramme(channel.externalId, program) }
    }
    val now = System.currentTimeMillis()
    renderPreviewIdle(channel)
    val day = selectedDay
    // Compares start-of-day values. Any day other than today is formatted with longDayFormat, with
    // its first letter capitalised in the current locale.
    val dayLabel = if (day.first == EpgGuideWindow.day(now).first) {
        Tr.t("Aujourd’hui")
    } else {
        longDayFormat.format(Date(day.first)).replaceFirstChar { it.titlecase(Tr.locale()) }
    }
    channelLine.text = channel?.let {
        Tr.f("%1\$s  ·  %2\$s", NomChaine.afficheEpg(it), dayLabel)
    } ?: dayLabel
    // Three cases follow: no channel, a channel with no program in view, and a selected program.
    if (channel == null) {
        setChip(stateChip, null, 0); setChip(replayChip, null, 0)
        titleView.text = if (guide.isLoading) Tr.t("Chargement du guide…") else Tr.t("Aucune chaîne")
        timeLine.text = ""; description.text = ""; progress.fraction = -1f
        setActions(null, null); return
    }
    if (program == null) {
        val loaded = guide.selectedChannelLoaded()
        // The "SANS GUIDE" chip appears only once the channel's data has loaded. Until then the
        // title reads as loading.
        setChip(stateChip, if (loaded) Tr.t("SANS GUIDE") else null, EpgPage.MUTED); setChip(replayChip, null, 0)
        titleView.text = if (loaded) NomChaine.afficheEpg(channel) else Tr.t("Chargement…")
        timeLine.text = ""
        // If guide.arretDuGuide returns a value, its text from texteArret plus a full stop
        // replaces the generic "no program" message.
        description.text = if (loaded) {
            guide.arretDuGuide(channel.externalId)
                ?.let { guide.texteArret(it) + "." }
                ?: Tr.t("Aucun programme dans le guide pour cette chaîne ce jour-là.")
        } else ""
        progress.fraction = -1f
        setActions(liveActionLabel(channel.externalId), null); return
    }
    val isNow = EpgTime.isCurrent(program.startMillis, program.stopMillis, now)
    // A program whose stop equals now counts as past. replay.available is consulted only for past
    // programs.
    val past = program.stopMillis <= now
    val replayProgram = past && replay.available(
        channel.externalId, program,
    )
    setChip(stateChip, if (isNow) Tr.t("EN DIRECT") else if (past) Tr.t("TERMINÉ") else Tr.t("À VENIR"), if (isNow) EpgPage.NOW_RED else if (past) EpgPage.MUTED else ui.highlightColor())
    setChip(replayChip, if (replayProgram) Tr.t("↺ REPLAY") else null, ui.highlightDarkColor())
    titleView.text = program.title.ifBlank { Tr.t("Programme") }
    // Integer division truncates and the duration is floored at one minute. For example, 5,400,000
    // ms gives 90 min, and 95 s gives 1 min.
    val minutes = ((program.stopMillis - program.startMillis).coerceAtLeast(60_000L)) / 60_000L
    // The minimum is one minute, so 30 s left still reads "reste 1 min".
    val remaining = if (isNow) Tr.f("  ·  reste %1\$d min", ((program.stopMillis - now) / 60_000L).coerceAtLeast(1)) else ""
    timeLine.text = Tr.f("%1\$s – %2\$s  ·  %3\$d min%4\$s", timeFormat.format(Date(program.startMillis)), timeFormat.format(Date(program.stopMillis)), minutes, remaining)
    // For example, start 20:00, stop 21:00 and now 20:15 give 900,000 / 3,600,000 = 0.25. A value
    // of -1 marks that no bar is shown, and the divisor is at least 1.
    progress.fraction = if (isNow) ((now - program.startMillis).toFloat() / (program.stopMillis - program.startMillis).coerceAtLeast(1)).coerceIn(0f, 1f) else -1f
    description.text = program.description.trim().toString().ifBlank { Tr.t("Aucun résumé disponible pour ce programme.") }
    // Button precedence is: live, then replay, then ended without replay, then existing reminder,
    // then new reminder. transientHint replaces the default secondary text wherever it is used.
    if (isNow) {
        setActions(
            liveActionLabel(channel.externalId),
            if (preview.playingChannelId == channel.externalId) Tr.t("RETOUR : couper l’aperçu") else null,
        )
    } else if (replayProgram) {
        setActions(Tr.t("OK  Revoir depuis le début"), null)
    } else if (past) {
        setActions(null, transientHint ?: Tr.t("Replay non disponible pour ce programme"))
    } else if (Reminders.has(activity, repository.providerKey, channel.externalId, program.startMillis)) {
        setActions(
            Tr.t("OK  Annuler le rappel"),
            transientHint ?: Tr.f("\uD83D\uDD14  Rappel programmé : quavoLix vous préviendra à %1\$s", timeFormat.format(Date(program.startMillis)))
        )
    } else {
        setActions(
            Tr.f("OK  Me prévenir à %1\$s", timeFormat.format(Date(program.startMillis))),
            transientHint
        )
    }
}

fun EpgPage.runSelectedAction() {
    val channel = guide.selectedChannel() ?: return
    handleProgramAction(channel.externalId, guide.selectedProgram())
}

/**
 * Passing a null program always takes the live path, and the channel being previewed wins over the
 * selected one.
 */
fun EpgPage.runPreviewAction() {
    val id = preview.playingChannelId ?: guide.selectedChannel()?.externalId ?: return
    handleProgramAction(id, null)
}

fun EpgPage.handleProgramAction(channelId: String, program: EpgGuideProgram?) {
    val now = System.currentTimeMillis()
    // Channels missing from channels are ignored.
    val channel = channels.firstOrNull { it.externalId == channelId } ?: return
    // Only programs that are not airing enter here. A current or null program falls through to the
    // preview and fullscreen handling below.
    if (program != null && (now >= program.stopMillis || program.startMillis > now)) {
        if (program.stopMillis <= now) {
            val replayTarget = replay.target(channelId, program)
            // A replay needs both a target and lecture. The preview is stopped first. Re-rendering
            // happens only when ouvrirEmission returns false.
            if (replayTarget != null && lecture != null) {
                stopPreview(this)
                if (!lecture!!.ouvrirEmission(replayTarget.channel, replayTarget.program)) {
                    transientHint = Tr.t("Cette émission ne peut pas être rejouée chez votre fournisseur.")
                    renderSelection()
                }
                return
            }
            transientHint = Tr.t("Replay non disponible pour ce programme")
            renderSelection()
            return
        }
        // A true result from toggle shows the "scheduled" message, and false shows "cancelled".
        // Re-rendering then swaps the button label.
        transientHint = if (Reminders.toggle(
                activity,
                Reminders.Reminder(
                    providerKey = repository.providerKey,
                    channelId = channelId,
                    channelName = NomChaine.afficheEpg(channel),
                    title = program.title.ifBlank { "Programme" },
                    startMs = program.startMillis,
                    stopMs = program.stopMillis
                )
            )
        ) {
            Tr.f(
                "🔔  Rappel programmé : quavoLix vous préviendra à %1\$s (si quavoLix est à l’écran)",
                timeFormat.format(Date(program.startMillis))
            )
        } else {
            Tr.t("Rappel annulé")
        }
        renderSelection()
        return
    }
    // A second OK on the channel being previewed stops the preview and opens its group's
    // fullscreen variant, or the channel id itself when there is none.
    if (preview.playingChannelId == channelId) {
        stopPreview(this)
        val group = channelGroups[channelId]
        val fullscreen = group?.let { ChannelVariants.fullscreenVariant(group) }
        onOpenChannel(fullscreen?.externalId ?: channelId)
        return
    }
    // This does the same as above when the setting does not allow a preview, except there is no
    // preview to stop.
    if (apercuSeulementPleinEcran()) {
        val group = channelGroups[channelId]
        val fullscreen = group?.let { ChannelVariants.fullscreenVariant(group) }
        onOpenChannel(fullscreen?.externalId ?: channelId)
        return
    }
    startPreview(this, channel)
}
