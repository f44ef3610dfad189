/*
 * Builds the replay screen's day strip and detail pane from a channel's programme guide, as
 * extensions on ReplayPage that share its fields. The guide flows through buildDays, which groups
 * programmes by calendar day and adds empty past days. renderDays then stores those days and picks
 * a starting day through JoursReplay. selectDay swaps in that day's programmes, picks the initial
 * programme and redraws the day tabs and the detail pane. The empty-list text, error messages,
 * retry button and detail image are set here from the same shared state: loading flags, errors,
 * indices and the current programmes.
 */
package com.quavolix.app.ui.replay

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** One tab per day; focusing a tab selects its day. */
fun ReplayPage.buildDayTabs() {
    // Tabs are rebuilt from scratch, so each lambda captures its own index i. That index is
    // compared with the shared dayIndex when the tab is used.
    dayTabs.removeAllViews()
    days.forEachIndexed { i, day ->
        val tab = Button(
            activity
        ).apply {
            id = View.generateViewId()
            text = day.tabLabel
            isAllCaps = false
            isFocusable = true
            isFocusableInTouchMode = false
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            stateListAnimator = null
            elevation = 0f
            includeFontPadding = false
            gravity = Gravity.CENTER
            setPadding(
                ui.vw(
                    0.012f
                ), 0, ui.vw(
                0.012f
            ), if (toon) ui.dp(
                3f
            ) else 0
            )
            ui.textPx(
                this,
                0.019f
            )
            setTypeface(
                typeface,
                Typeface.BOLD
            )
            // Focusing a tab also selects its day, so moving along the strip with the D-pad
            // changes the programme list without a click. The visuals refresh on both focus gain
            // and loss so the focus ring follows.
            setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    lastContentFocus = view
                    if (i != dayIndex) selectDay(i)
                }
                refreshDayTabVisuals()
            }
            // A click jumps straight into the programme list, at the programme that selectDay
            // picked.
            setOnClickListener {
                if (i != dayIndex) selectDay(i)
                focusProgram(programIndex)
            }
            setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Up is always consumed. It only asks for the menu when the menu is not a
                        // side rail, and only on the first press, so a held key does not jump into
                        // the menu.
                        if (!AppTheme.rail && event.repeatCount == 0) {
                            onRequestMenuFocus()
                        }
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        focusProgram(programIndex)
                        true
                    }

                    // The lambda must return a Boolean, so the results of focusChannels and
                    // focusDayTab decide whether the key is consumed. Left from the first tab
                    // leaves the strip for the channel list.
                    KeyEvent.KEYCODE_DPAD_LEFT ->
                        if (i == 0) focusChannels()
                        else focusDayTab(i - 1)

                    // Right on the last tab is still consumed, so focus cannot escape the strip to
                    // the right.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (i < days.lastIndex) focusDayTab(i + 1)
                        true
                    }

                    else -> false
                }
            }
        }
        // Tab height is a fraction of the viewport height. Only tabs after the first get a start
        // margin, so the strip starts flush.
        dayTabs.addView(
            tab, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ui.vh(
                    0.062f
                )
            ).apply { if (i > 0) marginStart = ui.vw(0.005f) })
    }
    refreshDayTabVisuals()
}

/** Build the selectable days from the guide, plus the empty past days given by [JoursReplay.joursSansEmission]. */
fun ReplayPage.buildDays(
    programs: List<ReplayRepository.ReplayProgram>,
    daysAv: Int = 0
): List<ReplayPage.ReplayDay> {
    // The key pattern yyyyMMdd makes string order match date order, which the final descending
    // sort relies on. Its fixed locale keeps the digits stable, while the labels use the UI
    // locale.
    val keyFormat = SimpleDateFormat(
        "yyyyMMdd",
        Locale.FRANCE
    )
    val tabFormat = SimpleDateFormat(
        "EEE d",
        Tr.locale()
    )
    val fullFormat = SimpleDateFormat(
        "EEEE d MMMM",
        Tr.locale()
    )
    val today = startOfDay(System.currentTimeMillis())
    // A linked map keeps days in first-seen order. Programmes of a day are sorted by start time
    // afterwards, so the input order does not matter.
    val grouped = linkedMapOf<String, MutableList<ReplayRepository.ReplayProgram>>()
    for (program in programs) {
        grouped.getOrPut(keyFormat.format(Date(program.startMillis))) { ArrayList() }
            .add(program)
    }
    val epg = grouped.map { (key, entries) ->
        val sorted = entries.sortedBy { it.startMillis }
        // The day's start comes from its earliest programme, and the offset from today is measured
        // between day starts, not instants.
        val start = sorted.first().startMillis
        buildDay(
            tabFormat,
            fullFormat,
            key,
            start,
            dayOffset(
                today,
                startOfDay(start)
            ),
            sorted
        )
    }
    // Past days without EPG, as far back as JoursReplay allows.
    val withEpg = HashSet<Int>()
    for (day in epg)
        withEpg.add(day.offset)
    // Offsets here count days back from today: offset 3 subtracts three days from today's start.
    // Days that already have guide entries are passed in so they are not duplicated.
    val empty = JoursReplay.joursSansEmission(daysAv, withEpg).map { offset ->
        val dayStart = Calendar.getInstance().apply {
            timeInMillis = today
            add(Calendar.DAY_OF_MONTH, -offset)
        }.timeInMillis
        buildDay(
            tabFormat,
            fullFormat,
            keyFormat.format(Date(dayStart)),
            dayStart,
            offset,
            emptyList()
        )
    }
    // Descending key order puts the most recent day first, e.g. today, then yesterday, then the
    // day before.
    return (epg + empty).sortedByDescending { it.key }
}

