/*
 * Helpers for the replay page: they pick row backgrounds by focus, selection and toon style, test
 * whether a programme is airing now, do day arithmetic on local-time millisecond timestamps, and
 * format times and durations as text.
 */
package com.quavolix.app.ui.replay

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import java.util.Calendar
import java.util.Date

/**
 * Focus outranks selection, so a row that is both focused and selected gets the focused look; the
 * toon branches come first and ignore the standard border colours.
 */
fun ReplayPage.rowBackground(focused: Boolean, selected: Boolean): Drawable = when {
        toon && focused -> toonCard(Toon.CREME2, 16f, ui.highlightColor())
        toon && selected -> toonCard(ui.highlightColor(), 16f)
        toon -> toonCard(Toon.CREME, 16f)
        focused -> ui.roundedBackground(
            ui.highlightSoftColor(), 12f, ReplayPage.FOCUS_STROKE, 3
        )
        selected -> ui.roundedBackground(
            AppTheme.fill(Color.rgb(249, 251, 253)), 12f, ui.highlightColor(), 2
        )
        else -> ui.roundedBackground(
            AppTheme.fill(Color.rgb(249, 251, 253)), 12f, ReplayPage.BORDER_COLOR, 1
        )
    }

fun ReplayPage.isLive(program: ReplayRepository.ReplayProgram): Boolean {
        val now = System.currentTimeMillis()
        // Start is inclusive and stop exclusive: a programme from 20:00 to 21:00 counts as live at
        // 20:00 but not at 21:00.
        return program.startMillis <= now && program.stopMillis > now
}

fun ReplayPage.dayOffset(dayMillis: Long, todayMillis: Long): Int =
            Math.round((dayMillis - todayMillis).toDouble() / 86_400_000.0).toInt()

fun ReplayPage.startOfDay(minuteMillis: Long): Long {
        return Calendar.getInstance().run {
            timeInMillis = minuteMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            timeInMillis
        }
}

fun ReplayPage.capitalize(value: String): String {
        return if (value.isNotEmpty()) {
            val first = value[0]
            (if (first.isLowerCase()) first.titlecase(Tr.locale()) else first.toString()) + value.substring(1)
        } else {
            value
        }
}

fun ReplayPage.timeRange(program: ReplayRepository.ReplayProgram): String =
            "${timeFormat.format(Date(program.startMillis))} – ${timeFormat.format(Date(program.stopMillis))}"

fun ReplayPage.durationLabel(program: ReplayRepository.ReplayProgram): String {
        // Negative spans clamp to zero. 95 minutes gives 1 h 35, 125 gives 2 h 05, 120 gives 2 h
        // and 45 gives 45 min.
        val minutes = ((program.stopMillis - program.startMillis) / 60_000L).coerceAtLeast(0L)
        return if (minutes >= 60L) {
            val hours = minutes / 60L
            val rest = minutes % 60L
            if (rest == 0L) "$hours h" else "$hours h ${rest.toString().padStart(2, '0')}"
        } else {
            "$minutes min"
        }
}
