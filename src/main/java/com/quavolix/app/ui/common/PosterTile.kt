/*
 * Builds one poster tile for a grid: a vertical root holding a rounded frame, a one-line title and
 * an optional meta line. The frame stacks the poster image, a centered fallback title, the
 * watched, favorite and red-dot badges, and a progress strip along the bottom. The constructor
 * assembles the views once. bind then fills the text and badge visibility for each item and ends
 * in paintState, which can also be called alone to repaint focus and playing state. The calyne
 * flag, together with two theme flags, picks one of four looks, and incliner acts only in the toon
 * look.
 */
package com.quavolix.app.ui.common

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.calyne.grille.AfficheCalyne

import kotlin.Pair
class PosterTile(
    context: Context,
    private val ui: UiKit,
    height: Int,
    hasMeta: Boolean,
    private val calyne: Boolean = false,
    private val posterWidth: Int = 0
) {
    /**
     * toon and soignee both require calyne. paintState tests toon first, so toon wins when both
     * theme flags are set.
     */
    private val toon = calyne && AppTheme.fripon
    private val soignee = calyne && AppTheme.calyne

    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = if (calyne) Gravity.TOP or Gravity.CENTER_HORIZONTAL else Gravity.TOP
        setPadding(ui.vw(0.004f), ui.vh(0.004f), ui.vw(0.004f), ui.vh(0.004f))
    }

    private val frame = FrameLayout(context).apply {
        background = ui.roundedBackground(
            AppTheme.fill(Color.rgb(232, 237, 245)),
            if (toon) 16f else if (calyne) 10f else 12f
        )
        // Clips the poster and its overlays to the outline of the rounded background, so image
        // corners follow the radius.
        clipToOutline = true
    }

    val poster = AfficheImage(context).apply {
        // Calyne tiles fill the frame and crop what overflows; other tiles show the whole image,
        // possibly with empty bands.
        scaleType = if (calyne) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
    }

    // Titre posé sur la tuile, montré quand l'image est indisponible.
    private val tuileTitre = TextView(context).apply {
        setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
        ui.textPx(this, 0.0165f)
        setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        gravity = Gravity.CENTER
        // Allows up to five lines, unlike the one-line title below, because this text has the
        // whole frame to fill.
        maxLines = 5
        ellipsize = android.text.TextUtils.TruncateAt.END
        setPadding(ui.dp(8f), ui.dp(8f), ui.dp(8f), ui.dp(8f))
        visibility = View.GONE
    }

    private val watchedBadge = TextView(context).apply {
        text = Tr.t("✓ Vu")
        setTextColor(Color.WHITE)
        ui.textPx(this, 0.0125f)
        setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        setPadding(ui.dp(7f), ui.dp(3f), ui.dp(7f), ui.dp(3f))
        background = ui.roundedBackground(AppTheme.fill(Color.rgb(25, 145, 85)), 7f)
        visibility = View.GONE
    }

    private val favoriteBadge = TextView(context).apply {
        text = "♥"
        setTextColor(AppTheme.ink(Color.rgb(226, 59, 59)))
        ui.textPx(this, 0.016f)
        setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        gravity = Gravity.CENTER
        setPadding(ui.dp(6f), ui.dp(2f), ui.dp(6f), ui.dp(2f))
        background = ui.roundedBackground(AppTheme.fill(Color.argb(225, 255, 255, 255)), 7f)
        visibility = View.GONE
    }

    private val lourdBadge = TextView(context).apply {
        text = "●"
        setTextColor(Color.rgb(226, 35, 35))
        ui.textPx(this, 0.022f)
        includeFontPadding = false
        gravity = Gravity.CENTER
        setPadding(ui.dp(6f), ui.dp(2f), ui.dp(6f), ui.dp(2f))
        background = ui.roundedBackground(AppTheme.fill(Color.argb(235, 255, 255, 255)), 9f)
        visibility = View.GONE
    }

    /**
     * Thin strip along the bottom of the frame whose two children split its width by layout
     * weight, set in bind.
     */
    private val progressRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(Color.argb(150, 0, 0, 0))
        visibility = View.GONE
    }
    private val progressFill = View(context)
    private val progressRest = View(context)

    val title = TextView(context).apply {
        setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
        ui.textPx(this, 0.0165f)
        setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        maxLines = 1
        ellipsize = android.text.TextUtils.TruncateAt.END
        setPadding(0, ui.vh(0.006f), 0, 0)
    }

    /**
     * Null when hasMeta is false, so every later use goes through a safe call and no row is
     * reserved for it.
     */
    val meta: TextView? = if (hasMeta) {
        TextView(context).apply {
            setTextColor(if (toon) Toon.CYAN else AppTheme.ink(Color.rgb(102, 118, 150)))
            ui.textPx(this, 0.0135f)
            includeFontPadding = false
            maxLines = 2
        }
    } else {
        null
    }

    /**
     * Rotation target set by incliner and used by paintState in the toon look when the tile is not
     * playing. It stays zero until incliner runs.
     */
    private var inclinaison = 0f
    /**
     * Set only for the soignee look; badgesCalyne returns early while it is null.
     */
    private var badgesSoignee: Pair<TextView, TextView>? = null

    init {
        // The order of these adds sets the drawing order: the fallback title covers the poster,
        // the badges come after it, and the progress strip is drawn last.
        frame.addView(poster, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        frame.addView(tuileTitre, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // Sans image, le titre s'affiche sur la tuile.
        poster.surImageIndisponible = { indisponible ->
            tuileTitre.visibility = if (indisponible) View.VISIBLE else View.GONE
        }
        frame.addView(
            watchedBadge,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END
            ).apply { setMargins(0, ui.dp(6f), ui.dp(6f), 0) }
        )
        frame.addView(
            favoriteBadge,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START
            ).apply { setMargins(ui.dp(6f), ui.dp(6f), 0, 0) }
        )
        frame.addView(
            lourdBadge,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.START
            ).apply { setMargins(ui.dp(6f), 0, 0, ui.dp(12f)) }
        )
        // The fill starts with zero weight and zero width, so until bind sets a progress the rest
        // view takes the whole strip.
        progressRow.addView(progressFill, LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            0f
        ))
        progressRow.addView(progressRest, LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            1f
        ))
        frame.addView(
            progressRow,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ui.dp(5f),
                Gravity.BOTTOM
            )
        )

        // posterWidth applies only to calyne tiles with a positive value; otherwise each row
        // matches the width of the root.
        val tileWidth = if (calyne && posterWidth > 0) posterWidth else ViewGroup.LayoutParams.MATCH_PARENT
        root.addView(frame, LinearLayout.LayoutParams(tileWidth, height))
        root.addView(title, LinearLayout.LayoutParams(tileWidth, ui.vh(0.036f)))
        meta?.let { root.addView(it, LinearLayout.LayoutParams(tileWidth, ui.vh(0.046f))) }
        // Lets code that holds only the root view get back to this tile.
        root.tag = this

        // Runs after all views are attached and laid into root, so AfficheCalyne receives the
        // finished hierarchy.
        if (soignee) {
            // Tuile soignée : mise en page et badges fournis par AfficheCalyne.
            AfficheCalyne.preparer(ui, root, frame, title, meta)
            badgesSoignee = AfficheCalyne.badges(context, ui, frame)
            // Le cœur de la tuile soignée passe en haut à droite, décalé vers le bas.
            (favoriteBadge.layoutParams as? FrameLayout.LayoutParams)?.let { fp ->
                fp.gravity = Gravity.TOP or Gravity.END
                // The watched badge already sits at the top end with a small top margin. The
                // larger offset keeps the heart below it so the two do not overlap.
                fp.setMargins(0, ui.dp(32f), ui.dp(6f), 0)
                favoriteBadge.layoutParams = fp
            }
        }
    }

    fun bind(
        titleText: String,
        metaText: String?,
        isWatched: Boolean,
        progress: Float?,
        isFavorite: Boolean,
        isFocused: Boolean,
        isPlaying: Boolean,
        publicRace: Boolean = false,
        rawTitle: Boolean = false
    ) {
        lourdBadge.visibility = if (publicRace) View.VISIBLE else View.GONE
        // Sans rawTitle, le préfixe du fournisseur est retiré du titre.
        title.text = if (rawTitle) titleText else MediaTitles.withoutProviderPrefix(titleText)
        // The content description and the fallback title reuse the cleaned title, so all three
        // show the same text.
        root.contentDescription = title.text
        tuileTitre.text = title.text
        // A null metaText clears the line rather than leaving the previous item's text in place.
        meta?.text = metaText ?: ""
        watchedBadge.visibility = if (isWatched) View.VISIBLE else View.GONE
        favoriteBadge.visibility = if (isFavorite) View.VISIBLE else View.GONE

        // Null, zero or negative progress hides the strip.
        if (progress != null && progress > 0f) {
            progressRow.visibility = View.VISIBLE
            // The fill weight is clamped to at least 0.02 and the rest weight to at most 0.98. For
            // example, 0.3 gives 0.3 and 0.7; 0.01 gives 0.02 and 0.98, so a sliver stays visible;
            // 1.5 gives 1 and 0.
            progressFill.setBackgroundColor(ui.highlightColor())
            (progressFill.layoutParams as LinearLayout.LayoutParams).weight = progress.coerceIn(0.02f, 1f)
            (progressRest.layoutParams as LinearLayout.LayoutParams).weight = (1f - progress).coerceIn(0f, 0.98f)
            // The weights are changed in place on the existing layout params, which does not by
            // itself start a new layout pass.
            progressRow.requestLayout()
        } else {
            progressRow.visibility = View.GONE
        }

        paintState(isFocused, isPlaying)
    }

    /**
     * Repaints focus and playing state without rebinding. It is called at the end of bind and can
     * be called alone when focus moves.
     */
    fun paintState(isFocused: Boolean, isPlaying: Boolean) {
        if (toon) {
            // Toon : ombre, zoom et redressement au focus.
            val c = ui.highlightColor()
            frame.foreground = ui.roundedBackground(
                Color.TRANSPARENT, 16f,
                if (isPlaying) c else Toon.CREME,
                if (isPlaying) 6 else 5
            )
            title.setTextColor(if (isPlaying) Toon.JAUNE else Toon.CREME)
            val scale = if (isPlaying) 1.07f else 1f
            // Playing straightens the tile to zero rotation; otherwise the tile returns to its
            // column angle. In this look only isPlaying is read.
            val target = if (isPlaying) 0f else inclinaison
            // Hors focus et sans zoom, la rotation est posée sans animation.
            if (!isPlaying && root.scaleX == 1f) { root.animate().cancel(); root.rotation = target }
            else if (root.scaleX != scale || root.rotation != target) {
                // Animates only when the scale or rotation differs from the target, for example
                // when leaving the 1.07 zoom, so repeated calls with the same state do not restart
                // the animation.
                root.animate().scaleX(scale).scaleY(scale).rotation(target).setDuration(140).start()
            }
            // Raises the playing tile so that its shadow shows above its neighbors.
            root.elevation = if (isPlaying) ui.dp(8f).toFloat() else 0f
        } else if (soignee) {
            // Tuile soignée : le rendu est confié à AfficheCalyne.
            AfficheCalyne.peindre(ui, root, frame, title, isFocused, isPlaying)
        } else if (calyne) {
            // Calyne : cadre de focus et léger zoom.
            frame.foreground = when {
                // Playing draws a thick border and focus a thin one. Otherwise the foreground is
                // cleared, so a rebound tile loses an earlier border.
                isPlaying -> ui.roundedBackground(Color.TRANSPARENT, 10f, ui.highlightColor(), 4)
                isFocused -> ui.roundedBackground(Color.TRANSPARENT, 10f, ui.highlightColor(), 1)
                else -> ColorDrawable(Color.TRANSPARENT)
            }
            title.setTextColor(if (isPlaying) ui.highlightTextColor() else AppTheme.ink(Color.rgb(17, 28, 55)))
            val s = if (isPlaying) 1.03f else 1f
            // Animates only on a change, so a tile already at the target scale is left alone.
            if (root.scaleX != s) root.animate().scaleX(s).scaleY(s).setDuration(140).start()
        } else {
            frame.foreground = when {
                // Default look: the same border rule with radius 12, and no zoom.
                isPlaying -> ui.roundedBackground(Color.TRANSPARENT, 12f, ui.highlightColor(), 3)
                isFocused -> ui.roundedBackground(Color.TRANSPARENT, 12f, ui.highlightColor(), 1)
                else -> ColorDrawable(Color.TRANSPARENT)
            }
            title.setTextColor(if (isPlaying) ui.highlightTextColor() else AppTheme.ink(Color.rgb(17, 28, 55)))
        }
    }

    /** Tuile soignée : affiche les badges descriptifs (sans effet ailleurs). */
    fun badgesCalyne(meta: String, watched: Boolean) {
        val deps = badgesSoignee ?: return
        AfficheCalyne.montrerBadges(deps.first, deps.second, meta, watched, Tr.locale())
    }

    /** Toon : chaque colonne penche d'un angle différent (sans effet ailleurs). */
    fun incliner(index: Int, colonnes: Int) {
        if (!toon) return
        // coerceAtLeast(1) keeps a zero column count from causing a division by zero. Index 7 in 4
        // columns gives column 3, which takes angle 2.0 and a downward shift because 3 is odd.
        val col = index % colonnes.coerceAtLeast(1)
        // col % 5 repeats the five angles beyond the fifth column.
        inclinaison = floatArrayOf(-2.2f, 1.8f, -1.0f, 2.0f, -1.6f)[col % 5]
        // Colonnes impaires décalées vers le bas : silhouette en quinconce.
        root.translationY = if (col % 2 == 1) ui.dp(5f).toFloat() else 0f
    }
}
