/*
 * Builds a vertically scrolling grid of poster tiles for D-pad navigation, split into titled
 * sections. Each addSection call appends a header, then either an empty-state message or rows of
 * exactly `columns` cells, padding short rows with blank weighted views and recording the real
 * tiles in `rows`. Once every section has been added, wireFocus must be called to set explicit
 * neighbours from `rows`. Focus changes update lastFocus and lastFocusAt and rebind the tile's
 * focused look. restoreFocus, focusedIndex and tileAt all read that shared state, and clear resets
 * it.
 */
package com.quavolix.app.ui.search

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.MenuKey
import com.quavolix.app.ui.common.PosterTile
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit

/**
 * Grille de tuiles de posters, découpée en sections titrées. Les cases vides d'une
 * ligne incomplète sont comblées par des vues neutres pour garder l'alignement des colonnes.
 */
class MediaTileGrid(
    private val activity: Activity,
    private val ui: UiKit,
    private val imageLoader: RemoteImageLoader,
    private val columns: Int = 8,
    private val withMeta: Boolean = false,
    private val textScale: Float = 1f,
) {

    /**
     * Data for one tile: the display fields go to PosterTile.bind and onClick runs when the tile
     * is clicked.
     */
    data class Entry(
        val title: String,
        val imageUrl: String?,
        val watched: Boolean = false,
        val progress: Float? = null,
        val favorite: Boolean = false,
        val meta: String? = null,
        val onClick: () -> Unit,
    )

    /**
     * Read once at construction, so a theme switch afterwards does not restyle this grid.
     */
    private val toon = AppTheme.fripon

    val view: ScrollView = ScrollView(activity).apply {
        isFocusable = false
        isFillViewport = false
        clipToPadding = false
        isVerticalScrollBarEnabled = true
        isScrollbarFadingEnabled = false
        scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        scrollBarSize = ui.dp(8)
        // The custom thumb and track drawables need API 29; older devices keep the default
        // scrollbar look.
        if (Build.VERSION.SDK_INT >= 29) {
            verticalScrollbarThumbDrawable =
                ui.roundedBackground(ui.highlightColor(), 4f)
            verticalScrollbarTrackDrawable =
                ui.roundedBackground(AppTheme.fill(Color.rgb(222, 228, 238)), 4f)
        }
    }

    /**
     * Holds every header, separator, message and row, matching the width and wrapping the height
     * so the ScrollView can scroll; clipping is off in toon mode so rotated headers and tiles are
     * not cut.
     */
    private val content: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        if (toon) clipChildren = false
    }.also { l -> view.addView(l, ViewGroup.LayoutParams(-1, -2)) }

    /**
     * Only real tiles are stored, never padding views, so a last row can be shorter than columns;
     * since entries fill from the left, a tile's index in its list equals its column.
     */
    private val rows: MutableList<MutableList<View>> = mutableListOf()

    /**
     * Set only when a tile gains focus, and reset by clear.
     */
    var lastFocus: View? = null
        private set
    var lastFocusAt = 0L
        private set
    // Sur la première ligne : UP est consommé sans rien faire tant que la touche ne doit pas ouvrir le menu.
    var topUpOpensMenu: Boolean = false
    /**
     * Returns whether the UP key was consumed; the default false leaves it to the system.
     */
    var onTopUp: () -> Boolean = { false }

    fun firstTile(): View? = rows.firstOrNull()?.firstOrNull()

    /** Indique si la vue donnée se trouve dans la grille. */
    fun isInside(v: View?): Boolean {
        var cur = v
        while (cur != null) {
            if (cur === content) return true
            // Stops when a parent is not a View, such as the window root; the ScrollView itself is
            // not counted as inside.
            cur = cur.parent as? View
        }
        return false
    }

    fun restoreFocus(): Boolean {
        // Falls back to the first tile when the last focused view is detached or hidden; returns
        // false if there are no tiles or focus is refused.
        val target = lastFocus?.takeIf { it.isAttachedToWindow && it.isShown } ?: firstTile()
        return target?.requestFocus() == true
    }

    /**
     * lastFocusAt is not reset here.
     */
    fun clear() {
        content.removeAllViews()
        rows.clear()
        lastFocus = null
    }

    fun addSection(title: String, entries: List<Entry>, imageWidth: Int, emptyMessage: String? = null, modern: Boolean = false) {
        // A section with no entries is skipped unless it has a message, in which case the header
        // and the message are shown.
        if (entries.isEmpty() && emptyMessage == null) return
        if (modern) {
            // Séparateur entre deux sections.
            if (content.childCount > 0) {
                content.addView(
                    View(activity).apply { background = ui.roundedBackground(ui.highlightColor(), 4f) },
                    LinearLayout.LayoutParams(-1, ui.vh(0.004f)).apply {
                        topMargin = ui.vh(0.012f)
                        bottomMargin = ui.vh(0.01f)
                    },
                )
            }
            content.addView(
                TextView(activity).apply {
                    text = title
                    setTextColor(AppTheme.ink(Color.rgb(8, 16, 36)))
                    ui.textPx(this, 0.036f)
                    setTypeface(typeface, Typeface.BOLD)
                    includeFontPadding = false
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(ui.vw(0.012f), 0, ui.vw(0.012f), 0)
                    background = ui.roundedBackground(AppTheme.fill(Color.WHITE), 12f, ui.highlightColor(), 3)
                    if (toon) {
                        setTextColor(Toon.ENCRE)
                        background = Toon.carte(ui, Toon.JAUNE, 14f, 3, 4)
                        setPadding(ui.vw(0.012f), 0, ui.vw(0.012f), ui.dp(4f))
                        rotation = -1f
                    }
                },
                LinearLayout.LayoutParams(-2, ui.vhText(0.058f)).apply {
                    bottomMargin = ui.vh(0.01f)
                },
            )
        } else {
            content.addView(
                TextView(activity).apply {
                    text = title
                    setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
                    ui.textPx(this, 0.022f * textScale)
                    setTypeface(typeface, Typeface.BOLD)
                    includeFontPadding = false
                    gravity = Gravity.START or Gravity.BOTTOM
                    setPadding(ui.vw(0.004f), 0, 0, ui.vh(0.008f))
                    if (toon) {
                        setTextColor(Toon.CYAN)
                        setShadowLayer(1f, 0f, ui.dp(3f).toFloat(), Toon.ENCRE)
                        pivotX = 0f
                        rotation = -1f
                    }
                },
                LinearLayout.LayoutParams(-1, ui.vh(0.052f * textScale)).apply {
                    // Evaluated before the header is added, so the first section gets no top
                    // margin.
                    if (content.childCount > 0) topMargin = ui.vh(0.012f)
                },
            )
        }
        if (entries.isEmpty()) {
            // Section vide : message à la place des tuiles.
            content.addView(
                TextView(activity).apply {
                    text = emptyMessage
                    setTextColor(if (toon) AppTheme.Dark.MUTED else AppTheme.ink(Color.rgb(112, 124, 148)))
                    ui.textPx(this, 0.016f * textScale)
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    includeFontPadding = false
                    setPadding(ui.vw(0.004f), 0, 0, 0)
                },
                LinearLayout.LayoutParams(-1, ui.vh(0.05f)),
            )
            return
        }
        // For example 19 entries in 8 columns give rows of 8, 8 and 3; the last row gets 5 blank
        // views so its three tiles keep a one-eighth width.
        entries.chunked(columns).forEach { rowEntries ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.START or Gravity.TOP
                if (toon) clipChildren = false
            }
            val rowViews = mutableListOf<View>()
            repeat(columns) { col ->
                val entry = rowEntries.getOrNull(col)
                if (entry == null) {
                    // Zero width with weight 1 takes a full column share while staying invisible.
                    row.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
                } else {
                    val tile = buildTile(entry, imageWidth, col)
                    rowViews += tile
                    row.addView(tile, LinearLayout.LayoutParams(0, -2, 1f))
                }
            }
            rows += rowViews
            content.addView(
                row,
                LinearLayout.LayoutParams(-1, -2).apply {
                    bottomMargin =
                        ui.vh(0.006f) + if (toon) ui.dp(10f) else 0
                },
            )
        }
    }

    /** Tuile à la position donnée, en parcourant les lignes dans l'ordre. */
    fun tileAt(index: Int): View? =
        if (index < 0) null else rows.flatten().getOrNull(index)

    /** Position de la dernière tuile focalisée dans la grille, -1 si absente. */
    fun focusedIndex(): Int {
        // Uses the same order as tileAt, so tileAt(focusedIndex()) gives back lastFocus while it
        // is still in rows.
        val cur = lastFocus ?: return -1
        var i = 0
        for (row in rows) for (v in row) { if (v === cur) return i; i++ }
        return -1
    }

    private fun buildTile(entry: Entry, imageWidth: Int, col: Int): View {
        // Largeur d'une cellule de la grille.
        val cellWidth = ui.vw(0.91f) / columns.coerceAtLeast(1)
        // L'image occupe au moins 90 % de la cellule.
        val cover = imageWidth.toFloat() >= cellWidth * 0.9f
        // Toon always uses a thumbnail, with thumbWidth 0 when not cover; calyne uses one only
        // when cover. With imageWidth 240, cellWidth 200 and dp(8) = 16, thumbWidth is min(160,
        // 184) = 160.
        val tile: PosterTile = when {
            toon -> PosterTile(
                activity, ui, imageWidth, hasMeta = withMeta, calyne = true,
                posterWidth = if (cover) (imageWidth / 1.5f).toInt()
                    .coerceAtMost(cellWidth - ui.dp(8f)) else 0,
            )
            AppTheme.calyne && cover -> PosterTile(
                activity, ui, imageWidth, hasMeta = withMeta, calyne = true,
                posterWidth = (imageWidth / 1.5f).toInt()
                    .coerceAtMost(cellWidth - ui.dp(8f)),
            )
            else -> PosterTile(activity, ui, imageWidth, hasMeta = withMeta)
        }
        if (toon) {
            tile.incliner(col, columns)
            // FIT_CENTER keeps the whole image visible when it is narrower than the cell.
            if (!cover) tile.poster.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // Sizes are overridden only for a non-default scale; the casts assume the title and meta
        // sit in a LinearLayout, and reassigning layoutParams makes the change take effect.
        if (textScale != 1f) {
            ui.textPx(tile.title, 0.0165f * textScale)
            (tile.title.layoutParams as LinearLayout.LayoutParams).let {
                it.height = ui.vh(0.036f * textScale)
                tile.title.layoutParams = it
            }
            tile.meta?.let {
                ui.textPx(it, 0.0135f * textScale)
                it.maxLines = 1
                it.ellipsize = TextUtils.TruncateAt.END
                (it.layoutParams as LinearLayout.LayoutParams).let { lp ->
                    lp.height = ui.vh(0.03f * textScale)
                    it.layoutParams = lp
                }
            }
        }
        tile.root.apply {
            // wireFocus links neighbours by id, so every tile needs a unique one.
            id = View.generateViewId()
            isFocusable = true
            isFocusableInTouchMode = false
            isClickable = true
            setOnClickListener { onTileClick(entry, it) }
            onFocusChangeListener =
                View.OnFocusChangeListener { v, hasFocus ->
                    onTileFocusChanged(tile, entry, v, hasFocus)
                }
        }
        // Every tile starts in the unfocused look before its poster loads.
        bindTile(tile, entry, focused = false)
        imageLoader.load(entry.imageUrl, tile.poster)
        return tile.root
    }

    private fun bindTile(tile: PosterTile, entry: Entry, focused: Boolean) {
        tile.bind(
            titleText = entry.title,
            metaText = entry.meta,
            isWatched = entry.watched,
            progress = entry.progress,
            isFavorite = entry.favorite,
            isFocused = focused,
            isPlaying = focused,
        )
    }

    private fun onTileFocusChanged(tile: PosterTile, entry: Entry, v: View, hasFocus: Boolean) {
        // elapsedRealtime is monotonic, so callers can compare lastFocusAt against it to measure
        // how long ago a tile gained focus.
        if (hasFocus) { lastFocus = v; lastFocusAt = SystemClock.elapsedRealtime() }
        bindTile(tile, entry, hasFocus)
    }

    // UP sur la première ligne : consommé si le menu ne doit pas s'ouvrir, sinon délégué à onTopUp.
    private fun onTopKey(v: View, k: Int, e: KeyEvent): Boolean {
        // Only the key press counts; releases and other keys pass through.
        if (e.action != KeyEvent.ACTION_DOWN) return false
        if (k != KeyEvent.KEYCODE_DPAD_UP) return false
        // When topUpOpensMenu is set, UP is swallowed unless MenuKey accepts this event; otherwise
        // onTopUp decides.
        if (topUpOpensMenu && !MenuKey.upOpensMenu(e)) return true
        return onTopUp()
    }

    private fun onTileClick(entry: Entry, v: View) {
        entry.onClick()
    }

    fun wireFocus() {
        rows.forEachIndexed { rowIndex, row ->
            row.forEachIndexed { col, tile ->
                val up = rows.getOrNull(rowIndex - 1)?.let { it.getOrNull(col) ?: it.last() }
                val down = rows.getOrNull(rowIndex + 1)?.let { it.getOrNull(col) ?: it.last() }
                // Missing neighbours point to the tile itself, so focus stays put at the grid
                // edges; UP on the first row is then handled only by the key listener.
                tile.nextFocusUpId = up?.id ?: tile.id
                tile.nextFocusDownId = down?.id ?: tile.id
                tile.nextFocusLeftId = row.getOrNull(col - 1)?.id ?: tile.id
                tile.nextFocusRightId = row.getOrNull(col + 1)?.id ?: tile.id
                if (rowIndex == 0) {
                    // Tiles added after this call are not wired, so it must run again after later
                    // addSection calls.
                    tile.setOnKeyListener { v, k, e -> onTopKey(v, k, e) }
                } else {
                    // Re-wiring drops any key listener from tiles that are not in the first row.
                    tile.setOnKeyListener(null)
                }
            }
        }
    }

    companion object {
        /** Hauteur d'un poster pour une grille de [columns] colonnes occupant [scale] de la largeur d'écran. */
        fun posterHeight(ui: UiKit, columns: Int, scale: Float): Int =
            (ui.vw(scale) / columns.coerceAtLeast(1) * 1.38f).toInt()
    }
}