private fun ReplayPage.buildDay(
    tabFormat: SimpleDateFormat,
    fullFormat: SimpleDateFormat,
    key: String,
    dayStart: Long,
    offset: Int,
    programs: List<ReplayRepository.ReplayProgram>,
): ReplayPage.ReplayDay {
    val date = Date(dayStart)
    // Offsets 0 and 1 get relative labels; any other offset shows a short weekday and day number.
    val tabLabel = when (offset) {
        0 -> Tr.t("Aujourd'hui")
        1 -> Tr.t("Hier")
        else -> capitalize(tabFormat.format(date))
    }
    val fullLabel = capitalize(fullFormat.format(date))
    return ReplayPage.ReplayDay(key, tabLabel, fullLabel, offset, programs)
}

/** Today: the program airing right now, else the last one. Other days: the first program. */
fun ReplayPage.initialProgramIndex(day: ReplayPage.ReplayDay): Int {
    // An empty day yields 0 even though no programme exists. Callers then see no programme through
    // getOrNull.
    if (day.programs.isEmpty()) return 0
    if (day.offset != 0) return 0
    val now = System.currentTimeMillis()
    // Several programs can be on air at once; the latest one in the list wins.
    return day.programs
        .indexOfLast { it.startMillis <= now && it.stopMillis > now }
        .takeIf { it >= 0 }
        ?: day.programs.lastIndex
}

/** Opens the channel at [i], separately from row focus. */
fun ReplayPage.openChannel(i: Int) {
    // Out-of-range indices are ignored. Otherwise the channel becomes the focused one even when
    // nothing is reloaded.
    if (i < 0 || i >= channels.size) return
    focusedChannelIndex = i
    if (i == channelIndex) {
        // Same channel: if its programs already arrived, just move to them —
        // never restart this channel's fetch.
        if (loadingPrograms) {
            // Its fetch is running; joining it is enough.
            pendingFocusChannel = i
        } else if (currentPrograms.isNotEmpty()) {
            focusProgram(programIndex)
        } else if (programsError != null && retryButton.visibility == View.VISIBLE) {
            retryButton.requestFocus()
        }
        return
    }
    // A different channel always starts a new programme load.
    loadProgramsFor(i, true)
}

/** A short, readable error message for [e]. */
fun ReplayPage.providerMessage(e: Throwable): String {
    // The message is lowercased with a root locale, so the text checks below ignore case.
    val raw =
        (e.message ?: "").lowercase(Locale.ROOT)
    return when {
        // Timeout and connection failures are tested first, by exception type or by message text.
        // A wrapped timeout whose message mentions it still gets the "not responding" text.
        e is SocketTimeoutException || e is ConnectException || e is NoRouteToHostException
                || raw.contains("failed to connect") || raw.contains("timeout") ->
            Tr.t("Le fournisseur ne répond pas.")

        e is UnknownHostException ->
            Tr.t("Pas de connexion Internet ou serveur introuvable.")

        raw.contains("occupé") || raw.contains("indisponible") ->
            Tr.t("Le fournisseur est occupé. Réessayez dans un instant.")

        // Messages beginning with "http " are treated as a refused request.
        raw.startsWith("http ") ->
            Tr.t("Le fournisseur a refusé la demande. Réessayez dans un instant.")

        raw.contains("occupé") || raw.contains("indisponible") ->
            Tr.t("Le fournisseur est occupé par une autre lecture.")

        raw.startsWith("http ") ->
            Tr.f("Le fournisseur a refusé la demande (%1\$s).", e.message)

        else ->
            Tr.t("Replay indisponible pour le moment.")
    }
}

