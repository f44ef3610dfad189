/*
 * Builds and opens the player's info modal from the record returned by infoProvider. A vertical
 * panel holds a header row with a framed poster beside a metadata column, then a resume button and
 * an optional cast strip. Every section reads the toon flag, so the cartoon theme swaps
 * backgrounds, ink colours and paddings within the same layout. Sizes are fractions of the screen
 * from ui.vw and ui.vh, so the layout scales with resolution.
 */
package com.quavolix.app.vod.player

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.Toon
import java.util.Locale

/** Affiche la fiche « infos » : affiche, titre, pastilles de caractéristiques, synopsis et distribution. */
internal fun VodFullscreenPlayer.showInfoModal() {
    // With no info record the function returns before any view is built, so nothing opens.
    val info = infoProvider() ?: return

    val panel = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.vw(0.022f), ui.vh(0.022f), ui.vw(0.022f), ui.vh(0.020f))
        // Default dark card with an accent border; in toon mode the next lines replace both the
        // background and the padding.
        background = ui.roundedBackground(Color.argb(244, 18, 22, 32), 28f, accent, 3)
        if (toon) {
            // carte toon : fond crème
            background = Toon.carte(ui, Toon.CREME, 30f, 5, 6)
            setPadding(ui.vw(0.022f), ui.vh(0.022f), ui.vw(0.022f), ui.vh(0.020f) + ui.dp(6))
        }
    }

    // — en-tête : affiche + infos —
    val header = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
    }
    // cadre coloré autour de l'affiche
    val cadre = FrameLayout(activity).apply {
        setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3))
        background = ui.roundedBackground(accent, 18f)
        if (toon) {
            background = Toon.carte(ui, Toon.CREME, 18f, 3, 4)
            setPadding(ui.dp(5), ui.dp(5), ui.dp(5), ui.dp(5) + ui.dp(4))   // épais en bas : sticker
            rotation = -2.5f
        }
    }
    val image = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = ui.roundedBackground(Color.rgb(40, 46, 60), 16f)
        // clipToOutline makes the rounded background's outline clip the cropped poster to rounded
        // corners.
        clipToOutline = true
    }
    cadre.addView(image, FrameLayout.LayoutParams(-1, -1))
    loadImage(info.posterUrl, image)
    // The poster box is 13.5% of screen width by 36% of screen height, and the image fills it
    // through match_parent params.
    header.addView(cadre, LinearLayout.LayoutParams(ui.vw(0.135f), ui.vh(0.360f)))

    val meta = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.vw(0.022f), 0, 0, 0)
    }
    val kind = text(0.024f, bold = true, color = if (toon) Toon.ENCRE else accent).apply {
        text = info.kindLabel.uppercase(Tr.locale()); letterSpacing = 0.12f
        if (toon) {
            // petit ruban autocollant
            background = Toon.autocollant(ui, Toon.CYAN); setPadding(ui.dp(12), ui.dp(3), ui.dp(12), ui.dp(3) + ui.dp(2))
            // In toon mode, explicit wrap_content params keep the sticker background hugging the
            // text; the plain branch takes the vertical LinearLayout default, which is full width.
            meta.addView(this, LinearLayout.LayoutParams(-2, -2))
        } else meta.addView(this)
    }
    meta.addView(text(0.042f, bold = true, color = if (toon) Toon.ENCRE else Color.WHITE).apply {
        text = info.title; maxLines = 2; setPadding(0, ui.vh(0.008f), 0, 0)
    })
    info.subtitle?.takeIf { it.isNotBlank() }?.let { sub ->
        meta.addView(text(0.027f, bold = true, color = if (toon) Toon.ENCRE_DOUCE else Color.argb(225, 255, 255, 255)).apply {
            text = sub; maxLines = 2; setPadding(0, ui.vh(0.008f), 0, 0)
        })
    }
    // pastilles de caractéristiques, suivies de la note
    val chips = info.facts.filter { it.isNotBlank() } + listOfNotNull(info.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" })
    if (chips.isNotEmpty()) {
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        chips.forEachIndexed { i, fact ->
            row.addView(chip().apply {
                text = fact
                // colore la note ; en toon, chaque pastille reçoit une couleur d'autocollant
                if (fact.contains("★")) setTextColor(Color.rgb(255, 196, 60))
                if (toon) {
                    setTextColor(Toon.ENCRE)
                    // The star chip is always yellow; the others cycle yellow, cyan, green and
                    // cream by index, so the chip at i = 2 is green.
                    background = Toon.autocollant(ui, if (fact.contains("★")) Toon.JAUNE else
                        listOf(Toon.JAUNE, Toon.CYAN, Toon.VERT, Toon.CREME2)[i % 4])
                }
            }, LinearLayout.LayoutParams(-2, -2).apply { if (i > 0) marginStart = ui.vw(0.006f) })
        }
        // The scroll view is made non-focusable so that remote D-pad focus does not land on the
        // chip row.
        meta.addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; isFocusable = false; addView(row) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.vh(0.014f) })
    }
    // lignes d'info supplémentaires, une par ligne
    info.extraLines.filter { it.isNotBlank() }.forEach { line ->
        meta.addView(text(0.026f, color = doux(200)).apply {
            text = line; setPadding(0, ui.vh(0.008f), 0, 0)
        })
    }
    // synopsis limité à 8 lignes
    meta.addView(TextView(activity).apply {
        // A null or blank overview shows a translated placeholder instead of an empty area.
        text = info.overview?.takeIf { it.isNotBlank() } ?: Tr.t("Aucun résumé disponible.")
        setTextColor(if (toon) Toon.ENCRE else Color.argb(235, 255, 255, 255))
        ui.textPx(this, 0.026f)
        includeFontPadding = false
        setLineSpacing(0f, 1.12f)
        maxLines = 8
        ellipsize = TextUtils.TruncateAt.END
        setPadding(0, ui.vh(0.012f), 0, 0)
    })
    // Zero width with weight 1 gives the metadata column all the header width left after the
    // poster.
    header.addView(meta, LinearLayout.LayoutParams(0, -2, 1f))
    panel.addView(header)

    val close = choiceButton(Tr.t("▶   Reprendre la lecture")) { closeModal() }
    panel.addView(close, LinearLayout.LayoutParams(ui.vw(0.240f), ui.vh(0.062f)).apply { topMargin = ui.vh(0.016f) })

    // — bande défilante des acteurs : 9 au plus, sans doublons de nom —
    val actors = info.people.filter { it.name.isNotBlank() }.distinctBy { it.name.lowercase(Locale.FRANCE) }.take(9)
    if (actors.isNotEmpty()) {
        panel.addView(text(0.030f, bold = true, color = if (toon) Toon.ENCRE else Color.WHITE).apply {
            text = Tr.t("Acteurs"); setPadding(0, ui.vh(0.016f), 0, ui.vh(0.006f))
        })
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        actors.forEachIndexed { i, person ->
            row.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                // The avatar's width and height both use 10% of screen height, so the circle stays
                // round on any aspect ratio.
                val avatar = ui.vh(0.100f)
                addView(ImageView(activity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = android.graphics.drawable.GradientDrawable().apply {
                        shape = android.graphics.drawable.GradientDrawable.OVAL
                        setColor(Color.rgb(48, 55, 72)); setStroke(ui.dp(2), Color.argb(150, 255, 255, 255))
                        // Toon mode replaces the fill and stroke set just above, giving a cream
                        // disc with a thicker ink ring.
                        if (toon) { setColor(Toon.CREME2); setStroke(ui.dp(3), Toon.ENCRE) }
                    }
                    clipToOutline = true
                    loadImage(person.photoUrl, this)
                }, LinearLayout.LayoutParams(avatar, avatar))
                addView(text(0.023f, color = if (toon) Toon.ENCRE else Color.argb(230, 255, 255, 255)).apply {
                    text = person.name; maxLines = 2; gravity = Gravity.CENTER; setPadding(0, ui.vh(0.008f), 0, 0)
                }, LinearLayout.LayoutParams(-2, -2))
            }, LinearLayout.LayoutParams(ui.vw(0.070f), -2).apply { if (i > 0) marginStart = ui.vw(0.008f) })
        }
        panel.addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; isFocusable = false; addView(row) })
    }

    openModal(panel, plusButton, close, 0.82f)
}
