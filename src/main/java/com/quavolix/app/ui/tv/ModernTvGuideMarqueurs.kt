/*
 * Draws the current-time marker on the guide's two-hour timeline: a vertical line, a dot on the
 * header's lower edge and a "Maintenant" badge above it. When the current time lies outside the
 * window, it draws instead a clickable badge pinned to the nearer edge that calls onBackToNow. All
 * markers carry tags so clearMarkers can drop them before each redraw. Placement waits for layout
 * through post, because positions come from root's width and content's padding. Every badge then
 * hides the header hour labels it would cover.
 */
package com.quavolix.app.ui.tv

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.Toon

/**
 * Repères du maintenant sur la frise du guide : trait, point et pastille
 * « Maintenant », ou pastille au bord quand le maintenant sort de la fenêtre.
 */

/**
 * Le repère « Maintenant » dans la frise de deux heures, ou le badge au bord
 * quand le maintenant en sort.
 */
internal fun ModernTvGuideView.addNowMarker() {
    clearMarkers()
    val now = System.currentTimeMillis()
    // The window is half-open, [windowStart, windowStart + 7,200,000 ms), that is two hours; a
    // time exactly at its end already gets the edge badge.
    if (now < windowStart || now >= windowStart + 7_200_000L) {
        // Hors de la fenêtre : badge au bord, cliquable pour revenir au maintenant.
        addNowEdgeBadge(now)
        return
    }
    // Posting defers measurement until root has been laid out; showNowMarker still returns if the
    // width is zero.
    root.post { showNowMarker(now) }
}

/**
 * Badge cliquable quand « maintenant » est hors de la fenêtre, collé au bord
 * du côté où il se trouve ; un clic revient au maintenant.
 */
internal fun ModernTvGuideView.addNowEdgeBadge(now: Long) {
    val left = now < windowStart
    root.post {
        if (root.width <= 0) return@post
        // Markers are cleared again inside the posted block, since another marker may have been
        // added between the call and this run.
        clearMarkers()
        val size = ui.dp(112)
        val doc = TextView(activity).apply {
            // This shares the inline badge's tag, so clearMarkers removes either kind.
            tag = "quavolix_modern_now_badge"
            val texte = Tr.t("Maintenant")
            text = if (left) "\u25c0 $texte" else "$texte \u25b6"
            setTextColor(
                if (toon) Toon.surAccent(ui.highlightColor()) else
                Color.WHITE
            )
            ui.textPx(this, 0.01625f)
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
            background = if (toon) Toon.autocollant(ui, ui.highlightColor()) else ui.roundedBackground(ui.highlightColor(), 12f)
            isFocusable = false
            isClickable = true
            setOnClickListener { onBackToNow?.invoke() }
        }
        root.addView(
            doc,
            FrameLayout.LayoutParams(size, ui.dp(27)).apply {
                // On the right, the badge ends at the content's right padding: with root 1920 px,
                // padding 40 and size 112, leftMargin is 1768; coerceAtLeast keeps it at 0 on
                // narrow roots.
                leftMargin = if (left) content.paddingLeft
                else (root.width - content.paddingRight - size).coerceAtLeast(0)
                topMargin = content.paddingTop
            }
        )
        masquerHeuresSousPastille(
            if (left) content.paddingLeft
            else (root.width - content.paddingRight - size).coerceAtLeast(0),
            size
        )
    }
}

