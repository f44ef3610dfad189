/*
 * Extension functions on EpgGuideView that paint the TV guide onto a Canvas: the channel column
 * (logo, name, number), program cells in a classic or a cartoon style, dashed placeholders for
 * channels with no guide data or a guide that ends early, the red "now" line with its time badge,
 * and a centred status message. Every function shares the view's paint and textPaint and changes
 * their style, colour, stroke, path effect, typeface, size and alignment before drawing. So each
 * one sets everything it relies on and puts style back to FILL (and pathEffect back to null) after
 * stroking. drawProgram hands off to drawProgramToon when toon is on, fitted text goes through
 * ellipsize, and texteArret builds the end-of-guide sentence for drawEmptyRow and drawFinDuGuide.
 */
package com.quavolix.app.epg

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.epg.EpgGuideView.Companion.INK
import com.quavolix.app.epg.EpgGuideView.Companion.LINE
import com.quavolix.app.epg.EpgGuideView.Companion.MUTED
import com.quavolix.app.epg.EpgGuideView.Companion.NOW_RED
import com.quavolix.app.epg.EpgGuideView.Companion.PROVIDER_MARK
import com.quavolix.app.epg.EpgGuideView.Companion.TEXT_SCALE
import com.quavolix.app.epgcore.internal.HorizonGuide
import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.RegleLignePreparation
import com.quavolix.app.ui.common.Toon

import java.text.SimpleDateFormat
import java.util.Date

import unnamed.formatHeure

// Fonctions de dessin du guide TV (colonne des chaînes, programmes, ligne vide,
// fin du guide, ligne « maintenant », style cartoon), en extensions de EpgGuideView.

