/*
 * Draws a TV program grid on a Canvas. The grid has a header of half-hour ticks, seven channel
 * rows of program blocks across a 2.5-hour time window, and status text. Selection state lives in
 * EpgGuideNavigator and window arithmetic in EpgGuideWindow. The view itself holds the channel
 * list, the per-channel programs, the guide end times, the day, the first visible row and the
 * window start. Callers supply channels, then a day (which clears programs and marks loading),
 * then the loaded programs, and each step redraws and fires onSelectionChanged. Keys, taps and
 * drags move the selection, scroll rows or shift the window, and report back through the callback
 * properties.
 */
package com.quavolix.app.epg

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.epgcore.internal.HorizonGuide
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import unnamed.formatHeure
import com.quavolix.app.epg.EpgGuideModelKt.programmeEnCours

/**
 * Grille EPG dessinée directement sur le Canvas.
 */
class EpgGuideView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {
    /**
     * Scales every size in this view through its dp, vh and vw helpers, so layout follows the
     * screen.
     */
    internal val ui = GuideUnits(UiKit(context))
    private val navigator = EpgGuideNavigator()
    internal val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    internal val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Formats header tick labels as 24-hour hours and minutes.
     */
    internal val timeFormat = SimpleDateFormat("HH:mm", Locale.FRANCE)
    /**
     * Dash pattern of 6 dp drawn and 5 dp skipped, available to the drawing helpers that take this
     * view.
     */
    internal val dash = DashPathEffect(floatArrayOf(ui.dp(6f), ui.dp(5f)), 0f)

    /**
     * Row order of the grid: the navigator's channelIndex and rowOffset are both indices into this
     * list.
     */
    private var channels: List<CatalogItem> = emptyList()
    /**
     * Keyed by channel externalId and sorted by start time in setPrograms. A missing key means not
     * loaded yet; an empty list means loaded with nothing to show.
     */
    private var programs: Map<String, List<EpgGuideProgram>> = emptyMap()
    /**
     * Per-channel externalId instant passed to HorizonGuide.arret to locate where that channel's
     * guide stops.
     */
    private var fins: Map<String, Long> = emptyMap()
    private var day: LongRange = EpgGuideWindow.day(System.currentTimeMillis())
    /**
     * Index in channels of the first of the VISIBLE_ROWS drawn rows, kept between 0 and
     * channels.size - VISIBLE_ROWS.
     */
    private var rowOffset = 0
    private var failed = false
    /**
     * Starting a load also clears any earlier failure, so the failure text never shows over a
     * fresh load.
     */
    var isLoading = false
        set(value) { field = value; if (value) failed = false; invalidate() }
    var enPreparation: Boolean = false

    var isReplayAvailable: ((String, EpgGuideProgram) -> Boolean)? = null

    var isPreviewChannel: ((String) -> Boolean)? = null

    var channelLogo: ((String) -> Bitmap?)? = null
    var onSelectionChanged: (() -> Unit)? = null
    /**
     * Receives the selected channel's externalId and its selected program, which may be null. It
     * fires on OK, on OK release, or on a tap.
     */
    var onProgramAction: ((String, EpgGuideProgram?) -> Unit)? = null
    var onVisibleChannelsChanged: (() -> Unit)? = null
    /**
     * Receives -1 or +1 when a left or right move can neither change program nor shift the window
     * further within the day.
     */
    var onDayEdge: ((Int) -> Unit)? = null
    /**
     * Fired when UP is pressed on the first channel, once per press because key repeats are
     * ignored.
     */
    var onExitTop: (() -> Unit)? = null

    /**
     * Appelé sur un appui long sur OK, avec la chaîne et le programme sélectionnés.
     */
    var onOkLong: ((String, EpgGuideProgram?) -> Unit)? = null

    /**
     * Décide si OK attend le relâchement : l’action normale part alors au relâchement,
     * et un appui long déclenche [onOkLong].
     */
    var okAuRelachement: () -> Boolean =
        { false }