/** All focused/selected states are applied in a single layer. */
fun ReplayPage.refreshDayTabVisuals() {
    // Only Button children are styled; any other child is skipped.
    for (index in 0 until dayTabs.childCount) {
        val tab = dayTabs.getChildAt(index) as? Button ?: continue
        val selected = index == dayIndex
        val focused =
            tab.isFocused
        // The toon style sets its own colours and cards and then skips the default styling through
        // continue.
        if (toon) {
            // Toon day strip : actif (jour choisi) en accent, sinon carte crème ;
            // anneau si la bulle a le focus.
            val accent = ui.highlightColor()
            tab.setTextColor(
                if (selected) Toon.surAccent(
                    accent
                ) else Toon.ENCRE
            )
            tab.background = when {
                selected && focused -> toonCard(
                    accent,
                    18f,
                    ringColor(
                        accent
                    )
                )

                selected -> toonCard(
                    accent,
                    18f
                )

                focused -> toonCard(
                    Toon.CREME2,
                    18f,
                    accent
                )

                else -> toonCard(
                    Toon.CREME,
                    18f
                )
            }
            continue
        }
        tab.setTextColor(
            if (selected) Color.WHITE
            else ReplayPage.TEXT_COLOR
        )
        // Default style: the selected day is filled with the highlight colour, focus adds a
        // 3-pixel-wide focus stroke, and idle tabs get a light fill with a 1-pixel border.
        tab.background = when {
            selected && focused -> ui.roundedBackground(
                ui.highlightColor(),
                11f,
                ReplayPage.FOCUS_STROKE,
                3
            )

            selected -> ui.roundedBackground(
                ui.highlightColor(),
                11f
            )

            focused -> ui.roundedBackground(
                ui.highlightSoftColor(),
                11f,
                ReplayPage.FOCUS_STROKE,
                3
            )

            else -> ui.roundedBackground(
                AppTheme.fill(Color.rgb(242, 245, 250)),
                11f,
                ReplayPage.BORDER_COLOR,
                1
            )
        }
    }
}

/** Renders the days (see [buildDays]). */
fun ReplayPage.renderDays(days: List<ReplayPage.ReplayDay>) {
    this.days = days
    // Starting day picked by JoursReplay from which days have programs.
    dayIndex = JoursReplay.jourDeDepart(
        days.map { it.programs.isNotEmpty() })
    buildDayTabs()
    // New day strip: back to its first position.
    dayTabsScroll.scrollTo(
        0,
        0
    )
    // With no days, selectDay would return at once on its range check. So the programme list,
    // empty text and detail pane are cleared here with a fresh empty adapter.
    if (this.days.isEmpty()) {
        currentPrograms = emptyList()
        programIndex = 0
        val adapter = ProgramAdapter()
        programList.adapter = adapter
        programAdapter = adapter
        updateProgramsEmpty()
        renderDetail()
        return
    }
    selectDay(dayIndex)
}

fun ReplayPage.renderDetail() {
    val channel = shownChannel
    val program = currentPrograms.getOrNull(programIndex)
    // The fallback covers no channel, or an index past the list, e.g. an empty day. Play is
    // disabled and dimmed to 45% opacity so it looks unavailable.
    if (channel == null || program == null) {
        detailChannel.text = channel?.item?.let { NomChaine.afficheEpg(it) } ?: ""
        detailTitle.text = when {
            channel == null -> Tr.t("Replay")
            loadingPrograms -> Tr.t("Chargement des programmes…")
            else -> Tr.t("Aucun programme sélectionné")
        }
        detailLive.visibility = View.GONE
        detailMeta.text = ""
        detailDescription.text =
            if (channel == null) Tr.t("Choisissez une chaîne à gauche, puis un jour et un programme.") else ""
        playButton.isEnabled = false
        playButton.alpha = 0.45f
        setDetailImage(channel?.item?.imageUrl, true)
        return
    }
    detailChannel.text = NomChaine.afficheEpg(channel.item)
    detailTitle.text = program.title
    detailLive.visibility =
        if (isLive(program)) View.VISIBLE else View.GONE
    // The day label comes from the selected day; an out-of-range dayIndex leaves it blank.
    val fullLabel =
        days.getOrNull(dayIndex)?.fullLabel.orEmpty()
    detailMeta.text = Tr.f(
        "%1\$s  ·  %2\$s  ·  %3\$s",
        fullLabel,
        timeRange(
            program
        ),
        durationLabel(
            program
        )
    )
    detailDescription.text = program.description
        .ifBlank { Tr.t("Pas de description pour ce programme.") }
    playButton.isEnabled = true
    playButton.alpha = 1f
    val programImage = program.imageUrl?.takeIf { it.isNotBlank() }
    if (programImage != null) {
        setDetailImage(
            programImage,
            false
        )
    } else {
        // No program visual: show the channel logo, centred.
        setDetailImage(
            channel.item.imageUrl,
            true
        )
    }
}

