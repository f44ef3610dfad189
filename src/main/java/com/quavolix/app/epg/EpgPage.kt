/*
 * Builds and runs the programme guide screen: a preview window and information card on top, a day
 * and category toolbar, then the guide grid, a hidden host for channel logos and the magazine
 * view. Channel and programme loads run on one background worker and return to the UI thread
 * through runOnUiThread. A shared revision counter lets only the latest load apply its result, and
 * the released flag turns every late callback into a no-op. Loading channels chains into loading
 * the visible programmes, and the grid asks for programmes again whenever its visible channels
 * change. A main-thread handler drives the minute redraw and deferred focus; BACK walks back
 * through the replay player, magazine, preview, grid and menu.
 */
package com.quavolix.app.epg

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.MainActivity
import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.confort.PhraseVocale
import com.quavolix.app.confort.VoixCurseur
import com.quavolix.app.guidemagazine.PastilleGrille
import com.quavolix.app.guidemagazine.VueMagazine
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.LofaReplayLecteur
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.recherche.Normalisation
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.SuiviGuide
import com.quavolix.app.ui.common.SuiviPreparation
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.common.Viewport
import com.quavolix.app.ui.common.suivreAvancementGuide
import com.quavolix.app.ui.common.suivrePreparationGuide
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future
import unnamed.ThemeColors
import unnamed.TimeWindow
import com.quavolix.app.epg.EpgPageChainesKt.lignesDuGuide
import com.quavolix.app.epg.EpgPageChainesKt.loadLogos
import com.quavolix.app.epg.EpgPageChainesKt.stopPreview
/**
 * The EPG screen: a top zone (the preview window and the information card), the day and category
 * toolbar, then the guide grid or the magazine view below it.
 */