fun EpgGuideView.drawChannelLabel(
        canvas: Canvas,
        channel: CatalogItem,
        channelNumber: Int,
        top: Float,
        bottom: Float,
        width: Float,
        selected: Boolean
    ) {
        // Vertical middle of the row, used to centre the logo box and to place the name line just
        // above it and the number line below it.
        val centreY = (top + bottom) / 2f
        val accent = ui.highlightColor()
        // The cartoon card needs toon style, this row selected and the view focused; otherwise a
        // selected, focused row gets a soft highlight pill, and any other row gets no background
        // at all.
        val cartoonFocus = toon && selected && hasFocus()
        if (cartoonFocus) {
            // Carte collée.
            val carte = RectF(ui.dp(6f), top + ui.dp(5f), width - ui.dp(6f), bottom - ui.dp(8f))
            val arrondi = ui.dp(12f)
            // Painted back to front: an ink copy shifted 3dp down acts as a drop shadow, the
            // accent fill covers it, then an ink outline is stroked over the same card.
            paint.style = Paint.Style.FILL
            paint.color = Toon.ENCRE
            canvas.drawRoundRect(
                RectF(carte.left, carte.top + ui.dp(3f), carte.right, carte.bottom + ui.dp(3f)),
                arrondi,
                arrondi,
                paint
            )
            paint.color = accent
            canvas.drawRoundRect(carte, arrondi, arrondi, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = ui.dp(3f)
            paint.color = Toon.ENCRE
            canvas.drawRoundRect(carte, arrondi, arrondi, paint)
            // Back to FILL so the logo box below is filled, not outlined.
            paint.style = Paint.Style.FILL
        } else if (selected && hasFocus()) {
            paint.style = Paint.Style.FILL
            paint.color = ui.highlightSoftColor()
            canvas.drawRoundRect(
                RectF(ui.dp(6f), top + ui.dp(5f), width - ui.dp(6f), bottom - ui.dp(5f)),
                ui.dp(8f),
                ui.dp(8f),
                paint
            )
        }

        // Cadre du logo, en proportion 3:2, centré verticalement dans la ligne.
        val logoHeight = (bottom - top - ui.dp(16f)).coerceAtLeast(0f)
        // Logo box is 1.5 times as wide as tall, with height equal to the row minus 16 and never
        // below zero; a 72-pixel row gives a 56 by 84 box.
        val logoWidth = logoHeight * 1.5f
        // Left edge sits at 0.8% of the view width, the same offset for every row.
        val logoBox = RectF(ui.vw(0.008f), centreY - logoHeight / 2f, ui.vw(0.008f) + logoWidth, centreY + logoHeight / 2f)
        paint.style = Paint.Style.FILL
        paint.color = when {
            toon -> Color.WHITE
            AppTheme.dark -> AppTheme.Dark.SURFACE_HIGH
            else -> Color.rgb(236, 240, 246)
        }
        canvas.drawRoundRect(logoBox, ui.dp(6f), ui.dp(6f), paint)
        if (toon) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = ui.dp(2f)
            paint.color = Toon.ENCRE
            canvas.drawRoundRect(logoBox, ui.dp(6f), ui.dp(6f), paint)
            paint.style = Paint.Style.FILL
        }
        // The logo comes from the channelLogo callback keyed by externalId; when the callback is
        // unset or returns null, only the empty box shows. It is drawn after the box so it sits on
        // top.
        channelLogo?.invoke(channel.externalId)?.let { drawLogo(canvas, it, logoBox) }

        // Text starts 10dp right of the logo and gets the rest of the width minus a 10dp margin;
        // ellipsize returns an empty string if that width is zero or less.
        val textX = logoBox.right + ui.dp(10f)
        val textWidth = width - textX - ui.dp(10f)
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textSize = ui.vh(0.0145f * TEXT_SCALE)
        textPaint.color = when {
            toon -> if (cartoonFocus) Toon.surAccent(accent) else Toon.ENCRE
            selected -> ui.highlightTextColor()
            else -> INK
        }
        // The name is cut with an ellipsis to fit; its baseline is 0.2% of view height above the
        // centre.
        canvas.drawText(
            ellipsize(NomChaine.afficheEpg(channel), textPaint, textWidth),
            textX,
            centreY - ui.vh(0.002f),
            textPaint
        )
        textPaint.typeface = Typeface.DEFAULT
        // Second, smaller line for the channel number, in regular weight.
        textPaint.textSize = ui.vh(0.0115f * TEXT_SCALE)
        // Les chaînes en aperçu vidéo sont signalées par le libellé « aperçu ».
        val enApercu =
            isPreviewChannel?.invoke(channel.externalId) == true
        // On the cartoon card the number uses the same colour as the name so it reads on the
        // accent; preview channels get red in both styles.
        textPaint.color = if (toon) {
            when {
                cartoonFocus -> Toon.surAccent(accent)
                enApercu -> Color.rgb(214, 40, 60)
                else -> Toon.ENCRE_DOUCE
            }
        } else if (enApercu) NOW_RED
        else MUTED
        // In preview, the number is put into the translated template; channel 12 gives "12  •  ▶
        // aperçu" before translation.
        canvas.drawText(
            if (enApercu) Tr.f("%1\$s  •  ▶ aperçu", channelNumber) else channelNumber.toString(),
            textX,
            centreY + ui.vh(0.016f),
            textPaint
        )
    }


    /**
     * Draws a dashed, rounded outline over the whole row's rect with one line of muted text. The
     * stroke is thicker (2dp) and uses the highlight colour only when the row is selected and the
     * view is focused. Without an arret, the text comes from RegleLignePreparation.sansProgramme
     * with the enPreparation flag and a fallback line; with an arret, it is the end-of-guide
     * sentence plus the "OK : aperçu" hint.
     */
    fun EpgGuideView.drawEmptyRow(canvas: Canvas, rect: RectF, selected: Boolean, arret: HorizonGuide.Arret? = null) {
        val active = selected && hasFocus()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = ui.dp(if (active) 2f else 1.5f)
        paint.color = when {
            active -> ui.highlightColor()
            toon -> Toon.ENCRE_DOUCE
            else -> AppTheme.fill(Color.rgb(196, 204, 217))
        }
        // The dash effect applies only to this outline and is cleared right after, so later
        // strokes on the shared paint stay solid.
        paint.pathEffect = dash
        canvas.drawRoundRect(rect, ui.dp(7f), ui.dp(7f), paint)
        paint.pathEffect = null
        paint.style = Paint.Style.FILL

        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = ui.vh(0.013f * TEXT_SCALE)
        textPaint.color = mutedColor()
        val texte = if (arret == null) {
            RegleLignePreparation.sansProgramme(enPreparation, Tr.t("Pas de guide pour cette chaîne  •  OK : aperçu"))
        } else {
            Tr.f("%1\$s  •  OK : aperçu", texteArret(arret))
        }
        // The baseline at centre plus 0.45% of view height roughly centres the text vertically;
        // the 14dp indent keeps it off the dashed border.
        canvas.drawText(
            texte,
            rect.left + ui.dp(14f),
            rect.centerY() + ui.vh(0.0045f),
            textPaint
        )
    }


    /**
     * Dashed box from just right of left to 8dp before the view's right edge, filling the row
     * after the last program. It is skipped when narrower than 24dp. The text needs more than 40dp
     * of room once 20dp of padding is removed, so a box 50dp wide shows only its outline.
     */
    fun EpgGuideView.drawFinDuGuide(canvas: Canvas, left: Float, top: Float, bottom: Float, arret: HorizonGuide.Arret) {
        val bord = width - ui.dp(8f)
        val gauche = left + ui.dp(3f)
        val largeur = bord - gauche
        if (largeur < ui.dp(24f)) return

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = ui.dp(1.5f)
        paint.color = if (toon) Toon.ENCRE_DOUCE else AppTheme.fill(Color.rgb(196, 204, 217))
        paint.pathEffect = dash
        canvas.drawRoundRect(RectF(gauche, top, bord, bottom), ui.dp(7f), ui.dp(7f), paint)
        paint.pathEffect = null
        paint.style = Paint.Style.FILL

        textPaint.textAlign = Paint.Align.LEFT
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = ui.vh(0.013f * TEXT_SCALE)
        textPaint.color = mutedColor()
        val disponible = largeur - ui.dp(20f)
        if (disponible > ui.dp(40f)) {
            canvas.drawText(
                ellipsize(texteArret(arret), textPaint, disponible),
                gauche + ui.dp(10f),
                (top + bottom) / 2f + ui.vh(0.0045f),
                textPaint
            )
        }
    }


    /**
     * Fits the bitmap inside rect with 4dp padding, keeping its aspect ratio by taking the smaller
     * of the two scale factors. For a 84 by 56 rect with padding 4, the inner area is 76 by 48; a
     * 200 by 100 bitmap gives factors 0.38 and 0.48, so it is drawn 76 by 38 and centred. It
     * returns early for empty bitmaps or rects, and when the padding leaves no positive room.
     */
    fun EpgGuideView.drawLogo(canvas: Canvas, bitmap: Bitmap, rect: RectF) {
        if (bitmap.width <= 0 || bitmap.height <= 0 || rect.width() <= 0f || rect.height() <= 0f) return
        val padding = ui.dp(4f)
        val scale = minOf(
            (rect.width() - padding * 2f) / bitmap.width,
            (rect.height() - padding * 2f) / bitmap.height
        )
        if (scale <= 0f) return

        val drawWidth = bitmap.width * scale
        val drawHeight = bitmap.height * scale
        // A null source rect means the whole bitmap is scaled into the destination.
        canvas.drawBitmap(
            bitmap,
            null,
            RectF(
                rect.centerX() - drawWidth / 2f,
                rect.centerY() - drawHeight / 2f,
                rect.centerX() + drawWidth / 2f,
                rect.centerY() + drawHeight / 2f
            ),
            bitmapPaint
        )
    }


    fun EpgGuideView.drawNowLine(canvas: Canvas, top: Float, bottom: Float, labelWidth: Float, pixelsPerHour: Float) {
        // The time is read once so the line's position and its label show the same moment.
        val now = System.currentTimeMillis()
        // Fenêtre visible du guide : 2 h 30.
        if (now !in windowStart until (windowStart + 9_000_000L)) return

        // x is the offset from windowStart at pixelsPerHour, shifted right past the channel label
        // column.
        val x = labelWidth + EpgGuideWindow.x(now, windowStart, pixelsPerHour)
        paint.style = Paint.Style.FILL
        paint.color = NOW_RED
        paint.strokeWidth = ui.dp(2f)
        // The line runs from top to 4dp above bottom, using the shared paint at 2dp wide.
        canvas.drawLine(x, top, x, bottom - ui.dp(4f), paint)

        val label = now.formatHeure(timeFormat)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textSize = ui.vh(0.0115f * TEXT_SCALE)
        val labelWidthPx = textPaint.measureText(label) + ui.dp(12f)
        // The badge is centred on x, as wide as the text plus 12dp, and rises 2% of view height
        // above top so it sits over the grid's upper edge.
        val labelRect = RectF(x - labelWidthPx / 2f, top - ui.vh(0.020f), x + labelWidthPx / 2f, top + ui.dp(2f))
        if (toon) {
            // Pastille collée, penchée, sur le filet rouge « maintenant ».
            val accent = ui.highlightColor()
            val rayon = ui.dp(10f)
            // The canvas is saved before the -3° tilt around the badge centre and restored before
            // returning, so the rotation does not affect later drawing.
            canvas.save()
            canvas.rotate(-3f, x, labelRect.centerY())
            paint.color = Toon.ENCRE
            canvas.drawRoundRect(RectF(labelRect.left, labelRect.top + ui.dp(3f), labelRect.right, labelRect.bottom + ui.dp(3f)), rayon, rayon, paint)
            paint.color = accent
            canvas.drawRoundRect(labelRect, rayon, rayon, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = ui.dp(3f)
            paint.color = Toon.ENCRE
            canvas.drawRoundRect(labelRect, rayon, rayon, paint)
            paint.style = Paint.Style.FILL
            textPaint.color = Toon.surAccent(accent)
            // Adding 0.36 of the text size to the centre puts the baseline so the centred label
            // looks vertically centred.
            canvas.drawText(label, x, labelRect.centerY() + textPaint.textSize * 0.36f, textPaint)
            canvas.restore()
            return
        }
        // The classic badge reuses the paint still set to NOW_RED fill from the line.
        canvas.drawRoundRect(labelRect, ui.dp(8f), ui.dp(8f), paint)
        textPaint.color = Color.WHITE
        canvas.drawText(label, x, labelRect.centerY() + textPaint.textSize * 0.36f, textPaint)
    }


    /**
     * In classic style, a cell counts as past when it stops at or before now, so a program ending
     * exactly now is past. Fill colour priority is focused selection, then airing now, then past,
     * then upcoming, each with a dark-theme variant.
     */
    fun EpgGuideView.drawProgram(
        canvas: Canvas,
        channel: CatalogItem,
        program: EpgGuideProgram,
        rect: RectF,
        now: Long,
        selected: Boolean,
        current: Boolean
    ) {
        if (toon) {
            drawProgramToon(canvas, channel, program, rect, now, selected, current)
            return
        }
        val past = program.stopMillis <= now
        val active = selected && hasFocus()

        paint.style = Paint.Style.FILL
        paint.color = when {
            active -> ui.highlightColor()
            current -> ui.highlightSoftColor()
            past -> if (AppTheme.dark) AppTheme.Dark.SURFACE else Color.rgb(244, 246, 250)
            else -> if (AppTheme.dark) AppTheme.Dark.SURFACE_HIGH else Color.rgb(249, 250, 252)
        }
        val corner = ui.dp(7f)
        canvas.drawRoundRect(rect, corner, corner, paint)
        if (current && !active) {
            // Progress is the elapsed fraction, with the length floored at 1 ms so zero-length
            // programs cannot divide by zero, then clamped to 0..1. For 20:00 to 21:00 viewed at
            // 20:15 it is 0.25, and the bar covers a quarter of the width minus the corner inset.
            val progress = ((now - program.startMillis).toFloat() / maxOf(1L, program.stopMillis - program.startMillis)).coerceIn(0f, 1f)
            paint.color = ui.highlightColor()
            canvas.drawRect(rect.left + corner / 2f, rect.bottom - ui.dp(3f), rect.left + corner / 2f + (rect.width() - corner) * progress, rect.bottom - ui.dp(1f), paint)
        }

        // Provider programs get a 4dp coloured strip on the left when the cell is over 14dp wide;
        // the title indent grows from 8dp to 10dp to clear it.
        if (program.fromProvider && rect.width() > ui.dp(14f)) {
            paint.color = PROVIDER_MARK
            canvas.drawRoundRect(
                RectF(rect.left, rect.top, rect.left + ui.dp(4f), rect.bottom),
                ui.dp(2f),
                ui.dp(2f),
                paint
            )
        }

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = ui.dp(1f)
        paint.color = if (active) ui.highlightDarkColor() else LINE
        // Only inactive cells get the thin border; the active cell shows through its highlight
        // fill alone.
        if (!active) canvas.drawRoundRect(rect, corner, corner, paint)
        paint.style = Paint.Style.FILL

        // Replay is checked only for past programs; an unset callback counts as no replay.
        val replayAvailable = past && isReplayAvailable?.invoke(channel.externalId, program) == true
        val program_width = rect.width()
        val textColor = when {
            active -> Color.WHITE
            past -> MUTED
            else -> INK
        }

        // Three width tiers: at least 44dp shows title and time, 10 to 44dp shows only a dot
        // (highlight colour when replay exists), and under 10dp shows nothing unless focused.
        if (program_width >= ui.dp(44f)) {
            val textX = rect.left + ui.dp(if (program.fromProvider) 10f else 8f)
            val textWidth = rect.right - textX - ui.dp(6f)
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.textSize = ui.vh(0.0135f * TEXT_SCALE)
            textPaint.color = textColor
            canvas.drawText(
                ellipsize(
                    "${if (replayAvailable) "↺ " else ""}${program.title.ifBlank { Tr.t("Programme") }}",
                    textPaint,
                    textWidth
                ),
                textX,
                rect.centerY() - ui.vh(0.002f),
                textPaint
            )

            textPaint.typeface = if (AppTheme.boldText) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            textPaint.textSize = ui.vh(0.0115f * TEXT_SCALE)
            textPaint.color = if (active) Color.argb(220, 255, 255, 255) else MUTED
            // Start and stop are both formatted with the view's timeFormat and joined by an en
            // dash.
            val time = "${timeFormat.format(Date(program.startMillis))} – ${timeFormat.format(Date(program.stopMillis))}"
            canvas.drawText(ellipsize(time, textPaint, textWidth), textX, rect.centerY() + ui.vh(0.016f), textPaint)
        } else if (program_width >= ui.dp(10f)) {
            paint.color = if (replayAvailable) ui.highlightColor() else MUTED
            canvas.drawCircle(rect.centerX(), rect.centerY(), ui.dp(2.2f), paint)
        }

        // A focused cell too narrow for content still shows a vertical bar with a dot on top, so
        // focus stays visible.
        if (active && program_width < ui.dp(10f)) {
            paint.color = ui.highlightDarkColor()
            paint.strokeWidth = ui.dp(3f)
            canvas.drawLine(rect.centerX(), rect.top - ui.dp(2f), rect.centerX(), rect.bottom + ui.dp(2f), paint)
            canvas.drawCircle(rect.centerX(), rect.top, ui.dp(3.5f), paint)
        }
    }


    /**
     * Cartoon version of a program cell. The focus ring is drawn first, 2.5dp outside the rect,
     * with its corner radius grown by the same amount so the curves stay parallel. Only active or
     * current cells get the ink drop shadow, and every cell gets a 3dp ink outline, softer for
     * past cells that are not focused.
     */
    fun EpgGuideView.drawProgramToon(
        canvas: Canvas,
        channel: CatalogItem,
        program: EpgGuideProgram,
        rect: RectF,
        now: Long,
        selected: Boolean,
        current: Boolean
    ) {
        val accent = ui.highlightColor()
        val past = program.stopMillis <= now
        val active = selected && hasFocus()
        val corner = ui.dp(12f)
        val shadow = ui.dp(3f)

        if (active) {
            // Anneau de focus autour de la case.
            val anneau = ui.dp(2.5f)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = ui.dp(3.5f)
            paint.color = ringColor(accent)
            val ring = RectF(rect.left - anneau, rect.top - anneau, rect.right + anneau, rect.bottom + anneau)
            canvas.drawRoundRect(ring, corner + anneau, corner + anneau, paint)
        }

        paint.style = Paint.Style.FILL
        if (active || current) {
            paint.color = Toon.ENCRE
            canvas.drawRoundRect(
                RectF(rect.left, rect.top + shadow, rect.right, rect.bottom + shadow),
                corner, corner, paint
            )
        }
        paint.color = when {
            active -> accent
            current -> Toon.JAUNE
            past -> Toon.CREME2
            else -> Color.WHITE
        }
        canvas.drawRoundRect(rect, corner, corner, paint)
        if (current && !active) {
            // Same elapsed-fraction math as the classic cell, but the bar ends 3.5dp above the
            // bottom so it clears the thick outline stroked afterwards.
            val progress = ((now - program.startMillis).toFloat() / maxOf(1L, program.stopMillis - program.startMillis)).coerceIn(0f, 1f)
            paint.color = accent
            canvas.drawRect(
                rect.left + corner / 2f,
                rect.bottom - ui.dp(6f),
                rect.left + corner / 2f + (rect.width() - corner) * progress,
                rect.bottom - ui.dp(3.5f),
                paint
            )
        }

        if (program.fromProvider && rect.width() > ui.dp(14f)) {
            paint.color = PROVIDER_MARK
            // The provider strip is inset 2dp from the left and 6dp from top and bottom so it
            // stays inside the outline.
            canvas.drawRoundRect(
                RectF(rect.left + ui.dp(2f), rect.top + ui.dp(6f), rect.left + ui.dp(6f), rect.bottom - ui.dp(6f)),
                ui.dp(2f),
                ui.dp(2f),
                paint
            )
        }

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = ui.dp(3f)
        paint.color = if (past && !active) Toon.ENCRE_DOUCE else Toon.ENCRE
        canvas.drawRoundRect(rect, corner, corner, paint)
        paint.style = Paint.Style.FILL

        val replayAvailable = past && isReplayAvailable?.invoke(channel.externalId, program) == true
        val cellWidth = rect.width()
        val textColor = when {
            active -> Toon.surAccent(accent)
            past -> Toon.ENCRE_DOUCE
            else -> Toon.ENCRE
        }

        if (cellWidth >= ui.dp(44f)) {
            // Indents are 2dp larger than in classic style to make room for the thicker border and
            // the inset provider strip.
            val textX = rect.left + ui.dp(if (program.fromProvider) 12f else 10f)
            val textWidth = rect.right - textX - ui.dp(8f)
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.textSize = ui.vh(0.0135f * TEXT_SCALE)
            textPaint.color = textColor
            canvas.drawText(
                ellipsize(
                    "${if (replayAvailable) "↺ " else ""}${program.title.ifBlank { Tr.t("Programme") }}",
                    textPaint,
                    textWidth
                ),
                textX,
                rect.centerY() - ui.vh(0.002f),
                textPaint
            )

            textPaint.typeface = if (AppTheme.boldText) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            textPaint.textSize = ui.vh(0.0115f * TEXT_SCALE)
            textPaint.color = when {
                // On an active cell the time line reuses the title colour at alpha 220, slightly
                // faded.
                active -> Color.argb(220, Color.red(textColor), Color.green(textColor), Color.blue(textColor))
                past -> Toon.ENCRE_DOUCE
                else -> Toon.ENCRE_DOUCE
            }
            val time = "${timeFormat.format(Date(program.startMillis))} – ${timeFormat.format(Date(program.stopMillis))}"
            canvas.drawText(ellipsize(time, textPaint, textWidth), textX, rect.centerY() + ui.vh(0.016f), textPaint)
        } else if (cellWidth >= ui.dp(10f)) {
            paint.color = if (replayAvailable) accent else Toon.ENCRE_DOUCE
            canvas.drawCircle(rect.centerX(), rect.centerY(), ui.dp(2.2f), paint)
        }

        // Same narrow-cell focus marker as the classic style, in ink instead of the highlight
        // colour.
        if (active && cellWidth < ui.dp(10f)) {
            paint.color = Toon.ENCRE
            paint.strokeWidth = ui.dp(3f)
            canvas.drawLine(rect.centerX(), rect.top - ui.dp(2f), rect.centerX(), rect.bottom + ui.dp(2f), paint)
            canvas.drawCircle(rect.centerX(), rect.top, ui.dp(3.5f), paint)
        }
    }


    /**
     * Horizontally centred at 58% of the view width with its baseline at mid-height, in muted
     * bold.
     */
    fun EpgGuideView.drawStatus(canvas: Canvas, message: String) {
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textSize = ui.vh(0.016f * TEXT_SCALE)
        textPaint.color = mutedColor()
        canvas.drawText(message, width * 0.58f, height * 0.5f, textPaint)
    }


    /**
     * Returns the text as is when it fits. Otherwise it removes one character at a time from the
     * end until the prefix plus "…" fits, trims trailing spaces and adds the ellipsis. It returns
     * an empty string when width is zero or less, or when not even one character fits beside the
     * ellipsis. For "Journal de 20h" with room for only "Journal de" plus the ellipsis, the result
     * is "Journal de…". Each step measures again, so cost grows with the text length.
     */
    fun EpgGuideView.ellipsize(text: String, paint: TextPaint, width: Float): String {
        if (width <= 0f) return ""
        if (paint.measureText(text) <= width) return text
        val suffix = "…"
        val suffixWidth = paint.measureText(suffix)
        var end = text.length
        while (end > 0 && paint.measureText(text, 0, end) + suffixWidth > width) end--
        return if (end <= 0) "" else "${text.substring(0, end).trimEnd()}$suffix"
    }

/** Texte de fin de guide : l'heure si l'arrêt tombe dans la journée, sinon le jour et la date. */
fun EpgGuideView.texteArret(arret: HorizonGuide.Arret): String =
    if (arret.enCoursDeJournee) {
        // When the stop falls within the day, only the time is shown, using the view's timeFormat.
        Tr.f(
            "Le guide de cette chaîne s’arrête à %1\$s",
            timeFormat.format(Date(arret.instantMs))
        )
    } else {
        // Otherwise it shows the weekday name, day number and month name in the translation
        // locale; a new formatter is built on each call.
        Tr.f(
            "Le guide de cette chaîne s’arrête le %1\$s",
            SimpleDateFormat("EEEE d MMMM", Tr.locale()).format(Date(arret.instantMs))
        )
    }