fun ReplayPage.selectDay(i: Int) {
    // Out-of-range indices are ignored, leaving the current day untouched.
    if (i < 0 || i >= days.size) return
    dayIndex = i
    val day = days[i]
    currentPrograms = day.programs
    programIndex = initialProgramIndex(day)
    // A new adapter is installed on every day change, so the list rebuilds from currentPrograms.
    // The selection is then moved to the programme picked for that day.
    val adapter = ProgramAdapter()
    programList.adapter = adapter
    programAdapter = adapter
    programList.setSelection(programIndex)
    updateProgramsEmpty()
    refreshDayTabVisuals()
    renderDetail()
}

fun ReplayPage.setDetailImage(url: String?, centered: Boolean) {
    detailImage.scaleType =
        if (centered) ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP
    // Logos get an inset of 4% of viewport height and are fitted whole. Programme visuals fill the
    // frame and are cropped.
    val inset = if (centered) ui.vh(
        0.04f
    ) else 0
    detailImage.setPadding(
        inset,
        inset,
        inset,
        inset
    )
    // The old image is cleared first, so a blank URL shows nothing instead of the previous
    // picture.
    detailImage.setImageDrawable(null)
    if (!url.isNullOrBlank()) imageLoader.load(
        url,
        detailImage
    )
}

/**
 * A null action both clears the retry callback and hides the button.
 */
fun ReplayPage.setRetry(action: (() -> Unit)?) {
    retryAction = action
    retryButton.visibility = if (action != null) View.VISIBLE else View.GONE
}

fun ReplayPage.updateProgramsEmpty() {
    val empty = currentPrograms.isEmpty()
    programsEmpty.visibility = if (empty) View.VISIBLE else View.GONE
    // INVISIBLE rather than GONE keeps the list's space in the layout while the empty text shows.
    programList.visibility = if (empty) View.INVISIBLE else View.VISIBLE
    // Having programmes always removes a pending retry.
    if (!empty) setRetry(null)
    // JoursReplay picks which state explains the empty list from the loading flags, errors, list
    // sizes and selection. Every state maps to a message, and error states prefix the stored error
    // text.
    programsEmpty.text = when (
        JoursReplay.listeVide(
            loadingChannels,
            channelsError != null,
            channels.size,
            allChannels.size,
            loadingPrograms,
            programsError != null,
            channelIndex >= 0 || shownChannel != null,
            dayIndex in days.indices
        )
    ) {
        JoursReplay.ListeVide.CONNEXION -> Tr.t("Connexion au fournisseur…")
        JoursReplay.ListeVide.ERREUR_CHAINES ->
            Tr.f(
                "%1\$s\nLa liste des chaînes avec replay n'a pas pu être chargée.",
                channelsError
            )

        JoursReplay.ListeVide.AUCUNE_CHAINE_TROUVEE ->
            Tr.t("Aucune chaîne ne correspond à la recherche.")

        JoursReplay.ListeVide.AUCUNE_CHAINE ->
            Tr.t("Aucune chaîne avec replay chez ce fournisseur.")

        JoursReplay.ListeVide.CHARGEMENT_PROGRAMMES ->
            Tr.t("Chargement des programmes…")

        JoursReplay.ListeVide.ERREUR_PROGRAMMES ->
            Tr.f(
                "%1\$s\nLes programmes de cette chaîne n'ont pas pu être chargés.",
                programsError
            )

        JoursReplay.ListeVide.CHOISIR_CHAINE ->
            Tr.t("Choisissez une chaîne puis OK.")

        JoursReplay.ListeVide.RIEN_CE_JOUR ->
            Tr.t(
                "Votre fournisseur ne propose pas de replay pour ce jour"
            )

        JoursReplay.ListeVide.AUCUN_PROGRAMME ->
            Tr.t("Aucun programme en replay pour cette chaîne.")
    }
}
