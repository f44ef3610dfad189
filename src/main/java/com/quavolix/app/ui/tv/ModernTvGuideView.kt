/*
 * Draws a two-hour programme grid for a page of channels and routes remote keys and touch gestures
 * between its cells, a focusable time bar and callbacks supplied by the caller. render stores the
 * page state: first channel index, channels, programmes, window start, and the selected and
 * playing indexes. rebuild then recreates every row from that state and records each row's
 * focusable cells in focusTargets. Cell and time-bar listeners move focus between those cells and
 * pass scrolling, window shifts and actions to the callbacks. focusedRow and focusedTime remember
 * where focus sits so a rebuild can put it back on the cell covering the same time, while
 * focusEpoch cancels that deferred refocus once focus has left for the channel list.
 */
package com.quavolix.app.ui.tv

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.epg.RegleArchive
import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.EpgTime
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import unnamed.ThemeColors

/**
 * Grille de programmes du mode « moderne » : une barre d'heures en haut de la grille,
 * puis une rangée par chaîne où chaque programme occupe une largeur proportionnelle à
 * sa durée. On s'y déplace au D-pad (haut/bas/gauche/droite) ou au toucher.
 */
class ModernTvGuideView(
    internal val activity: Activity,
    private val onTuneChannel: (Int) -> Unit,
    private val onRequestChannelFocus: (Int) -> Unit,
    private val onProgramFocused: (Int, CatalogItem, TvRepository.EpgProgram?) -> Unit = { _, _, _ -> },
) {
    internal val ui = UiKit(activity)
    internal val toon = AppTheme.fripon

    /** Hauteur d'une ligne de chaîne (px). Alignée sur la liste des chaînes ; 0 = proportionnelle
     *  à l'écran (auto). */
    private val rowHeight: Int
        get() = if (rowHeightPx > 0) rowHeightPx else ui.vh(0.072f)

    private val rowGap: Int get() = ui.dp(1)
    internal val headerHeight: Int get() = ui.vh(0.052f)
    var rowHeightPx = 0

    // Formats both the time-bar ticks and each cell's start–end line as 24-hour hours and minutes.
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.FRANCE)

    // État du geste en cours : glissé vertical (défilement des rangées) ou horizontal (fenêtre horaire).
    private var dragging = false
    private var swipingTime = false
    // Touch-down position; every slop and swipe-distance test is measured from it.
    private var dragDownX = 0f
    private var dragDownY = 0f
    private var dragLastY = 0f

    // Intercepts gestures before the cells see them. A move past the touch slop becomes a vertical
    // drag when it is mostly vertical, or a time swipe when it exceeds three slops horizontally
    // and is more than twice as wide as tall; each mode is possible only when its callback is set.
    // Once either flag is set, the gesture is taken from the child buttons and handled in
    // onTouchEvent.
    internal val root: FrameLayout = object : FrameLayout(activity) {
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                // Every new gesture starts undecided, so a previous drag or swipe cannot carry
                // over into it.
                MotionEvent.ACTION_DOWN -> { dragging = false; swipingTime = false; dragDownX = ev.x; dragDownY = ev.y; dragLastY = ev.y }
                MotionEvent.ACTION_MOVE -> if (!dragging && !swipingTime) {
                    val slop = ViewConfiguration.get(activity).scaledTouchSlop
                    val dy = ev.y - dragDownY
                    val dx = ev.x - dragDownX
                    // Example with a slop of 16 px: dy = 20 and dx = 5 start a drag; dx = 50 and
                    // dy = 20 start a swipe, since 50 > 48 and 50 > 40.
                    if (onVerticalDrag != null && kotlin.math.abs(dy) > slop && kotlin.math.abs(dy) > kotlin.math.abs(dx)) {
                        // Resetting dragLastY to the down point makes the first move report the
                        // whole distance covered while the gesture was still undecided.
                        dragging = true; dragLastY = dragDownY
                    } else if (onShiftWindow != null && kotlin.math.abs(dx) > slop * 3 && kotlin.math.abs(dx) > kotlin.math.abs(dy) * 2) {
                        swipingTime = true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { dragging = false; swipingTime = false }
            }
            return dragging || swipingTime
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            // A swipe acts only on release: it shifts the window one step when the finger
            // travelled more than ui.dp(60f) horizontally, with a leftward swipe (negative dx)
            // moving forward (+1) and a rightward one moving back (-1).
            if (swipingTime) {
                if (ev.actionMasked == MotionEvent.ACTION_UP) {
                    val dx = ev.x - dragDownX
                    if (kotlin.math.abs(dx) > ui.dp(60f)) {
                        // Focus is reset to a valid row and to the window start plus one hour, the
                        // middle of the two-hour window, so the next rebuild restores focus
                        // mid-window.
                        focusedRow = focusedRow.coerceAtLeast(0)
                        focusedTime = windowStart + 3_600_000L
                        onShiftWindow?.invoke(if (dx < 0) 1 else -1)
                    }
                }
                if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) swipingTime = false
                return true
            }
            // Without an active drag, normal FrameLayout handling applies.
            if (!dragging) return super.onTouchEvent(ev)
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // A positive d means the finger moved up. d is truncated to whole pixels and
                    // dragLastY moves by exactly d, so the fraction carries over: moving from 500
                    // to 497.6 gives d = 2 and dragLastY = 498, leaving 0.4 px for the next move.
                    val d = (dragLastY - ev.y).toInt()
                    if (d != 0) {
                        dragLastY -= d
                        onVerticalDrag?.invoke(d)
                    }
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { dragging = false; return true }
                else -> return true
            }
        }
    }
    // content stacks the time bar above the rows; both containers live as long as the view, while
    // rebuild recreates their children.
    internal val content = ThemeColors.linearLayout(activity, 1)
    internal val header = FrameLayout(activity)
    private val rows = ThemeColors.linearLayout(activity, 1)

    // One entry per rendered row, index-aligned with channels, holding that row's focusable cells
    // in left-to-right order; it is cleared and refilled on every rebuild.
    private val focusTargets = mutableListOf<List<ProgramCell>>()

    // Absolute index of the channel shown in row 0; a row's channel index is firstIndex +
    // rowIndex, and that index is what the callbacks receive.
    private var firstIndex = 0
    // A negative value means no channel; the time bar's left key then falls back to channel 0.
    private var selectedIndex = -1
    private var playingIndex = -1
    private var channels = listOf<CatalogItem>()
    private var programs = mapOf<String, List<TvRepository.EpgProgram>>()
    // Start of the displayed window in epoch milliseconds; the window always spans WINDOW_MS from
    // here.
    internal var windowStart = 0L

    // A focusable cell and the part of the window it covers, clipped to the window; cells are
    // matched by time through these bounds.
    data class ProgramCell(val view: View, val start: Long, val end: Long)

    /** Défilement des rangées (-1 / +1) ; renvoie true si la grille a défilé. */
    var onScrollRows: ((Int) -> Boolean)? = null

    // Called on OK for a past or future programme; a live programme tunes the channel instead.
    var onProgramAction: ((Int, CatalogItem, TvRepository.EpgProgram) -> Unit)? = null

    /** Appui long sur une case de la grille. */
    var onProgramLong: ((Int, CatalogItem, TvRepository.EpgProgram?) -> Unit)? = null

    /** Clic sur une case sans programme. */
    var onEmptyCell: ((Int, CatalogItem) -> Unit)? = null

    /** Décale la fenêtre horaire (-1 / +1) ; renvoie true si elle a bougé. */
    var onShiftWindow: ((Int) -> Boolean)? = null

    /** Glissé vertical au doigt, en pixels. */
    var onVerticalDrag: ((Int) -> Unit)? = null

    /** OK sur la barre d'heures. */
    var onBackToNow: (() -> Unit)? = null

    /** Focus reçu par la barre d'heures. */
    var onTimeBarFocused: (() -> Unit)? = null

    val view: View = root

    // Builds the fixed skeleton once: a background chosen by theme, the time bar at headerHeight,
    // the rows taking the remaining height, then the time bar's focus and key handling.
    init {
        view.background = if (toon) Toon.carte(ui, Toon.CREME, 22f, 3, 4)
        else ui.roundedBackground(AppTheme.fill(Color.WHITE), 14f, AppTheme.line(Color.rgb(232, 237, 244)), 1)
        content.setPadding(ui.vw(0.006f), ui.vh(0.012f), ui.vw(0.006f), ui.vh(0.006f) + if (toon) ui.dp(4f) else 0)
        content.addView(header, LinearLayout.LayoutParams(-1, headerHeight))
        content.addView(rows, LinearLayout.LayoutParams(-1, 0, 1f))
        (view as ViewGroup).addView(content, FrameLayout.LayoutParams(-1, -1))
        configurerBarreDesHeures()
    }

    fun render(
        firstIndex: Int,
        channels: List<CatalogItem>,
        programs: Map<String, List<TvRepository.EpgProgram>>,
        windowStart: Long,
        selectedIndex: Int,
        playingIndex: Int,
    ) {
        // Focus is sampled before the state changes so rebuild knows whether to restore it.
        val hadFocus = root.hasFocus()
        this.firstIndex = firstIndex
        this.channels = channels
        this.programs = programs
        this.windowStart = windowStart
        this.selectedIndex = selectedIndex
        this.playingIndex = playingIndex
        rebuild(hadFocus)
    }

    /** Met à jour la chaîne sélectionnée et celle en lecture, puis redessine la grille. */
    fun updateSelection(selectedIndex: Int, playingIndex: Int) {
        this.selectedIndex = selectedIndex
        this.playingIndex = playingIndex
        // Nothing has been rendered yet, so there are no cells to repaint.
        if (channels.isNotEmpty()) rebuild(root.hasFocus())
    }

    /** Aligne verticalement la première rangée de la grille sur la position écran donnée. */
    fun alignFirstRowTo(posOnScreen: Int) {
        if (!rows.isAttachedToWindow) return
        val loc = IntArray(2)
        rows.getLocationOnScreen(loc)
        // Subtracts the current translation so repeated calls start from the untranslated position
        // instead of compounding offsets.
        val currentScreenY = loc[1] - rows.translationY.toInt()
        rows.translationY = AlignementListe.decalageGrille(posOnScreen, currentScreenY, ui.vh(0.03f)).toFloat()
    }

    fun focusForSelectedChannel(): Boolean {
        if (focusTargets.isEmpty()) return false
        // A selection outside the page is clamped to the first or last rendered row.
        val rowIndex = (selectedIndex - firstIndex).coerceIn(0, focusTargets.lastIndex)
        val row = focusTargets[rowIndex]
        if (row.isEmpty()) return false
        // Prefers the cell airing now, otherwise the row's last cell; focusedTime is set to its
        // midpoint so later up and down moves keep that time.
        val cell = cellForTime(row, System.currentTimeMillis()) ?: row.last()
        focusedRow = rowIndex
        focusedTime = (cell.start + cell.end) / 2
        return cell.view.requestFocus()
    }
    fun hasGridFocus(): Boolean = root.hasFocus()

    private var focusedRow = 0
    private var focusedTime = 0L
    /** Incrémenté quand le focus part vers la liste des chaînes : annule un focus différé devenu obsolète. */
    private var focusEpoch = 0
    fun focusTime(time: Long) {
        focusedTime = time
    }

    /** Case contenant l'instant donné, sinon celle dont le milieu en est le plus proche. */
    private fun cellForTime(row: List<ProgramCell>, time: Long): ProgramCell? =
        row.firstOrNull { time >= it.start && time < it.end }
            ?: row.minByOrNull { abs((it.start + it.end) / 2 - time) }

    // Moves focus to the cell of the given row that best matches time and records both as the new
    // focus point. A missing or empty row still returns true, so the key is consumed and focus
    // stays put. Example: for cells 20:00–20:30 and 20:30–21:30, time 22:10 falls in neither, so
    // cellForTime picks the cell whose midpoint, 21:00, is nearest.
    private fun focusAdjacent(row: Int, time: Long): Boolean {
        val cell = cellForTime(focusTargets.getOrNull(row).orEmpty(), time) ?: return true
        focusedRow = row
        focusedTime = time
        return cell.view.requestFocus()
    }

    /** Rend la barre d'heures focalisable et gère sa navigation au D-pad. */
    private fun configurerBarreDesHeures() {
        header.isFocusable = true
        // The bar can be reached by D-pad only; touch does not move focus to it.
        header.isFocusableInTouchMode = false
        header.setOnFocusChangeListener { _, hasFocus ->
            header.background = if (hasFocus) ui.roundedBackground(ui.highlightSoftColor(), 10f, ui.highlightColor(), 3) else null
            if (hasFocus) onTimeBarFocused?.invoke()
        }
        header.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                // Consumed so focus cannot leave the grid upward.
                KeyEvent.KEYCODE_DPAD_UP -> true
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Descend sur la première rangée, à l'heure actuelle si elle est dans la fenêtre.
                    val now = System.currentTimeMillis()
                    // When now lies outside the window, the target is the window midpoint, one
                    // hour after its start.
                    val target = if (now >= windowStart && now < windowStart + WINDOW_MS) now else windowStart + 3_600_000L
                    focusAdjacent(0, target)
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // A null callback, or a window that cannot move further back, sends focus to
                    // the channel list. focusEpoch is bumped first so a refocus already posted by
                    // rebuild does not pull focus back.
                    if (onShiftWindow?.invoke(-1) != true) {
                        focusEpoch++
                        onRequestChannelFocus(if (selectedIndex >= 0) selectedIndex else 0)
                    }
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    onShiftWindow?.invoke(1)
                    true
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // Checking repeatCount == 0 ignores auto-repeat while the key is held, so one
                    // press triggers one call.
                    if (event.repeatCount == 0) onBackToNow?.invoke()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Remplit la barre d'heures : les repères sont placés à une position proportionnelle au
     * temps, comme les programmes. On attend la mise en page, la largeur de la barre étant
     * nécessaire au placement.
     */
    private fun buildTimeHeader() {
        // Captured at call time, while the tick times are computed when the posted block runs.
        val windowEnd = windowStart + WINDOW_MS
        // Posted so it runs after layout; if the bar still has no width by then, it stays empty
        // until the next rebuild.
        header.post {
            if (header.width > 0) {
                header.removeAllViews()
                // SLOT_COUNT + 1 ticks mark both window edges: with 30-minute slots and a 20:00
                // start, the ticks read 20:00, 20:30, 21:00, 21:30 and 22:00, with only the 20:30
                // tick in bold.
                for (slot in 0 until SLOT_COUNT + 1) {
                    val slotTime = windowStart + slot * SLOT_MS
                    // Pas de repère au-delà de la fin de fenêtre.
                    if (slotTime > windowEnd) break
                    val tick = label(timeFormat.format(Date(slotTime)), 0.015f, slot == 1)
                    // The last tick is right-aligned against the bar's end; the others read from
                    // their left edge.
                    tick.gravity = if (slot == SLOT_COUNT) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.START or Gravity.CENTER_VERTICAL
                    tick.setPadding(
                        if (slot == 0) ui.vw(0.006f) else 0,
                        0,
                        if (slot == SLOT_COUNT) ui.vw(0.004f) else 0,
                        0,
                    )
                    val tickWidth = ui.vw(0.07f)
                    // Ticks are placed at slot/SLOT_COUNT of the bar width, the same proportion
                    // used by the cell weights. Inner ticks are centred on that point and clamped
                    // inside the bar; the first tick hugs the left edge and the last hugs the
                    // right. Example: width 1000 and tick width 70 put slot 2 at 500 - 35 = 465.
                    val fraction = slot.toDouble() / SLOT_COUNT
                    var left = (fraction * header.width).toInt()
                    if (slot != 0) {
                        left = if (slot == SLOT_COUNT) {
                            (header.width - tickWidth).coerceAtLeast(0)
                        } else {
                            (left - tickWidth / 2).coerceIn(0, (header.width - tickWidth).coerceAtLeast(0))
                        }
                    }
                    header.addView(
                        tick,
                        FrameLayout.LayoutParams(tickWidth, -1).apply {
                            leftMargin = left
                        },
                    )
                }
            }
        }
    }

    private fun rebuild(keepFocus: Boolean) {
        // When the time bar holds focus, the rebuild leaves focus there rather than moving it into
        // a cell.
        val barFocused = header.hasFocus()
        clearMarkers()
        header.removeAllViews()
        rows.removeAllViews()
        focusTargets.clear()
        // With no channels, a single message fills the rows and both the bar and focusTargets stay
        // empty, so the focus helpers return early.
        if (channels.isEmpty()) {
            rows.addView(
                label(Tr.t("Aucun programme disponible"), 0.016f, false).apply {
                    gravity = Gravity.CENTER
                    setTextColor(if (toon) Toon.ENCRE_DOUCE else AppTheme.ink(Color.rgb(125, 139, 166)))
                },
                LinearLayout.LayoutParams(-1, -1),
            )
            return
        }

        buildTimeHeader()

        // One horizontal row per channel, each row's cells added to focusTargets at the same index
        // as its channel.
        channels.forEachIndexed { rowIndex, item ->
            val index = firstIndex + rowIndex
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            focusTargets.add(buildProgramRow(row, rowIndex, index, item))
            rows.addView(
                row,
                LinearLayout.LayoutParams(-1, rowHeight).apply {
                    if (rowIndex > 0) topMargin = rowGap
                },
            )
        }

        addNowMarker()
        // Focus is restored only if the grid had it and the time bar did not; the saved row is
        // clamped to the new row count, and a zero focusedTime falls back to the current time.
        if (keepFocus && !barFocused && focusTargets.isNotEmpty()) {
            val row = focusTargets.getOrNull(focusedRow.coerceIn(0, focusTargets.lastIndex)).orEmpty()
            val cell = cellForTime(row, focusedTime.takeIf { it > 0 } ?: System.currentTimeMillis())
            if (cell != null) {
                // Focus rendu après la mise en page des nouvelles cases.
                val epoch = focusEpoch
                cell.view.post {
                    // Si le focus est parti vers la liste des chaînes entre-temps, on ne le reprend pas.
                    if (epoch == focusEpoch) cell.view.requestFocus()
                }
            }
        }
    }

    // --- Construction de la grille programmes ---

    private fun buildProgramRow(
        row: LinearLayout,
        rowIndex: Int,
        index: Int,
        item: CatalogItem,
    ): List<ProgramCell> {
        // Lays the window out as weighted children whose weights are durations in milliseconds, so
        // widths are proportional to time: gaps become plain spacer views and programmes become
        // buttons. cursor marks the end of the last placed child, which keeps children from
        // overlapping.
        val cells = mutableListOf<ProgramCell>()
        var cursor = windowStart
        val windowEnd = windowStart + WINDOW_MS

        // Keeps only programmes that have both times and overlap the window, clips them to the
        // window and sorts them by clipped start. Example: in a 20:00–22:00 window, a 19:30–20:45
        // programme becomes 20:00–20:45.
        val programsForChannel = programs[item.externalId].orEmpty()
            .mapNotNull { program ->
                val start = program.startMillis ?: return@mapNotNull null
                val end = program.endMillis ?: return@mapNotNull null
                if (!program.dansLaFenetre(windowStart, windowEnd)) return@mapNotNull null
                Triple(program, max(start, windowStart), min(end, windowEnd))
            }
            .sortedBy { it.second }

        // A channel with no programmes in the window gets one placeholder button spanning the
        // whole window, so every row has at least one focusable cell.
        if (programsForChannel.isEmpty()) {
            val button = programButton(index, rowIndex, item, null, windowStart, windowEnd)
            row.addView(button, LinearLayout.LayoutParams(0, -1, WINDOW_MS.toFloat()))
            cells.add(ProgramCell(button, windowStart, windowEnd))
            return cells
        }

        programsForChannel.forEach { slot ->
            val program = slot.first
            // A gap before the programme is filled with a spacer weighted by the gap's duration:
            // cursor 20:45 and start 21:00 give a 15-minute weight.
            if (slot.second > cursor) {
                row.addView(View(activity), LinearLayout.LayoutParams(0, -1, (slot.second - cursor).toFloat()))
            }
            // A programme that overlaps earlier ones is trimmed to start at cursor; one entirely
            // covered by earlier programmes has no span left and is skipped.
            val start = max(cursor, slot.second)
            if (slot.third > start) {
                val button = programButton(index, rowIndex, item, program, start, slot.third)
                row.addView(button, LinearLayout.LayoutParams(0, -1, (slot.third - start).toFloat()).apply {
                    marginStart = ui.dp(1)
                    marginEnd = ui.dp(1)
                })
                cells.add(ProgramCell(button, start, slot.third))
                cursor = slot.third
            }
        }
        // A trailing spacer keeps the last programme from stretching to the window end.
        if (cursor < windowEnd) row.addView(View(activity), LinearLayout.LayoutParams(0, -1, (windowEnd - cursor).toFloat()))
        return cells
    }

    private fun label(value: String, size: Float, bold: Boolean): TextView = TextView(activity).apply {
        text = value
        setTextColor(if (toon) Toon.ENCRE else AppTheme.ink(Color.rgb(40, 54, 78)))
        // Grid labels are scaled by GRID_TEXT, so a size of 0.015 becomes 0.0195.
        ui.textPx(this, size * GRID_TEXT)
        includeFontPadding = false
        if (bold || toon) setTypeface(typeface, Typeface.BOLD)
    }

    /** Pastille ajoutée à l'horaire : ↺ si le programme passé est revoyable, 🔔 si un rappel est posé. */
    private fun signe(item: CatalogItem, program: TvRepository.EpgProgram, start: Long, end: Long): String? {
        // A programme that has ended can carry only the replay mark, and a future one only the
        // reminder mark; a programme airing now gets none. The archive rule receives null when the
        // channel has no entry in replayDays.
        val now = System.currentTimeMillis()
        if (end <= now) {
            return if (RegleArchive.revoyable(start, end, replayDays[item.externalId], now)) "\u21ba" else null
        }
        if (start > now && hasReminder(item, program)) return "\ud83d\udd14"
        return null
    }

    private fun programButton(
        index: Int,
        rowIndex: Int,
        item: CatalogItem,
        program: TvRepository.EpgProgram?,
        start: Long,
        end: Long,
    ): Button = Button(activity).apply {
        // A unique id lets the key listener find this button's position in its row of
        // focusTargets.
        id = View.generateViewId()
        isAllCaps = false
        isFocusable = true
        isFocusableInTouchMode = false
        stateListAnimator = null
        elevation = 0f
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        minHeight = 0
        minimumHeight = 0
        minWidth = 0
        minimumWidth = 0
        maxLines = 2
        includeFontPadding = false
        setPadding(ui.vw(0.008f), ui.vh(0.003f), ui.vw(0.006f), ui.vh(0.003f))
        // Times come from the unclipped programme, so a programme cut by the window still shows
        // its real start and end.
        val startTime = program?.startMillis
        val endTime = program?.endMillis
        text = if (program == null) "\u2014"
            else buildString {
                append(program.title)
                if (startTime != null && endTime != null) {
                    append("\n").append(timeFormat.format(Date(startTime))).append(" \u2013 ")
                        .append(timeFormat.format(Date(endTime)))
                    signe(item, program, startTime, endTime)?.let { append("  ").append(it) }
                }
            }
        ui.textPx(this, 0.01846f)
        contentDescription = program?.title ?: Tr.t("aucune information")
        val rowPrograms = programs[item.externalId].orEmpty()

        // Recomputed on every focus change, so the highlight follows the clock. live compares by
        // identity with the programme airing now in this channel's list, which holds the same
        // instances the cell was built from. Priority runs from focus, to live on the selected
        // channel, to live, to selected or playing, to default; the non-toon theme has no
        // live-only case.
        fun paint(focused: Boolean) {
            val live = program != null && emissionEnCours(rowPrograms, System.currentTimeMillis()) === program
            val active = index == selectedIndex
            val playing = index == playingIndex
            if (toon) {
                // Jaune = en cours ; bord cyan au focus.
                setTextColor(
                    when {
                        focused -> Toon.surAccent(ui.highlightColor())
                        else -> Toon.ENCRE
                    },
                )
                background = when {
                    focused -> ui.roundedBackground(ui.highlightColor(), 8f, Toon.CYAN, 4)
                    live && active -> ui.roundedBackground(Toon.JAUNE, 8f, ui.highlightColor(), 3)
                    live -> ui.roundedBackground(Toon.JAUNE, 8f, Toon.ENCRE, 2)
                    active || playing -> ui.roundedBackground(Toon.CREME2, 8f, Toon.ENCRE, 2)
                    else -> ui.roundedBackground(Color.WHITE, 8f, Toon.ENCRE, 2)
                }
            } else {
                setTextColor(if (focused || (live && active)) Color.WHITE else AppTheme.ink(Color.rgb(27, 43, 63)))
                background = when {
                    focused -> ui.roundedBackground(ui.highlightColor(), 7f, ui.highlightDarkColor(), 2)
                    live && active -> ui.roundedBackground(ui.highlightColor(), 7f)
                    active || playing -> ui.roundedBackground(AppTheme.fill(Color.rgb(248, 250, 253)), 7f, ui.highlightSoftColor(), 1)
                    else -> ui.roundedBackground(AppTheme.fill(Color.rgb(246, 248, 251)), 7f, AppTheme.line(Color.rgb(233, 237, 243)), 1)
                }
            }
        }
        paint(false)
        // Focusing a cell records its row and midpoint so vertical moves and rebuilds return to
        // the same time.
        setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                focusedRow = rowIndex
                focusedTime = (start + end) / 2
                onProgramFocused(index, item, program)
            }
            paint(hasFocus)
        }
        setOnClickListener {
            focusedRow = rowIndex
            focusedTime = (start + end) / 2
            onProgramFocused(index, item, program)
            // OK : programme passé ou futur → action confiée à l'appelant ;
            // programme en cours → on zappe sur la chaîne.
            val action = onProgramAction
            val now = System.currentTimeMillis()
            // Both times are needed to tell past from future. A programme without both times, a
            // live programme, or an unset onProgramAction all fall through to tuning, as does an
            // empty cell when onEmptyCell is unset.
            if (program != null && action != null && startTime != null && endTime != null &&
                (endTime <= now || startTime > now)
            ) {
                action(index, item, program)
            } else if (program == null && onEmptyCell != null) {
                // Case vide : confiée à l'appelant s'il le demande.
                onEmptyCell?.invoke(index, item)
            } else {
                onTuneChannel(index)
            }
        }
        setOnLongClickListener {
            // Without a callback, the long press is reported as unhandled.
            val action = onProgramLong ?: return@setOnLongClickListener false
            focusedRow = rowIndex
            action.invoke(index, item, program)
            true
        }
        setOnKeyListener { _, keyCode, event ->
            if (event.action != android.view.KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Première case de la rangée : le focus repart vers la liste des chaînes.
                    val row = focusTargets.getOrNull(rowIndex).orEmpty()
                    // slot is -1 if this cell is no longer listed, which also sends focus to the
                    // channel list.
                    val slot = row.indexOfFirst { it.view.id == id }
                    if (slot <= 0) {
                        // Bumped before requesting channel focus so any refocus already posted by
                        // rebuild is dropped.
                        focusEpoch++
                        onRequestChannelFocus(index)
                    } else {
                        row[slot - 1].view.requestFocus()
                    }
                    true
                }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val row = focusTargets.getOrNull(rowIndex).orEmpty()
                    val slot = row.indexOfFirst { it.view.id == id }
                    // On the last cell the key is still consumed, so focus never leaves the row to
                    // the right.
                    if (slot in 0 until row.size - 1) row[slot + 1].view.requestFocus()
                    true
                }
                // Dernière rangée : on demande un défilement ; s'il est impossible,
                // onBoucle est appelé (pas en auto-répétition).
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // When onScrollRows reports a scroll, focusedRow stays on this last row so the
                    // next rebuild refocuses the new bottom row at focusedTime; a null callback
                    // counts as no scroll.
                    if (rowIndex >= channels.lastIndex) {
                        val handled = onScrollRows?.invoke(1) == true
                        if (handled) focusedRow = rowIndex
                        else if (event.repeatCount == 0) onBoucle?.invoke()
                        true
                    } else {
                        // Targets the cell covering focusedTime, which focusing this cell set to
                        // its midpoint.
                        focusAdjacent(rowIndex + 1, focusedTime)
                    }
                }
                android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                    if (rowIndex == 0) {
                        // Première rangée : défilement si possible, sinon focus sur la barre d'heures.
                        val handled = onScrollRows?.invoke(-1) == true
                        if (handled) {
                            focusedRow = 0
                        } else {
                            header.requestFocus()
                        }
                        true
                    } else {
                        focusAdjacent(rowIndex - 1, focusedTime)
                    }
                }
                else -> false
            }
        }
    }

    /** Appelé quand on descend sous la dernière rangée sans pouvoir défiler. */
    var onBoucle: (() -> Unit)? = null

    /** Jours d'archive par identifiant de chaîne ; vide hors replay. */
    var replayDays: Map<String, Int> = emptyMap()

    /** Vrai si un rappel existe pour ce programme — pilote la pastille 🔔. */
    var hasReminder: (CatalogItem, TvRepository.EpgProgram) -> Boolean = { _, _ -> false }

    companion object {

        const val GRID_TEXT = 1.3f
        const val ROW_COUNT = 7
        const val SLOT_MS = 30 * 60 * 1000L
        const val SLOT_COUNT = 4
        /**
         * SLOT_COUNT × SLOT_MS = 4 × 30 min = 7,200,000 ms, the two-hour span shared by cells,
         * ticks and focus targets.
         */
        const val WINDOW_MS = SLOT_COUNT * SLOT_MS
        const val NOW_LINE_TAG = "quavolix_modern_now_line"
        const val NOW_BADGE_TAG = "quavolix_modern_now_badge"
        const val NOW_DOT_TAG = "quavolix_modern_now_dot"

        /**
         * Overlap test delegated to EpgTime.chevauche; buildProgramRow has already dropped
         * programmes missing either time before calling it.
         */
        internal fun TvRepository.EpgProgram.dansLaFenetre(windowStart: Long, windowEnd: Long): Boolean =
            EpgTime.chevauche(startMillis, endMillis, windowStart, windowEnd)

        /**
         * Returns the programme EpgTime.enCours picks for the given time; paint compares the
         * result by identity.
         */
        internal fun emissionEnCours(items: List<TvRepository.EpgProgram>, time: Long): TvRepository.EpgProgram? =
            EpgTime.enCours(items, time, { it.startMillis }, { it.endMillis })
    }
}