    /**
     * Epoch millis of the left edge of the grid. The visible window always spans 9_000_000 ms,
     * which is 2.5 hours.
     */
    internal var windowStart = EpgGuideWindow.initial(day, System.currentTimeMillis())
    private var dragX = 0f
    private var dragY = 0f
    private var dragAxis = 0 // 0 = non décidé, 1 = lignes, 2 = temps.
    /**
     * Set only when a vertical drag actually changed rowOffset. It tells endDrag to pull the
     * selection back into view.
     */
    private var dragMovedRows = false
    /**
     * Armed by the first OK key-down when OK waits for release. onKeyUp consumes it.
     */
    private var okRelachePrevu = false
    /**
     * Prevents a long press from firing onOkLong more than once and suppresses the normal action
     * on release.
     */
    private var okLongFait = false

    /**
     * Bitmap filtering keeps scaled channel logos smooth.
     */
    internal val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean { tapAt(e.x, e.y); return true }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // The drag axis is locked on the first scroll event of a gesture, so a drag stays
            // purely vertical or purely horizontal until ACTION_DOWN resets it.
            if (dragAxis == 0) dragAxis = if (abs(dx) > abs(dy)) 2 else 1
            // GestureDetector distances are previous minus current position, so moving the finger
            // left gives a positive dx and advances time.
            if (dragAxis == 1) dragRows(dy) else dragTime(dx)
            return true
        }
    })

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Resets rows and programs, then lets the navigator pick selectedChannelId or its default at
     * the current anchor time. The offset is scrolled to the selection without firing
     * onVisibleChannelsChanged.
     */
    fun setChannels(list: List<CatalogItem>, selectedChannelId: String? = null) {
        channels = list
        programs = emptyMap()
        rowOffset = 0
        navigator.reset(channels, programs, anchorForDay(), selectedChannelId)
        ensureSelectedVisible(false)
        invalidate()
        onSelectionChanged?.invoke()
    }

    /**
     * Snapshots the selection before clearing programs, then restores the same channel at anchorMs
     * with no program start. The selection survives the day change and is refined when setPrograms
     * arrives.
     */
    fun setDay(newDay: LongRange, anchorMs: Long = System.currentTimeMillis(), resetWindow: Boolean = true) {
        val old = navigator.snapshot(channels, programs)
        day = newDay
        if (resetWindow) windowStart = EpgGuideWindow.initial(newDay, anchorMs)
        programs = emptyMap(); fins = emptyMap()
        navigator.restore(channels, programs, old.copy(anchorTime = anchorMs, programStartMillis = null), anchorMs)
        isLoading = true; failed = false
        invalidate(); onSelectionChanged?.invoke()
    }

    fun setPrograms(
        map: Map<String, List<EpgGuideProgram>>,
        failed: Boolean = false,
        fins: Map<String, Long> = emptyMap(),
    ) {
        // Sorting here lets drawing and navigation assume each channel's programs run in start
        // order.
        programs = map.mapValues { it.value.sortedBy { p -> p.startMillis } }
        this.fins = fins
        this.failed = failed
        isLoading = false
        // Reselects on the current channel now that programs exist, then shifts the window so the
        // chosen program is visible.
        navigator.reselectCurrentChannel(channels, programs, anchorForDay())
        navigator.selectedProgram(channels, programs)?.let { windowStart = EpgGuideWindow.ensureVisible(day, windowStart, it) }
        invalidate(); onSelectionChanged?.invoke()
    }

    fun visibleChannels(): List<CatalogItem> = channels.drop(rowOffset).take(VISIBLE_ROWS)
    fun selectedChannel(): CatalogItem? = channels.getOrNull(navigator.channelIndex)
    fun selectedProgram(): EpgGuideProgram? = navigator.selectedProgram(channels, programs)
    /**
     * True as soon as the channel's key is present, even if its list is empty.
     */
    fun selectedChannelLoaded(): Boolean = selectedChannel()?.externalId?.let { it in programs } == true
    fun focusGuide(): Boolean = requestFocus()

    /** Arrêt du guide de la chaîne dans la journée affichée. */
    internal fun arretDuGuide(externalId: String): HorizonGuide.Arret? {
        val jour = day
        // Passes the day as a half-open range: day.last + 1 is the exclusive end.
        return HorizonGuide.arret(fins[externalId], jour.first, jour.last + 1)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        val w = width.toFloat(); val h = height.toFloat()
        // These layout numbers must match headerPx, channelColumnPx and rowPx, which tapAt and the
        // drag handlers use to map touches back to rows and times.
        val headerH = ui.vh(0.046f)
        // The label column is capped at 30 % of the width, and the grid takes the rest, with at
        // least 1 px to avoid division by zero.
        val labelW = ui.vw(0.205f).coerceAtMost(w * 0.30f)
        val gridLeft = labelW
        val gridWidth = (w - labelW).coerceAtLeast(1f)
        val rowH = (h - headerH) / VISIBLE_ROWS.toFloat()

        paint.style = Paint.Style.FILL
        // The fripon frame is drawn in three passes: an ENCRE shape offset 3 dp down, a CREME
        // fill, then a 4 dp ENCRE outline.
        if (toon) {
            val frameW = ui.dp(22f); val stroke = ui.dp(2f)
            val x = stroke; val y = stroke; val r = w - stroke; val b = h - ui.dp(5f)
            val frame = RectF(x, y, r, b)
            paint.color = Toon.ENCRE
            canvas.drawRoundRect(RectF(x, y + ui.dp(3f), r, b + ui.dp(3f)), frameW, frameW, paint)
            paint.color = Toon.CREME
            canvas.drawRoundRect(frame, frameW, frameW, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = ui.dp(4f)
            paint.color = Toon.ENCRE
            canvas.drawRoundRect(frame, frameW, frameW, paint)
            paint.style = Paint.Style.FILL
        } else {
            paint.color = if (AppTheme.dark) AppTheme.Dark.BG else Color.WHITE
            canvas.drawRoundRect(RectF(0f, 0f, w, h), ui.dp(12f), ui.dp(12f), paint)
        }

        drawHeader(canvas, labelW, headerH, gridLeft, gridWidth)
        drawRows(canvas, visibleChannels(), headerH, labelW, gridLeft, gridWidth, rowH)

        // Repère de l’instant actuel.
        drawNowLine(canvas, headerH, height.toFloat(), gridLeft, gridWidth)

        // Only one status shows, in priority order: loading with no data yet, then failure, then
        // an empty channel list.
        if (isLoading && programs.isEmpty()) drawStatus(canvas, Tr.t("Chargement du guide…"))
        else if (failed) drawStatus(canvas, Tr.t("Guide local indisponible"))
        else if (channels.isEmpty() && !isLoading) drawStatus(canvas, Tr.t("Aucune chaîne"))
    }

    private fun drawHeader(c: Canvas, labelW: Float, headerH: Float, gridLeft: Float, gridWidth: Float) {
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.color = mutedColor()
        textPaint.textSize = ui.vh(0.0135f * TEXT_SCALE)
        textPaint.textAlign = Paint.Align.LEFT
        c.drawText(Tr.t("CHAÎNES"), ui.vw(0.012f), headerH * 0.62f, textPaint)

        // Repères toutes les 30 minutes, à partir de la demi-heure qui précède le début de la fenêtre.
        var ts = windowStart - windowStart.mod(30 * 60_000L)
        // 9_000_000 ms is the 2.5-hour window width, so the loop covers the whole window plus the
        // tick before it.
        while (ts <= windowStart + 9_000_000L) {
            val x = gridLeft + EpgGuideWindow.x(ts, windowStart, gridWidth)
            // Ticks too close to the right edge are dropped so their labels are not cut off.
            if (x >= gridLeft - 1f && x <= width - ui.dp(20f)) {
                paint.color = lineColor(); paint.strokeWidth = ui.dp(1f)
                c.drawLine(x, headerH * 0.72f, x, headerH, paint)
                textPaint.textAlign = Paint.Align.LEFT
                textPaint.textSize = ui.vh(0.0135f * TEXT_SCALE)
                textPaint.typeface = Typeface.DEFAULT_BOLD; textPaint.color = inkColor()
                c.drawText(
                    ts.formatHeure(timeFormat), x + ui.dp(4f), headerH * 0.62f,
                    textPaint,
                )
            }
            ts += 30 * 60_000L
        }
        paint.color = lineColor(); paint.strokeWidth = ui.dp(1f)
        c.drawLine(if (toon) ui.dp(8f) else 0f, headerH, if (toon) width - ui.dp(8f) else width.toFloat(), headerH, paint)
    }

    private fun drawRows(
        c: Canvas, visible: List<CatalogItem>, headerH: Float, labelW: Float,
        gridLeft: Float, gridWidth: Float, rowH: Float,
    ) {
        // A view shorter than the header gives a non-positive row height, and nothing is drawn.
        if (rowH <= 0f) return
        val selectedRow = navigator.channelIndex
        val selectedProgram = selectedProgram()
        val now = System.currentTimeMillis()
        visible.forEachIndexed { row, channel ->
            val top = headerH + row * rowH
            val bottom = top + rowH
            val channelIndex = rowOffset + row
            // Rows are compared by absolute channel index, so the highlight follows the navigator
            // even when the selection scrolls out of view.
            val selected = channelIndex == selectedRow
            paint.style = Paint.Style.FILL
            paint.color = lineColor(); paint.strokeWidth = ui.dp(1f)
            if (!toon) c.drawLine(ui.dp(8f), bottom, width - ui.dp(8f), bottom, paint)
            drawChannelLabel(c, channel, channelIndex + 1, top, bottom, labelW, selected)
            val programmesChaine = programs[channel.externalId]
            val externalIdEchu = arretDuGuide(channel.externalId)
            // A loaded but empty channel gets a placeholder row. A channel not loaded yet falls
            // through and draws no programs, because orEmpty yields nothing.
            if (programmesChaine != null && programmesChaine.isEmpty()) {
                drawEmptyRow(
                    c,
                    RectF(
                        gridLeft + ui.dp(3f), top + ui.dp(5f),
                        width - ui.dp(8f), bottom - ui.dp(5f),
                    ),
                    selected,
                    externalIdEchu,
                )
            } else {
                // Le guide de cette chaîne s’arrête en cours de journée.
                if (externalIdEchu?.enCoursDeJournee == true) {
                    // The end marker is drawn before the programs so that blocks overlap it. It is
                    // clamped to the grid's left edge when the end lies before the window.
                    val xFin = gridLeft + EpgGuideWindow.x(externalIdEchu.instantMs, windowStart, gridWidth)
                    drawFinDuGuide(
                        c, maxOf(xFin, gridLeft),
                        top + ui.dp(5f), bottom - ui.dp(5f), externalIdEchu,
                    )
                }
                programmesChaine.orEmpty().also { programmes ->
                val active = programmeEnCours(programmes, now)
                var focusedDraw: (() -> Unit)? = null
                programmes.forEach { program ->
                    val range = EpgGuideWindow.clippedFraction(program.startMillis, program.stopMillis, windowStart)
                        ?: return@forEach
                    val left = gridLeft + range.first * gridWidth
                    val right = left + range.second * gridWidth
                    if (right <= gridLeft || left >= width) return@forEach
                    // Écart visuel entre programmes, réduit sur les créneaux très courts.
                    val halfGap = minOf(ui.dp(2f), (right - left) * 0.18f)
                    val rect = RectF(left + halfGap, top + ui.dp(5f), right - halfGap, bottom - ui.dp(5f))
                    if (rect.right <= rect.left) return@forEach
                    // A program is matched to the selection by start time, which is unique within
                    // a sorted channel list.
                    val programSelected = selected && selectedProgram?.startMillis == program.startMillis
                    // En mode fripon, le programme sélectionné avec le focus est dessiné
                    // en dernier, au-dessus de ses voisins.
                    if (toon && programSelected && hasFocus()) {
                        focusedDraw = { drawProgram(c, channel, program, rect, now, true, program === active) }
                    } else {
                        drawProgram(c, channel, program, rect, now, programSelected, program === active)
                    }
                }
                // Runs after every other block of the row, so the focused block's ring is not
                // covered by its neighbours.
                focusedDraw?.invoke()
                }
            }
        }
    }

    private fun dragRows(dy: Float) {
        val rowH = rowPx()
        if (rowH <= 0f) return
        // Sub-row movement accumulates across scroll events. Example: rowH 100 and dragY 250
        // scroll 2 rows and keep 50; -130 scrolls -1 and keeps -30, because toInt truncates toward
        // zero.
        dragY += dy
        val rows = (dragY / rowH).toInt()
        if (rows == 0) return
        dragY -= rows * rowH
        val max = (channels.size - VISIBLE_ROWS).coerceAtLeast(0)
        val next = (rowOffset + rows).coerceIn(0, max)
        if (next != rowOffset) { rowOffset = next; dragMovedRows = true; invalidate() }
    }

    private fun dragTime(dx: Float) {
        // Largeur en pixels d’un pas de 5 minutes sur une fenêtre de 2 h 30.
        val stepPx = (width - channelColumnPx()).coerceAtLeast(1f) * 300_000f / 9_000_000f
        if (stepPx <= 0f) return
        dragX += dx
        val slots = (dragX / stepPx).toInt()
        if (slots == 0) return
        dragX -= slots * stepPx
        // EpgGuideWindow.shift bounds the move by the day, so an unchanged result means the day
        // edge was reached.
        val next = EpgGuideWindow.shift(day, windowStart, 300_000L * slots)
        if (next != windowStart) { windowStart = next; invalidate() }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Each touch starts with a fresh axis and fresh remainders. The parent is asked not to
            // intercept, so its scrolling does not steal the drag.
            dragAxis = 0; dragX = 0f; dragY = 0f; dragMovedRows = false
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        val gestureConsumed = gestures.onTouchEvent(event)
        // Runs on both UP and CANCEL, so an interrupted drag still settles the selection.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) endDrag()
        return gestureConsumed || super.onTouchEvent(event)
    }

    override fun performClick(): Boolean { super.performClick(); return true }

    /**
     * Clamps the selected channel into the visible rows after a drag scroll. Example: rowOffset 5
     * and 20 channels turn selection 2 into 5 and selection 14 into 11, keeping the same anchor
     * time.
     */
    private fun endDrag() {
        if (!dragMovedRows) return
        dragMovedRows = false
        if (channels.isNotEmpty()) {
            val current = navigator.channelIndex
            val next = current.coerceIn(rowOffset, minOf(rowOffset + VISIBLE_ROWS - 1, channels.lastIndex))
            if (next != current) { selectAt(next, navigator.anchorTime); onSelectionChanged?.invoke() }
        }
        invalidate(); onVisibleChannelsChanged?.invoke()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // On the first channel, UP is always consumed, so focus never leaves by the
                // default path. Only the first press calls onExitTop.
                if (navigator.channelIndex <= 0) { if (event.repeatCount == 0) onExitTop?.invoke(); return true }
                if (navigator.moveVertical(channels, programs, -1)) { ensureSelectedVisible(true); afterSelectionMove() }
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // En bas de la liste, retour à la première chaîne.
                if (navigator.moveVertical(channels, programs, +1) || (event.repeatCount == 0 && navigator.bouclerEnHaut(channels, programs))) {
                    ensureSelectedVisible(true); afterSelectionMove()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val dir = if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1
                // Passe d’abord au programme voisin.
                if (navigator.moveHorizontal(channels, programs, dir)) { afterSelectionMove(); return true }
                // Sinon décale la fenêtre d’une demi-largeur, ou signale le bord de la journée.
                val next = EpgGuideWindow.shift(day, windowStart, dir * 9_000_000L / 2)
                if (next != windowStart) { windowStart = next; invalidate() } else onDayEdge?.invoke(dir)
                return true
            }
            KeyEvent.KEYCODE_PAGE_UP -> return movePage(-1)
            KeyEvent.KEYCODE_PAGE_DOWN -> return movePage(+1)
            KeyEvent.KEYCODE_CHANNEL_UP -> return movePage(-1)
            KeyEvent.KEYCODE_CHANNEL_DOWN -> return movePage(+1)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                val channel = selectedChannel() ?: return true
                // In release mode, key-down only arms or detects a long press. The action itself
                // waits for onKeyUp.
                if (okAuRelachement()) {
                    if (event.repeatCount == 0) { okRelachePrevu = true; okLongFait = false }
                    else if (!okLongFait && event.isLongPress) {
                        okLongFait = true
                        onOkLong?.invoke(channel.externalId, selectedProgram())
                    }
                    return true
                }
                onProgramAction?.invoke(channel.externalId, selectedProgram())
                performClick()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Other keys, and OK presses that were not armed by onKeyDown, fall through to the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return super.onKeyUp(keyCode, event)
        if (!okRelachePrevu) return super.onKeyUp(keyCode, event)
        okRelachePrevu = false
        // A release after a long press does nothing more, because onOkLong already ran.
        if (!okLongFait) selectedChannel()?.let { onProgramAction?.invoke(it.externalId, selectedProgram()); performClick() }
        return true
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Redraws because the focused program is drawn differently (hasFocus() in drawRows).
        invalidate()
    }

    private fun movePage(delta: Int): Boolean {
        var moved = false
        // Tries up to VISIBLE_ROWS single steps, and stops counting failures once the navigator
        // hits an end. Any one success counts as a move.
        repeat(VISIBLE_ROWS) { if (navigator.moveVertical(channels, programs, delta)) moved = true }
        if (moved) { ensureSelectedVisible(true); afterSelectionMove() }
        return true
    }

    private fun afterSelectionMove() {
        // Shared ending for key moves: the window follows the newly selected program, then the
        // view redraws and listeners are notified.
        navigator.selectedProgram(channels, programs)?.let { windowStart = EpgGuideWindow.ensureVisible(day, windowStart, it) }
        invalidate(); onSelectionChanged?.invoke()
    }

    private fun selectAt(row: Int, anchorMs: Long) {
        val channelId = channels.getOrNull(row)?.externalId ?: return
        // Rebuilds the selection from a snapshot with no program start, so the navigator picks the
        // program at anchorMs.
        navigator.restore(channels, programs, EpgGuideSnapshot(channelId, anchorMs, null), anchorMs)
    }

    /**
     * Scrolls by the minimum needed. Example: 20 channels, selection 9 and rowOffset 0 give
     * rowOffset 9 - 7 + 1 = 3. Listeners are told only when computeOnly is true and the offset
     * changed.
     */
    private fun ensureSelectedVisible(computeOnly: Boolean) {
        if (channels.isEmpty()) { rowOffset = 0; return }
        val old = rowOffset
        val selected = navigator.channelIndex.coerceIn(0, channels.lastIndex)
        if (selected < rowOffset) rowOffset = selected
        if (selected >= rowOffset + VISIBLE_ROWS) rowOffset = selected - VISIBLE_ROWS + 1
        rowOffset = rowOffset.coerceIn(0, (channels.size - VISIBLE_ROWS).coerceAtLeast(0))
        if (computeOnly && old != rowOffset) onVisibleChannelsChanged?.invoke()
    }

    private fun tapAt(x: Float, y: Float) {
        if (width <= 0 || height <= 0 || channels.isEmpty()) return
        val headerH = headerPx()
        val labelW = channelColumnPx()
        val rowH = rowPx()
        if (y < headerH || rowH <= 0f) return
        // Taps below the last row give row >= VISIBLE_ROWS and are ignored by the check below.
        val row = ((y - headerH) / rowH).toInt()
        val channelIndex = rowOffset + row
        if (row < VISIBLE_ROWS && channelIndex in channels.indices) {
            val gridWidth = (width - labelW).coerceAtLeast(1f)
            val now = System.currentTimeMillis()
            // Dans la grille : l’instant sous le doigt. Sur le nom de chaîne : l’instant
            // actuel s’il est visible, sinon un point fixe de la fenêtre.
            val anchor = when {
                // Maps x across the 2.5-hour window. Example: a tap halfway across the grid
                // anchors at windowStart + 4_500_000, 75 minutes in.
                x >= labelW -> windowStart + ((x - labelW) / gridWidth * 9_000_000f).toLong()
                // 3_000_000 ms places the anchor 50 minutes into the window when the current time
                // is outside it.
                now >= windowStart + 9_000_000L || windowStart > now -> windowStart + 3_000_000L
                else -> now
            }
            requestFocus()
            // A tap both selects and opens, just like pressing OK.
            selectAt(channelIndex, anchor); invalidate(); onSelectionChanged?.invoke()
            // Le tap déclenche la même action d'ouverture que le D-pad OK.
            selectedChannel()?.let { onProgramAction?.invoke(it.externalId, selectedProgram()); performClick() }
        }
    }

    private fun anchorForDay(): Long {
        val now = System.currentTimeMillis()
        // Keeps the current time of day when another day is shown, so the selection lands at a
        // comparable time.
        return if (now in day.first..day.last) now else EpgGuideWindow.sameClockTime(day, now)
    }
    private fun headerPx(): Float = ui.vh(0.046f)
    private fun channelColumnPx(): Float = ui.vw(0.205f).coerceAtMost(width * 0.30f)
    private fun rowPx(): Float = (height - headerPx()) / VISIBLE_ROWS.toFloat()

    /**
     * Read on every access, so a theme switch takes effect at the next draw.
     */
    internal val toon: Boolean get() = AppTheme.fripon
    private fun inkColor() = if (toon) Toon.ENCRE else INK
    internal fun mutedColor() = if (toon) Toon.ENCRE_DOUCE else MUTED
    /**
     * A translucent dark line (alpha 70 of 255) in fripon mode.
     */
    private fun lineColor() = if (toon) Color.argb(70, 11, 6, 20) else LINE

    /** Cyan, ou jaune quand la couleur donnée est trop proche du cyan. */
    internal fun ringColor(color: Int): Int {
        // Sum of absolute RGB channel differences from Toon.CYAN. A colour equal to CYAN gives 0
        // and so gets JAUNE, which keeps the ring visible against it.
        val distance = abs(Color.red(color) - Color.red(Toon.CYAN)) +
            abs(Color.green(color) - Color.green(Toon.CYAN)) +
            abs(Color.blue(color) - Color.blue(Toon.CYAN))
        return if (distance < 150) Toon.JAUNE else Toon.CYAN
    }

    companion object {
        /**
         * Drives row height, paging size, drag clamping and tap bounds together.
         */
        const val VISIBLE_ROWS = 7
        /**
         * Getters rather than stored values, so each read reflects the current AppTheme.
         */
        internal val LINE: Int get() = AppTheme.fill(Color.rgb(226, 231, 239))
        internal val MUTED: Int get() = AppTheme.ink(Color.rgb(98, 112, 134))
        internal val INK: Int
            get() = AppTheme.ink(Color.rgb(24, 36, 54))
        /** Échelle du texte du guide. */
        internal val TEXT_SCALE: Float
            get() = AppTheme.textScale * 1.20f

        /** Rouge du repère de l’heure actuelle : #E23B3B. */
        internal val NOW_RED: Int
            get() = AppTheme.fill(Color.rgb(0xE2, 0x3B, 0x3B))

        /**
         * Orange accent resolved through AppTheme.fill, like the other theme colours.
         */
        internal val PROVIDER_MARK: Int
            get() = AppTheme.fill(Color.rgb(0xE6, 0x8C, 0x1E))
    }
}

/** UiKit's sizes as Float pixels, the unit the guide draws with on its Canvas. */
internal class GuideUnits(private val kit: UiKit) {
    fun dp(value: Float): Float = kit.dp(value).toFloat()
    fun vh(fraction: Float): Float = kit.vh(fraction).toFloat()
    fun vw(fraction: Float): Float = kit.vw(fraction).toFloat()
    fun highlightColor() = kit.highlightColor()
    fun highlightDarkColor() = kit.highlightDarkColor()
    fun highlightSoftColor() = kit.highlightSoftColor()
    fun highlightTextColor() = kit.highlightTextColor()
}
