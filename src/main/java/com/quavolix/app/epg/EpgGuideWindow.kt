/*
 * Computes the guide's horizontal time axis. It finds a day range in a time zone, places a
 * 150-minute visible window inside it, and converts times into x offsets and clipped fractions.
 * Every window start produced by initial, shift and ensureVisible goes through align, which rounds
 * down to 5 minutes, and then clamp, which keeps the whole window inside the day.
 */
package com.quavolix.app.epg

import java.util.Calendar
import java.util.TimeZone

/** Fenêtrage horizontal du guide EPG. */
internal object EpgGuideWindow {
    const val WIDTH_MILLIS = 150L * 60_000L
    const val TICK_MILLIS = 30L * 60_000L
    private const val ALIGN_MILLIS = 5L * 60_000L

    /**
     * Truncates to local midnight, then adds offsetDays. The end bound is exclusive and is one
     * calendar day later, so days with a clock change have 23 or 25 hours.
     */
    fun day(nowMillis: Long, offsetDays: Int = 0, zone: TimeZone = TimeZone.getDefault()): LongRange {
        val calendar = Calendar.getInstance(zone).apply {
            timeInMillis = nowMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_MONTH, offsetDays)
        }
        val start = calendar.timeInMillis
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        return start until calendar.timeInMillis
    }

    /** Garde la fenêtre entière dans la journée, sans jamais commencer avant son début. */
    private fun clamp(range: LongRange, start: Long): Long =
        start.coerceIn(range.first, (range.last - WIDTH_MILLIS + 1).coerceAtLeast(range.first))

    /** Arrondit vers le bas au multiple de [ALIGN_MILLIS]. */
    private fun align(start: Long): Long {
        // Double modulo keeps the remainder non-negative, so negative values also round toward
        // minus infinity: -1 becomes -300000.
        val remainder = ((start % ALIGN_MILLIS) + ALIGN_MILLIS) % ALIGN_MILLIS
        if (remainder == 0L) return start
        return start - remainder
    }

    fun initial(range: LongRange, nowMillis: Long): Long {
        // A time outside the day is replaced by the same clock time on that day.
        val start = if (nowMillis in range) nowMillis else sameClockTime(range, nowMillis)
        // Opens the window a third of its width (50 minutes) before the time. For 20:07, that
        // gives 19:17, aligned to 19:15.
        return clamp(range, align(start - WIDTH_MILLIS / 3))
    }

    fun shift(range: LongRange, start: Long, deltaMillis: Long): Long =
        clamp(range, align(start + deltaMillis))

    /** Même heure et minute que [nowMillis], ramenées dans le jour [range]. */
    fun sameClockTime(range: LongRange, nowMillis: Long, zone: TimeZone = TimeZone.getDefault()): Long {
        val source = Calendar.getInstance(zone).apply { timeInMillis = nowMillis }
        val target = Calendar.getInstance(zone).apply {
            timeInMillis = range.first
            set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY))
            set(Calendar.MINUTE, source.get(Calendar.MINUTE))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // The coerce guarantees the result stays inside the day range.
        return target.timeInMillis.coerceIn(range.first, range.last)
    }

    /**
     * The offset is divided by WIDTH_MILLIS, so the scale argument is the pixel width of the whole
     * window. With 900, a start 75 minutes in gives 450.
     */
    fun x(startMillis: Long, windowStartMillis: Long, pixelsPerHour: Float): Float =
        ((startMillis - windowStartMillis).toDouble() / WIDTH_MILLIS * pixelsPerHour).toFloat()

    /**
     * Position et largeur, en fractions de la fenêtre, de la partie visible du programme ;
     * null s'il n'est pas visible.
     */
    fun clippedFraction(
        programStart: Long,
        programEnd: Long,
        windowStart: Long,
    ): Pair<Float, Float>? {
        // For a window from 19:15 to 21:45 and a program from 19:00 to 20:30, this yields left 0
        // and width 75/150, which is 0.5.
        val leftMillis = maxOf(programStart, windowStart)
        val rightMillis = minOf(programEnd, windowStart + WIDTH_MILLIS)
        if (rightMillis <= leftMillis) return null
        val width = WIDTH_MILLIS.toFloat()
        val left = (leftMillis - windowStart) / width
        val widthFraction = (rightMillis - leftMillis) / width
        return Pair(left, widthFraction)
    }

    fun ensureVisible(range: LongRange, windowStart: Long, program: EpgGuideProgram): Long =
        when {
            // A program starting before the window pulls the start to 15 minutes before it.
            program.startMillis < windowStart -> clamp(
                range,
                align(program.startMillis - ALIGN_MILLIS * 3),
            )
            // A program running past the right edge moves the window so its start sits 50 minutes
            // in.
            program.stopMillis > windowStart + WIDTH_MILLIS -> clamp(
                range,
                align(program.startMillis - WIDTH_MILLIS / 3),
            )
            else -> windowStart
        }
}