class EpgPage(
    internal val activity: Activity,
    internal val repository: EpgRepository,
    replayRepository: ReplayRepository?,
    internal val onOpenChannel: (String) -> Unit,
    internal val onRequestMenuFocus: () -> Unit,
    internal val ouvrirFiche: (CatalogKind, String) -> Unit = { _, _ -> },
) {
    // Its text is refreshed after each successful channel load, and it is the focus target when
    // there is no previous-day button.
    internal var categoryButton: Button? = null
    internal var categoryDialog: AlertDialog? = null
    // Read once at the start of each channel load and passed unchanged to repository.channels,
    // null included.
    internal var categoryId: String? = null
    // Cancelled with interruption when a new channel load starts and on release.
    private var channelTask: Future<*>? = null
    internal var logoChannelId: String? = null
    internal var pastilleBarre: PastilleGrille? = null
    internal var previousDayButton: Button? = null
    // Cancelled with interruption by every new programme load, by every channel load and on
    // release.
    private var programTask: Future<*>? = null
    internal var rechercheDialog: AlertDialog? = null
    // Set once by release; posted callbacks and worker results check it so no view is touched
    // afterwards.
    internal var released = false
    // loadChannels increments it, and a channel result is applied only if the counter still
    // equals the value its load took. A channel result is therefore dropped when a later channel
    // load has started.
    private var revision = 0
    // Incremented by both loadChannels and loadVisiblePrograms; a programme result is applied only
    // if it still equals the value its load took.
    private var programRevision = 0
    // Cleared on every selection change in the grid.
    internal var transientHint: String? = null

    // With the rail the page takes the full height; otherwise it takes 1 − TOP_MENU_HEIGHT, that
    // is 1 − 0.165 = 0.835.
    internal val pageHeight = if (AppTheme.rail) 1f else 0.835f

    internal val ui = UiKit(activity)
    internal val toon = AppTheme.fripon
    // Card colours are picked once at construction, so a theme switch only affects pages built
    // after it.
    private val cardInk = if (toon) Toon.ENCRE else INK
    private val cardMuted = if (toon) Toon.ENCRE_DOUCE else MUTED
    // Main-looper handler for the minute tick and deferred focus; release clears all of its
    // callbacks.
    private val handler = Handler(Looper.getMainLooper())
    // Reads the cursor aloud through the activity's voice reader, when there is one.
    internal val voixCurseur = VoixCurseur(handler) { (activity as? MainActivity)?.voix() }
    // One thread runs channel loads, programme loads, magazine work and replay tasks, strictly in
    // submission order.
    private val worker = Executors.newSingleThreadExecutor()
    // Replay availability is kept per provider key, and the grid queries it for each programme.
    internal val replay = EpgReplaySupport(activity, replayRepository, repository.providerKey)
    internal val images = RemoteImageLoader(repository.providerServer)

    // Null when there is no replay repository. Its image loads, close handling, clock offset and
    // background tasks all go through this page, and its tasks run on the page's worker.
    internal val lecture: LofaReplayLecteur? = replayRepository?.let { repo ->
        LofaReplayLecteur(
            activity, repo.profile,
            { url, imageView -> images.load(url, imageView) },
            { afterReplayClosed() },
            { repo.clockOffsetMs() },
            { task -> worker.execute { task() } },
        )
    }

    internal var categories: List<CatalogCategory> = emptyList()
    internal var channels: List<CatalogItem> = emptyList()
    // Volatile, so a write made on the UI thread is seen by reads on other threads.
    @Volatile internal var channelGroups: Map<String, ChannelVariants.Group> = emptyMap()
    // Captured at the start of a channel load; filtering applies only when Normalisation.mots
    // yields at least one word.
    internal var rechercheChaine: String = ""
    // Starts on today's day as computed by EpgGuideWindow.day.
    internal var selectedDay = EpgGuideWindow.day(System.currentTimeMillis())
    // Formats times as 24-hour HH:mm, whatever the UI language.
    internal val timeFormat = SimpleDateFormat("HH:mm", Locale.FRANCE)

    // The preview window at the top of the page; the live preview plays inside it.
    internal val previewBox = FrameLayout(activity).apply {
        background = ui.roundedBackground(Color.rgb(24, 36, 54), 14f)
        if (AppTheme.fripon) foreground = ui.roundedBackground(0, 14f, Toon.ENCRE, 3)
        // Clipping to the rounded background keeps the preview video inside the corners.
        clipToOutline = true
        setOnClickListener { runPreviewAction() }
        // Not focusable, so D-pad focus never stops on the preview; it reacts to clicks only.
        isFocusable = false
    }
    internal val previewIdle = ThemeColors.linearLayout(activity, LinearLayout.VERTICAL, Gravity.CENTER)
    internal val previewLogo = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = false
    }
    internal val previewName = label(0.022f, Color.WHITE, bold = true).apply {
        gravity = Gravity.CENTER
    }
    internal val previewHint = label(0.0135f, AppTheme.fill(Color.argb(190, 255, 255, 255))).apply {
        gravity = Gravity.CENTER
        val hint = Tr.t("OK : aperçu en direct")
        // On a tablet the "OK : " prefix is dropped. removePrefix leaves a translation that does
        // not start with it unchanged.
        text = if (Viewport.tablette) hint.removePrefix("OK : ") else hint
    }
    internal val previewBadge = label(0.0125f, Color.WHITE, bold = true).apply {
        background = ui.roundedBackground(NOW_RED, 6f)
        setPadding(ui.dp(8f), ui.dp(3f), ui.dp(8f), ui.dp(3f))
        visibility = View.GONE
    }
    internal val previewStatus = label(0.0145f, Color.WHITE).apply {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.argb(150, 0, 0, 0))
        setPadding(ui.dp(12f), ui.dp(6f), ui.dp(12f), ui.dp(6f))
        visibility = View.GONE
    }
    // Plays the live preview inside previewBox; its status messages come back through onStatus,
    // set in the first init block.
    internal val preview = EpgPreviewPlayer(activity, previewBox)

    internal val stateChip = chip()
    internal val replayChip = chip()
    internal val channelLine = label(0.0145f, cardMuted, bold = true)
    internal val titleView = label(0.027f, cardInk, bold = true).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    internal val timeLine = label(0.015f, cardMuted)
    internal val progress = ProgressLine(activity)
    internal val description = label(0.015f, if (toon) Toon.ENCRE else AppTheme.ink(Color.rgb(60, 72, 94))).apply {
        maxLines = 4
        ellipsize = TextUtils.TruncateAt.END
        setLineSpacing(0f, 1.15f)
    }
    internal val primaryAction = label(0.0145f, Color.WHITE, bold = true).apply {
        setPadding(ui.dp(14f), ui.dp(7f), ui.dp(14f), ui.dp(7f))
        minHeight = ui.touch(0)
        gravity = Gravity.CENTER_VERTICAL
        setOnClickListener { runSelectedAction() }
        // Not focusable, so it reacts to touch and clicks only and leaves D-pad focus in the grid.
        isFocusable = false
    }
    internal val secondaryAction = label(0.0135f, cardMuted).apply {
        setPadding(ui.dp(12f), ui.dp(7f), ui.dp(12f), ui.dp(7f))
        minHeight = ui.touch(0)
        gravity = Gravity.CENTER_VERTICAL
        setOnClickListener {
            // A click stops the preview only while the label shows exactly the translated "RETOUR"
            // hint; with any other text it does nothing.
            if (text.toString() == Tr.t("RETOUR : couper l’aperçu")) stopPreview(this@EpgPage)
        }
        isFocusable = false
    }

    internal val toolbar = ThemeColors.linearLayout(activity, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL)
    internal var toolbarButtons: List<Button> = emptyList()
    // Hidden host of the channel logo views; logoViews keeps them in access order.
    internal val logoHost = FrameLayout(activity).apply { visibility = View.INVISIBLE }
    // Access order is on, so each lookup moves an entry to the end and iteration starts with the
    // least recently used logo.
    internal val logoViews = LinkedHashMap<String, ImageView>(16, 0.75f, true)
    internal val guide = EpgGuideView(activity).apply {
        onVisibleChannelsChanged = { loadVisiblePrograms() }
        onProgramAction = { channelId, program -> handleProgramAction(channelId, program) }
        // OK acts on key release only when the voice mode is "demande".
        okAuRelachement = { voixMode() == "demande" }
        onOkLong = { channelId, program -> lireProgramme(channelId, program) }
        onSelectionChanged = {
            transientHint = null
            renderSelection()
        }
        // Moving up out of the grid lands on the previous-day button, or on the category button
        // when there is none.
        onExitTop = { (previousDayButton ?: categoryButton)?.requestFocus() }
        onDayEdge = { delta -> changeDayFromGrid(delta) }
        isReplayAvailable = { channelId, program -> replay.available(channelId, program) }
        isPreviewChannel = { channelId -> preview.playingChannelId == channelId }
        // Gives a bitmap only once the logo view holds a BitmapDrawable; otherwise the grid gets
        // null.
        channelLogo = { channelId -> (logoViews[channelId]?.drawable as? BitmapDrawable)?.bitmap }
    }
    // Only ACTION_DOWN is handled. UP asks for the menu on the first press only, and repeats are
    // consumed so a held key does not leave the toolbar. UP also passes on nothing with the rail.
    // DOWN moves focus into the grid.
    internal val toolbarKeys = View.OnKeyListener { _, keyCode, event ->
        if (event.action != KeyEvent.ACTION_DOWN) false
        else when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (!AppTheme.rail && event.repeatCount == 0) onRequestMenuFocus()
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> { guide.focusGuide(); true }
            else -> false
        }
    }

    // The magazine shares the page's worker and main handler.
    internal val magazine: VueMagazine = creerMagazineEpg({ runnable -> worker.execute(runnable) }, handler)
    // The top zone, toolbar and grid, recorded once the page view has been built.
    internal var vuesGrille: List<View> = emptyList()

    // Redraws the guide and the selection at each full minute.
    private val minuteTick = object : Runnable {
        override fun run() {
            if (released) return
            guide.invalidate()
            renderSelection()
            handler.postDelayed(this, 60_000L - System.currentTimeMillis() % 60_000L)
        }
    }

    init {
        // Routes the preview player's status text into the overlay label.
        preview.onStatus = { status: String -> showPreviewStatus(status) }
    }

    // Grid and magazine each have weight 1 and share the height left under the top zone and
    // toolbar.
    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = ui.pageBackground()
        setPadding(ui.vw(0.018f), ui.vh(0.008f), ui.vw(0.018f), ui.vh(0.008f))
        addView(buildTopZone(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, topZoneHeight()).apply {
            bottomMargin = ui.vh(0.012f)
        })
        addView(toolbar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.touch(ui.vh(0.054f))).apply {
            bottomMargin = ui.vh(0.01f)
        })
        addView(guide, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // Zero height keeps the logo views attached, so they can load, without ever showing.
        addView(logoHost, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0))
        addView(magazine.view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // Child 0 is the top zone from buildTopZone.
        vuesGrille = listOf(getChildAt(0), toolbar, guide)
    }

    // Runs after the view initializer above, so the toolbar, grid and magazine already sit in the
    // layout when loading starts.
    init {
        // The description shows as many lines (1 to 4) as its laid-out height allows.
        description.addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            val lineHeight = description.lineHeight
            // A description 100 px high with 30 px lines gets 3 lines, and 20 px gets 1 through
            // coerceIn. The line height is floored at 1 so the division never divides by zero.
            val lines = ((bottom - top) / lineHeight.coerceAtLeast(1)).coerceIn(1, 4)
            if (description.maxLines != lines) {
                // Posted, not set during the layout callback; the post rechecks released because
                // the page may be released before it runs.
                description.post { if (!released) description.maxLines = lines }
            }
        }
        // Toolbar and grid day are set up before the first channel load is submitted.
        rebuildToolbar()
        guide.setDay(selectedDay, System.currentTimeMillis(), true)
        loadChannels()

        // Called back when replay data changes, so replay marks, toolbar and card are redrawn.
        replay.start {
            guide.invalidate()
            rebuildToolbar()
            renderSelection()
        }

        // The first tick is aligned on the next full minute, in the same way minuteTick re-posts
        // itself.
        handler.postDelayed(minuteTick, 60_000L - System.currentTimeMillis() % 60_000L)

        // Shows guide download and merge progress over the preview box, polling the repository on
        // the worker until released.
        suivreAvancementGuide(SuiviGuide(
            previewBox,
            handler,
            { runnable: Runnable -> worker.execute(runnable) },
            { released },
            { repository.avancementGuide() },
            { repository.fusionGuideEnCours() },
            { label(0.0135f, Color.WHITE) },
            ui.vh(0.01f),
        ))
        // While the guide is being prepared, the grid is told through isEnPreparation and redrawn.
        suivrePreparationGuide(SuiviPreparation(
            previewBox,
            handler,
            { runnable: Runnable -> worker.execute(runnable) },
            { released },
            { repository.guideEnPreparation() },
            { repository.chainesPretes() },
            { label(0.0135f, Color.WHITE) },
            ui.vh(0.012f),
            { enPreparation: Boolean ->
                guide.enPreparation = enPreparation
                guide.invalidate()
            },
            { repository.ancienGuideEnRangement() },
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
        ))
        // Wires the magazine to this page once the layout and first loads are in place.
        installerMagazineEpg()
    }

    // Built on each access, so it always follows the current Tr.locale().
    internal val longDayFormat: SimpleDateFormat
        get() = SimpleDateFormat("EEEE d MMMM", Tr.locale())

    // Chips stay hidden until text is assigned to them.
    private fun chip(): TextView = label(0.012f, MUTED, bold = true).apply {
        setPadding(ui.dp(8f), ui.dp(3f), ui.dp(8f), ui.dp(3f))
        visibility = View.GONE
    }

    internal fun label(size: Float, color: Int, bold: Boolean = false): TextView =
        TextView(activity).apply {
            setTextColor(color)
            // Every label size is scaled by 1.2 before it is applied.
            ui.textPx(this, size * 1.2f)
            includeFontPadding = false
            isFocusable = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /** Gives the focus back to the magazine or the grid once the replay player has closed. */
    private fun afterReplayClosed() {
        if (released) return
        handler.post {
            if (!released) {
                if (magazineVisible()) magazine.prendreFocus() else guide.focusGuide()
            }
        }
    }

    /** Reads the programme aloud through the activity's voice reader. */
    private fun lireProgramme(channelId: String, program: EpgGuideProgram?) {
        (activity as? MainActivity)?.voix()?.lire(phraseProgramme(channelId, program))
    }

    // Falls back to "off" when the activity is not a MainActivity or has no voice reader.
    private fun voixMode(): String = (activity as? MainActivity)?.voix()?.mode() ?: "off"

    // Builds the spoken sentence. Times become minutes since local midnight, so 20:45 gives 1245.
    // The channel name is null when the id is not in the current list, and a null program gives
    // null times, title and description.
    internal fun phraseProgramme(channelId: String, program: EpgGuideProgram?): String {
        // Minutes since midnight of a time, in the local time zone.
        fun minutes(millis: Long?): Int? {
            if (millis == null) return null
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = millis
            return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        }
        val channel = channels.firstOrNull { it.externalId == channelId }
        val channelName = if (channel != null) NomChaine.afficheEpg(channel) else null
        return PhraseVocale.programme(Tr.language, channelName,
            minutes(program?.startMillis), minutes(program?.stopMillis),
            program?.title, null, program?.description)
    }

    internal fun loadChannels() {
        val rev = ++revision
        programRevision++
        // Both tasks are cancelled, because programmes loaded for the old channel list no longer
        // match.
        channelTask?.cancel(true)
        programTask?.cancel(true)
        guide.isLoading = true
        // The filter and search text are copied on the UI thread, so the worker never reads fields
        // that may change meanwhile.
        val categoryId = categoryId
        val recherche = rechercheChaine
        channelTask = worker.submit(Runnable {
            val result = runCatching {
                var groups = ChannelVariants.group(repository.channels(categoryId))
                val words = Normalisation.mots(recherche)
                // Every search word must appear in the normalized display name plus chosen names.
                // "france 2" keeps a group only if both "france" and "2" are found.
                if (words.isNotEmpty()) {
                    groups = groups.filter { group ->
                        val text = Normalisation.texte(group.displayName + " " +
                            group.variants.mapNotNull { it.nomChoisi }.joinToString(" "))
                        words.all { text.contains(it) }
                    }
                }
                // Each group yields one grid item: its guide variant, renamed to the group's
                // display name and given the first chosen name that cleans to non-null.
                val pairs = groups.map { group ->
                    val item = ChannelVariants.guideVariant(group)
                    val nomChoisi = group.variants.firstNotNullOfOrNull { NomChaine.nettoyerChoix(it.nomChoisi) }
                    item.copy(name = group.displayName, nomChoisi = nomChoisi) to group
                }
                val loadedCategories = repository.categories()
                // Categories, the grid items, and a map from each item's externalId to its group;
                // associateBy keeps the last group on a duplicate id.
                Triple(loadedCategories, pairs.map { it.first }, pairs.associateBy({ it.first.externalId }, { it.second }))
            }
            result.exceptionOrNull()?.let {
                // Interruptions from cancel are expected and are not logged.
                if (it !is InterruptedException) Erreurs.noter("epg", "lire les chaînes du guide", it)
            }
            activity.runOnUiThread {
                // Drops the result when the page is released or when a newer load has taken the
                // revision.
                if (!released && rev == revision) {
                    result.onSuccess { (loadedCategories, loadedChannels, groups) ->
                        categories = loadedCategories
                        channelGroups = groups
                        channels = loadedChannels
                        categoryButton?.text = categoryLabel()
                        guide.setChannels(loadedChannels)
                        loadVisiblePrograms()
                        magazine.chainesChangees()
                    }
                    // On failure the grid is emptied and marked failed; categories and
                    // channelGroups keep their previous values.
                    result.onFailure {
                        channels = emptyList()
                        guide.setChannels(channels)
                        guide.setPrograms(emptyMap(), true)
                    }
                }
            }
        })
    }

    // Fetches programmes for the selected day, only for the channels the grid currently shows, and
    // starts their logos first.
    internal fun loadVisiblePrograms() {
        if (released) return
        val visible = guide.visibleChannels()
        loadLogos(this, visible)
        // The day is captured now, so a day change during the load does not mix days; that newer
        // load also makes this result stale.
        val day = selectedDay
        val rev = ++programRevision
        programTask?.cancel(true)
        guide.isLoading = true
        programTask = worker.submit(Runnable {
            val programs = runCatching {
                // Stops early when the task was cancelled before it began running.
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                repository.programmesDesLignes(lignesDuGuide(this, visible.map { it.externalId }), TimeWindow(day.first, day.last))
            }
            programs.exceptionOrNull()?.let {
                if (it !is InterruptedException) Erreurs.noter("epg", "lire les programmes du guide", it)
            }
            // Guide end times are read only when the programmes loaded. A failure there only
            // yields an empty map and does not mark the grid as failed.
            val ends = if (programs.isSuccess) {
                val fins = runCatching {
                    repository.finsDesLignes(lignesDuGuide(this, visible.map { it.externalId }))
                }
                fins.exceptionOrNull()?.let {
                    if (it !is InterruptedException) Erreurs.noter("epg", "lire la fin du guide des chaînes", it)
                }
                fins.getOrNull() ?: emptyMap()
            } else emptyMap()
            activity.runOnUiThread {
                if (!released && rev == programRevision) {
                    // On failure the grid gets an empty map and the failure flag.
                    guide.setPrograms(programs.getOrDefault(emptyMap()), programs.isFailure, ends)
                }
            }
        })
    }

    /** Focus given when the page is shown: the magazine when it is visible, else the grid. */
    fun requestInitialFocus() {
        guide.post {
            if (!released) {
                if (magazineVisible()) magazine.prendreFocus() else guide.focusGuide()
            }
        }
    }

    // Redraws the card, then returns whether the magazine or the grid actually took focus.
    fun restoreLastContentFocus(): Boolean {
        renderSelection()
        return if (magazineVisible()) magazine.prendreFocus() else guide.focusGuide()
    }

    // Reloads the visible programmes, and re-reads the magazine only when it is shown.
    fun refresh() {
        if (released) return
        loadVisiblePrograms()
        if (magazineVisible()) magazine.relire()
    }

    /** True while the replay player is open over the page. */
    fun hasOpenPlayer(): Boolean = lecture?.isOpen == true

    /** The host switches to a single connection: close the replay player and stop the preview stream. */
    fun onHostPauseForSingleConnection() {
        if (released) return
        lecture?.fermer(false)
        stopPreview(this)
    }

    /** Keys go to the open replay player first; BACK steps back from the magazine, the preview and the grid. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // While the replay player is open it receives every key, not only BACK.
        lecture?.takeIf { it.isOpen }?.let { return it.handleKeyEvent(event) }
        if (event.action != KeyEvent.ACTION_DOWN || event.keyCode != KeyEvent.KEYCODE_BACK) return false
        if (magazineVisible() && magazine.retourVersBarre()) return true
        // BACK first stops a running preview before moving any focus.
        if (preview.playingChannelId != null) { stopPreview(this); return true }
        // From the grid, BACK goes up to the toolbar.
        if (guide.hasFocus() && (previousDayButton ?: categoryButton)?.requestFocus() == true) return true
        // On a tablet with nothing focused, Android handles BACK itself.
        if (Viewport.tablette && activity.currentFocus == null) return false
        // In any other case BACK hands focus to the menu and is consumed.
        onRequestMenuFocus()
        return true
    }

    fun release() {
        if (released) return
        // Set first, so callbacks already queued bail out. Calling release again returns at the
        // check above.
        released = true
        categoryDialog?.dismiss()
        rechercheDialog?.dismiss()
        // Removes minuteTick and every pending focus post.
        handler.removeCallbacksAndMessages(null)
        channelTask?.cancel(true)
        magazine.fermer()
        programTask?.cancel(true)
        lecture?.release()
        preview.release()
        replay.release()
        images.release()
        // Interrupts the worker's running task and discards the queued ones.
        worker.shutdownNow()
    }

    /** The programme's progress bar; a negative fraction hides it. */
    inner class ProgressLine(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        /**
         * INVISIBLE rather than GONE, so the bar keeps its space in the card layout.
         */
        var fraction = -1f
            set(value) {
                field = value
                visibility = if (value < 0f) View.INVISIBLE else View.VISIBLE
                invalidate()
            }

        public override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            if (fraction < 0f) return
            val radius = height / 2f
            // Toon style: a white pill, a highlight fill clipped to the fraction of the inner
            // rect, then an ink outline.
            if (toon) {
                val stroke = ui.dp(1.5f).toFloat()
                paint.style = Paint.Style.FILL
                paint.color = Color.WHITE
                canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, paint)
                val inner = RectF(stroke, stroke, width - stroke, height - stroke)
                val innerRadius = (inner.height() / 2f).coerceAtLeast(0f)
                // Skips the fill when the stroke leaves no inner area, as on a very small bar.
                if (inner.width() > 0f && inner.height() > 0f) {
                    paint.color = ui.highlightColor()
                    canvas.save()
                    // A fraction of 0.4 on a 200 px inner width clips the fill at 80 px.
                    canvas.clipRect(inner.left, inner.top, inner.left + inner.width() * fraction, inner.bottom)
                    canvas.drawRoundRect(inner, innerRadius, innerRadius, paint)
                    canvas.restore()
                }
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = stroke
                paint.color = Toon.ENCRE
                // The outline is inset by half the stroke, so the stroke is not cut at the view
                // edges.
                val half = stroke / 2f
                canvas.drawRoundRect(RectF(half, half, width - half, height - half), radius, radius, paint)
                // FILL is restored so the next draw starts from the default style.
                paint.style = Paint.Style.FILL
                return
            }
            paint.color = AppTheme.fill(Color.rgb(228, 233, 241))
            canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, paint)
            paint.color = ui.highlightColor()
            // The fill has the same height as the track with a width of width × fraction, so 0.25
            // on 200 px draws 50 px.
            canvas.drawRoundRect(RectF(0f, 0f, width * fraction, height.toFloat()), radius, radius, paint)
        }
    }

    companion object {
        /** The toolbar's key handling, for the shared key dispatcher. */
        @JvmStatic
        fun handleKey(page: EpgPage, view: View, keyCode: Int, event: KeyEvent): Boolean = page.toolbarKeys.onKey(view, keyCode, event)

        const val FUTURE_DAYS = 4
        const val MAX_LOGOS = 60
        const val PAST_DAYS = 7
        /**
         * The complement of pageHeight: 0.165 + 0.835 = 1.
         */
        private const val TOP_MENU_HEIGHT = 0.165f

        /**
         * Getters rather than stored values, so each read follows the current AppTheme.
         */
        internal val INK: Int
            get() = AppTheme.ink(Color.rgb(24, 36, 54))
        internal val MUTED: Int
            get() = AppTheme.ink(Color.rgb(98, 112, 134))
        internal val NOW_RED: Int
            get() = AppTheme.fill(Color.rgb(226, 59, 59))
    }
}