/** Trait, point et pastille du maintenant, posés sur la frise visible. */
private fun ModernTvGuideView.showNowMarker(now: Long) {
    if (root.width <= 0) return
    clearMarkers()
    // This is the fraction of the two hours elapsed: 30 minutes in gives 1,800,000 / 7.2e6 = 0.25,
    // so on a 1000 px timeline centerX is paddingLeft + 250.
    val fraction = (now - windowStart) / 7.2e6
    val timelineStart = content.paddingLeft
    val timelineWidth = (root.width - content.paddingLeft - content.paddingRight).coerceAtLeast(1)
    val centerX = timelineStart + (fraction * timelineWidth).toInt().coerceIn(0, timelineWidth)

    val line = View(activity).apply {
        tag = "quavolix_modern_now_line"
        setBackgroundColor(ui.highlightColor())
        isFocusable = false
        isClickable = false
    }
    root.addView(
        line,
        FrameLayout.LayoutParams(ui.dp(2), FrameLayout.LayoutParams.MATCH_PARENT).apply {
            // Each marker is clamped so it stays fully inside root even when centerX sits at an
            // edge.
            leftMargin = (centerX - ui.dp(1)).coerceIn(0, (root.width - ui.dp(2)).coerceAtLeast(0))
            // The line starts 3 dp above the header's bottom and runs to root's bottom, less a
            // small margin that grows by 5 dp in toon style.
            topMargin = content.paddingTop + headerHeight - ui.dp(3)
            bottomMargin = ui.vh(0.004f) + if (toon) ui.dp(5f) else 0
        }
    )

    val dotSize = ui.dp(10)
    val dot = View(activity).apply {
        tag = "quavolix_modern_now_dot"
        background = ui.roundedBackground(ui.highlightColor(), 20f)
        isFocusable = false
        isClickable = false
    }
    root.addView(
        dot,
        FrameLayout.LayoutParams(dotSize, dotSize).apply {
            leftMargin = (centerX - dotSize / 2).coerceIn(0, (root.width - dotSize).coerceAtLeast(0))
            topMargin = content.paddingTop + headerHeight - dotSize / 2 - ui.dp(2)
        }
    )

    // Pastille « Maintenant » centrée sur le trait, en haut de la frise.
    val badgeWidth = ui.dp(92)
    val badge = TextView(activity).apply {
        tag = "quavolix_modern_now_badge"
        text = Tr.t("Maintenant")
        setTextColor(if (toon) Toon.surAccent(ui.highlightColor()) else Color.WHITE)
        ui.textPx(this, 0.01625f)
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
        includeFontPadding = false
        background = if (toon) Toon.autocollant(ui, ui.highlightColor()) else ui.roundedBackground(ui.highlightColor(), 12f)
        if (toon) {
            setPadding(0, 0, 0, ui.dp(2f))
            rotation = -3f
        }
        isFocusable = false
        isClickable = false
    }
    root.addView(
        badge,
        FrameLayout.LayoutParams(badgeWidth, ui.dp(27)).apply {
            // The badge is centred on the line but clamped to root, so near the edges it no longer
            // centres on it.
            leftMargin = (centerX - badgeWidth / 2).coerceIn(0, (root.width - badgeWidth).coerceAtLeast(0))
            topMargin = content.paddingTop
        }
    )
    // This uses the same clamped left as the badge, so the hidden hours match where the badge is
    // actually drawn.
    masquerHeuresSousPastille(
        (centerX - badgeWidth / 2).coerceIn(0, (root.width - badgeWidth).coerceAtLeast(0)),
        badgeWidth
    )
}

internal fun ModernTvGuideView.clearMarkers() {
    // Removing by tag finds only the first view per tag, which is enough while every add is
    // preceded by a clear.
    listOf("quavolix_modern_now_line", "quavolix_modern_now_dot", "quavolix_modern_now_badge").forEach { nomBalise ->
        root.findViewWithTag<View>(nomBalise)?.let(root::removeView)
    }
}

/**
 * Masque les heures de l'en-tête que la pastille recouvre, marge comprise,
 * et rend visibles les autres.
 */
internal fun ModernTvGuideView.masquerHeuresSousPastille(left: Int, width: Int) {
    // The work is posted so the header children have their final positions and sizes.
    header.post {
        val marge = ui.dp(6)
        // This is the badge span widened by the margin on each side: at density 1, left 500 and
        // width 92 give 494 to 598.
        val debut = left - marge
        val fin = left + width + marge
        for (i in 0 until header.childCount) {
            val heure = header.getChildAt(i) as? TextView ?: continue
            val texte = heure.text.toString()
            // Origine du texte selon les marges et l'alignement du TextView.
            val largeur = heure.paint.measureText(texte).toInt()
            // The text origin comes from the label's own bounds and padding, shifted by
            // header.left for comparison with the badge position; labels not end-aligned are
            // treated as start-aligned.
            val origine = header.left + when {
                heure.gravity and Gravity.END == Gravity.END ->
                    heure.right - heure.paddingRight - largeur
                else -> heure.left + heure.paddingLeft
            }
            // This is an interval overlap test: a 40 px label at 590 spans 590 to 630 and is
            // hidden against 494 to 598, and INVISIBLE keeps its space so the header does not
            // shift.
            heure.visibility = if (origine + largeur > debut && origine < fin) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
        }
    }
}
