/*
 * Builds and runs the replay screen: a channel column, day tabs above a program list, and a detail
 * panel, all assembled in init under one root view. Channel and program data come from
 * ReplayRepository, and work runs on a single-thread worker that the player component also uses.
 * The two BaseAdapters read the page's mutable lists (channels, currentPrograms) and index fields
 * directly, so those fields must change before a list is redrawn. A main-looper handler and
 * requestGeneration hold pending and in-flight work; onHostPause and release clear them. The same
 * state is exposed to a phone remote through the PontTelecommande methods, and detaching the root
 * view releases everything unless keepWhileDetached is set.
 */
package com.quavolix.app.ui.replay

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.LofaReplayLecteur
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.petitebox.PetiteBox
import com.quavolix.app.profils.Profils
import com.quavolix.app.recherche.Normalisation
import com.quavolix.app.telecommande.PontTelecommande
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.MediaTitles
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.tv.DefinitionChoice
import com.quavolix.app.ui.tv.DefinitionFilter
import com.quavolix.app.vod.player.VodFullscreenPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * onReleased is called once, as the last step of release(), after the player, repository, handler,
 * image loader and worker have been shut down.
 */
class ReplayPage(
    internal val activity: Activity,
    profile: ConnectionProfile,
    internal val repository: ReplayRepository,
    internal val onRequestMenuFocus: () -> Unit,
    private val onReleased: () -> Unit = {},
) {
    // One day tab: key and the two labels identify and display it, and programs holds the programs
    // shown when that tab is chosen.
    data class ReplayDay(
        val key: String,
        val tabLabel: String,
        val fullLabel: String,
        val offset: Int,
        val programs: List<ReplayRepository.ReplayProgram>,
    )

    // View holder stored in the row's tag, so a recycled convertView is rebound without rebuilding
    // its children.
    class ChannelRow(
        val root: LinearLayout,
        val logo: ImageView,
        val name: TextView,
        val sub: TextView,
    )

    class ProgramRow(
        val root: LinearLayout,
        val time: TextView,
        val title: TextView,
        val meta: TextView,
        val live: TextView,
    )

    inner class ChannelAdapter : BaseAdapter() {
        override fun getCount(): Int = channels.size
        override fun getItem(position: Int): ReplayRepository.ReplayChannel = channels[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A convertView whose tag is not a ChannelRow, including a null convertView, gets a
            // freshly built row.
            val row = (convertView?.tag as? ChannelRow) ?: createRow()
            val channel = getItem(position)
            imageLoader.load(channel.item.imageUrl, row.logo)
            val channelName = NomChaine.afficheEpg(channel.item)
            // Channels that PetiteBox flags as heavy get their display name marked, but only while
            // PetiteBox is active for this activity.
            row.name.text = if (PetiteBox.actif(activity) && PetiteBox.chaineLourde(channel.item.name, null)) {
                PetiteBox.marquer(channelName)
            } else {
                channelName
            }
            // Only the selected channel shows the loading text, and only while its programs load;
            // every other row shows its archive-day text.
            row.sub.text = if (position == channelIndex && loadingPrograms) {
                Tr.t("Chargement…")
            } else {
                JoursReplay.texteJours(channel.archiveDays)
            }
            // An empty subtitle is removed from layout so the name alone is centred in the row.
            row.sub.visibility = if (row.sub.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            // Focus and selection are tracked apart: the focused highlight needs the list itself
            // to hold focus, while the selected channel stays highlighted after focus moves to the
            // programs.
            val focused = channelList.hasFocus() && position == focusedChannelIndex
            val selected = position == channelIndex
            row.root.background = rowBackground(focused, selected)
            // The third argument is true only for the selected channel when it is not the focused
            // row.
            if (toon) toonRowTexts(row.name, row.sub, !focused && position == channelIndex)
            return row.root
        }

        private fun createRow(): ChannelRow {
            val logo = ImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                if (toon) {
                    // In toon mode the logo sits on a white rounded tile with an ink border and a
                    // small inner padding.
                    background = ui.roundedBackground(Color.WHITE, 10f, Toon.ENCRE, 2)
                    setPadding(ui.dp(4f), ui.dp(4f), ui.dp(4f), ui.dp(4f))
                }
            }
            val name = TextView(activity).apply {
                setTextColor(TITLE_COLOR)
                ui.textPx(this, 0.021f)
                setTypeface(typeface, Typeface.BOLD)
                includeFontPadding = false
                maxLines = 1
            }
            val sub = TextView(activity).apply {
                setTextColor(MUTED_COLOR)
                ui.textPx(this, 0.017f)
                includeFontPadding = false
                maxLines = 1
                setPadding(0, ui.vh(0.004f), 0, 0)
            }
            val root = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(ui.vw(0.006f), 0, ui.vw(0.008f), if (toon) ui.dp(3f) else 0)
                // ListView children need AbsListView.LayoutParams; every channel row gets the same
                // fixed height, 0.094 of the vh scale.
                layoutParams = AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    ui.vh(0.094f),
                )
                addView(logo, LinearLayout.LayoutParams(ui.vw(0.050f), ui.vh(0.062f)))
                addView(
                    LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(name)
                        addView(sub)
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                        marginStart = ui.vw(0.008f)
                    },
                )
            }
            // Storing the holder in the tag is what lets getView reuse this row later.
            return ChannelRow(root, logo, name, sub).also { root.tag = it }
        }
    }

    inner class ProgramAdapter : BaseAdapter() {
        override fun getCount(): Int = currentPrograms.size
        override fun getItem(position: Int): ReplayRepository.ReplayProgram = currentPrograms[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val row = (convertView?.tag as? ProgramRow) ?: createRow()
            val program = getItem(position)
            // SimpleDateFormat formats in the device's default time zone, so the displayed start
            // time follows the device clock setting.
            row.time.text = timeFormat.format(Date(program.startMillis))
            row.title.text = program.title
            // Meta line is the time range and the duration joined by a middle dot, built through
            // Tr.f so the pattern can be translated.
            row.meta.text = Tr.f("%1\$s  ·  %2\$s", timeRange(program), durationLabel(program))
            row.live.visibility = if (isLive(program)) View.VISIBLE else View.GONE
            // Unlike channel rows, focused and selected never both hold here: the current program
            // is drawn as selected only while the list does not have focus.
            val focused = programList.hasFocus() && position == programIndex
            val selected = position == programIndex && !programList.hasFocus()
            row.root.background = rowBackground(focused, selected)
            if (toon) toonRowTexts(row.title, row.meta, selected, row.time)
            return row.root
        }

        private fun createRow(): ProgramRow {
            val time = TextView(activity).apply {
                setTextColor(TITLE_COLOR)
                ui.textPx(this, 0.023f)
                setTypeface(typeface, Typeface.BOLD)
                includeFontPadding = false
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            val title = TextView(activity).apply {
                setTextColor(TITLE_COLOR)
                ui.textPx(this, 0.022f)
                setTypeface(typeface, Typeface.BOLD)
                includeFontPadding = false
                maxLines = 1
            }
            val meta = TextView(activity).apply {
                setTextColor(MUTED_COLOR)
                ui.textPx(this, 0.018f)
                includeFontPadding = false
                maxLines = 1
                setPadding(0, ui.vh(0.005f), 0, 0)
            }
            val live = TextView(activity).apply {
                text = Tr.t("EN COURS")
                setTextColor(Color.WHITE)
                ui.textPx(this, 0.015f)
                setTypeface(typeface, Typeface.BOLD)
                includeFontPadding = false
                gravity = Gravity.CENTER
                // Toon mode adds 2 dp of bottom padding to the badge to match its sticker
                // background.
                setPadding(ui.vw(0.006f), ui.vh(0.005f), ui.vw(0.006f), ui.vh(0.005f) + if (toon) ui.dp(2f) else 0)
                background = if (toon) {
                    Toon.autocollant(ui, Color.rgb(255, 79, 163))
                } else {
                    ui.roundedBackground(LIVE_COLOR, 8f)
                }
            }
            val root = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(ui.vw(0.010f), 0, ui.vw(0.012f), if (toon) ui.dp(3f) else 0)
                layoutParams = AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    ui.vh(0.100f),
                )
                // The time column has a fixed width so titles line up across rows whatever the
                // time text.
                addView(time, LinearLayout.LayoutParams(ui.vw(0.052f), LinearLayout.LayoutParams.MATCH_PARENT))
                addView(
                    LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(title)
                        addView(meta)
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f),
                )
                addView(
                    live,
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        marginStart = ui.vw(0.008f)
                    },
                )
            }
            return ProgramRow(root, time, title, meta, live).also { root.tag = it }
        }
    }

    // Layout sizes throughout the page are fractions passed to ui.vw and ui.vh, so the screen
    // scales with the display.
    internal val ui = UiKit(activity)
    // Read once at construction; rows built later keep this value even if the theme setting
    // changes.
    internal val toon = AppTheme.fripon
    // One thread means queued tasks run in order, one at a time; release() shuts it down with
    // shutdownNow.
    private val worker = Executors.newSingleThreadExecutor()
    internal val imageLoader = RemoteImageLoader(profile.serverUrl, true)
    // Locale.FRANCE fixes the formatting locale for the 24-hour clock pattern; the time zone is
    // still the device default.
    internal val timeFormat = SimpleDateFormat("HH:mm", Locale.FRANCE)
    // The player gets the page's image loader, a callback run when it closes, the repository's
    // clock offset and the page's worker for its background tasks.
    internal val lecture = LofaReplayLecteur(
        activity,
        profile,
        { url, imageView -> imageLoader.load(url, imageView) },
        { afterPlayerClosed() },
        { repository.clockOffsetMs() },
        // Les tâches du lecteur passent par le fil de travail de la page.
        { task -> worker.execute { task() } },
    )

    val view: View
    // Volatile because it can be written on another thread and is read in the detach listener; it
    // must be set before the view is removed for the page to survive.
    @Volatile
    var keepWhileDetached: Boolean = false
    // Makes release() run only once, and lets posted callbacks and phone-remote calls bail out
    // after release.
    internal var released = false

    internal var channelPrograms: List<ReplayRepository.ReplayProgram> = emptyList()
    internal var loadingChannels = true
    internal var allChannels: List<ReplayRepository.ReplayChannel> = emptyList()
    internal var channels: List<ReplayRepository.ReplayChannel> = emptyList()
    internal val replayPrefs = Profils.prefs(activity, "quavolix_replay_page")
    // The saved definition code is read once here; a missing key passes null to fromCode.
    internal var definitionChoice: DefinitionChoice = DefinitionChoice.fromCode(
        replayPrefs.getString("definition", null),
    )
    // -1 means no channel selected yet; canalTelephone compares against it to avoid reloading the
    // current channel.
    internal var channelIndex = -1
    internal var pendingFocusChannel = -1
    internal var days: List<ReplayDay> = emptyList()
    internal var currentPrograms: List<ReplayRepository.ReplayProgram> = emptyList()
    // Every callback posted here is dropped by onHostPause and release through
    // removeCallbacksAndMessages(null).
    internal val handler = Handler(Looper.getMainLooper())

    internal var focusedChannelIndex = 0
    internal var loadingPrograms = false
    internal var channelsError: String? = null
    internal var programsError: String? = null
    // Génération de la requête en cours : une réponse d'une génération plus ancienne est ignorée.
    @Volatile
    internal var requestGeneration: Int = 0
    internal var dayIndex = 0
    internal var programIndex = 0
    internal var shownChannel: ReplayRepository.ReplayChannel? = null

    internal lateinit var channelSearch: EditText
    internal lateinit var definitionSelect: Button
    internal lateinit var channelList: ListView
    internal lateinit var channelAdapter: ChannelAdapter
    internal lateinit var dayTabs: LinearLayout
    internal lateinit var dayTabsScroll: HorizontalScrollView
    internal lateinit var programList: ListView
    // Nullable rather than lateinit, unlike the other views, so code can check whether the program
    // list has an adapter yet.
    internal var programAdapter: ProgramAdapter? = null
    internal lateinit var programsEmpty: TextView
    internal lateinit var playButton: Button
    internal lateinit var statusText: TextView
    internal lateinit var retryButton: Button
    internal lateinit var detailImage: ImageView
    internal lateinit var detailChannel: TextView
    internal lateinit var detailTitle: TextView
    internal lateinit var detailMeta: TextView
    internal lateinit var detailLive: TextView
    internal lateinit var detailDescription: TextView
    internal var retryAction: (() -> Unit)? = null

    // Dernier élément de contenu ayant eu le focus, restauré au retour depuis le menu.
    internal var lastContentFocus: View? = null
    // Exposes the page's worker to other code as a plain Executor.
    internal val travailleur: Executor get() = worker

    // The layout is built top-down: a header of fixed height, then a row holding the channel
    // column, the program column and the detail panel.
    init {
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root.setPadding(ui.vw(0.018f), ui.vh(0.014f), ui.vw(0.018f), ui.vh(0.018f))
        root.background = ui.pageBackground()

        root.addView(
            buildHeader(),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.vh(0.064f)),
        )

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, ui.vh(0.010f), 0, 0)
            // The channel column and the detail panel have fixed widths (0.215 and 0.30 of the vw
            // scale); the program column takes what is left through weight 1.
            addView(buildChannelColumn(), LinearLayout.LayoutParams(ui.vw(0.215f), LinearLayout.LayoutParams.MATCH_PARENT))
            addView(
                buildProgramColumn(),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                    marginStart = ui.vw(0.012f)
                },
            )
            addView(
                buildDetailPanel(),
                LinearLayout.LayoutParams(ui.vw(0.30f), LinearLayout.LayoutParams.MATCH_PARENT).apply {
                    marginStart = ui.vw(0.012f)
                },
            )
        }
        // Weight 1 with zero height gives the content row all height below the header.
        root.addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // Any detach releases the page unless keepWhileDetached was set first, so a page removed
        // without that flag cannot be shown again.
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit
            override fun onViewDetachedFromWindow(view: View) {
                if (!keepWhileDetached) release()
            }
        })
        // view is assigned before the empty day tabs are drawn and the first channel load starts.
        view = root
        renderDays(emptyList())
        loadChannels()
    }

    // Closes the player, cancels repository requests and drops pending callbacks, but leaves
    // requestGeneration and the worker alone, so the page stays usable afterwards.
    fun onHostPause() {
        lecture.fermer(false)
        repository.cancel()
        handler.removeCallbacksAndMessages(null)
    }

    fun hasOpenPlayer(): Boolean = lecture.isOpen

    // While the player is open it receives every key event; otherwise only BACK key-down is
    // handled here, and false leaves the key to the caller.
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (lecture.isOpen) return lecture.handleKeyEvent(event)
        if (event.action != KeyEvent.ACTION_DOWN || event.keyCode != KeyEvent.KEYCODE_BACK) return false
        // BACK walks focus one step back: play button to the current program, program list to the
        // day tab or else the channels, a day tab to the channels.
        return when (val focused = view.findFocus()) {
            null -> false
            retryButton -> false
            playButton -> focusProgram(programIndex)
            programList -> focusDayTab(dayIndex) || focusChannels()
            else -> if (focused.parent == dayTabs) focusChannels() else false
        }
    }

    // requestGeneration is bumped first so answers still in flight count as stale; onReleased runs
    // last, once everything is shut down.
    fun release() {
        if (released) return
        released = true
        requestGeneration++
        lecture.release()
        repository.cancel()
        handler.removeCallbacksAndMessages(null)
        imageLoader.release()
        worker.shutdownNow()
        onReleased()
    }

    fun requestInitialFocus() {
        // Posted so focus is requested after layout; by then the page may be released or hidden,
        // hence the check.
        channelList.post {
            if (!released && channelList.isShown) focusChannels()
        }
    }

    // The saved view is reused only if it is still attached, shown, focusable and enabled;
    // otherwise focus falls back to the channel list.
    fun restoreLastContentFocus(): Boolean {
        val target = lastContentFocus?.takeIf {
            it.isAttachedToWindow && it.isShown && it.isFocusable && it.isEnabled
        }
        // The program list goes through focusProgram so the saved row is selected again, not just
        // the list.
        if (target == programList && currentPrograms.isNotEmpty()) return focusProgram(programIndex)
        if (target != channelList && target != null) return target.requestFocus()
        return focusChannels()
    }

    internal fun lecteurOuvert(): VodFullscreenPlayer? = if (released) null else lecture.lecteurOuvert()

    // Returns OK as soon as the load of another channel is requested; picking the current channel
    // again starts no reload.
    internal fun canalTelephone(index: Int): PontTelecommande.Resultat {
        if (released || lecture.isOpen) return PontTelecommande.Resultat.INDISPONIBLE
        if (index < 0 || index >= channels.size) return PontTelecommande.Resultat.INCONNU
        if (index != channelIndex) loadProgramsFor(index, false)
        return PontTelecommande.Resultat.OK
    }

    // Unlike the other remote calls, switching day is still allowed while the player is open.
    internal fun jourTelephone(index: Int): PontTelecommande.Resultat {
        if (released) return PontTelecommande.Resultat.INDISPONIBLE
        if (index < 0 || index >= days.size) return PontTelecommande.Resultat.INCONNU
        selectDay(index)
        return PontTelecommande.Resultat.OK
    }

    // The id is the program's start time as a decimal string, for example a program with
    // startMillis 3600000 has id "3600000"; if two programs share a start, the first in the list
    // is taken.
    internal fun jouerTelephone(id: String): PontTelecommande.Resultat {
        if (released || lecture.isOpen) return PontTelecommande.Resultat.INDISPONIBLE
        // L'émission est désignée par son heure de début.
        val program = currentPrograms.firstOrNull { it.startMillis.toString() == id }
            ?: return PontTelecommande.Resultat.INCONNU
        playProgram(program)
        // OK only when playProgram actually opened the player; otherwise the remote is told the
        // program is unavailable.
        return if (lecture.isOpen) PontTelecommande.Resultat.OK else PontTelecommande.Resultat.INDISPONIBLE
    }

    // Builds a snapshot of the current screen for the phone remote, using the same labels the rows
    // show.
    internal fun vueTelephone(): PontTelecommande.VueReplay {
        val canaux = channels.map { channel ->
            PontTelecommande.Canal(
                channel.item.externalId,
                NomChaine.avecRepli(channel.item) { MediaTitles.withoutProviderPrefix(it) },
                channel.item.imageUrl,
                channel.archiveDays,
            )
        }
        val jours = days.map { it.tabLabel }
        val emissions = currentPrograms.map { program ->
            PontTelecommande.Emission(
                program.startMillis.toString(),
                program.title,
                timeRange(program),
                durationLabel(program),
                isLive(program),
            )
        }
        // The busy flag is true while either list loads; the channel error wins over the program
        // error, and no error is sent as an empty string.
        return PontTelecommande.VueReplay(
            canaux,
            channelIndex,
            jours,
            dayIndex,
            emissions,
            loadingChannels || loadingPrograms,
            channelsError ?: programsError ?: "",
        )
    }

    /** Les chaînes de [list] retenues par le filtre qualité puis par la recherche. */
    internal fun filteredChannels(list: List<ReplayRepository.ReplayChannel>): List<ReplayRepository.ReplayChannel> {
        // With ALL the list passes through as is; otherwise DefinitionFilter runs on the channels'
        // CatalogItems with an empty map, and channels are kept by matching externalId.
        val parQualite =
            if (definitionChoice == DefinitionChoice.ALL) {
                list
            } else {
                // Le filtre travaille sur les CatalogItem : on garde les chaînes dont l'identifiant a survécu.
                val gardees =
                    DefinitionFilter.apply(
                        list.map { it.item },
                        definitionChoice,
                        emptyMap(),
                    ).mapTo(HashSet()) { it.externalId }
                list.filter { it.item.externalId in gardees }
            }
        // The search box may not exist yet during construction, in which case the query is empty.
        val query = if (this::channelSearch.isInitialized) channelSearch.text?.toString().orEmpty() else ""
        val mots = Normalisation.mots(query)
        // An empty search leaves the quality-filtered list unchanged.
        if (mots.isEmpty()) return parQualite
        // Chaque mot recherché doit figurer dans le nom normalisé de la chaîne.
        return parQualite.filter { channel ->
            val nom = Normalisation.texte(channel.item.name + " " + NomChaine.afficheEpg(channel.item))
            mots.all { nom.contains(it) }
        }
    }

    companion object {
        /**
         * AUTO_RETRY_DELAY_MS is five seconds; DAY_MS is 24 × 60 × 60 × 1000 ms, one day.
         */
        const val AUTO_RETRY_DELAY_MS = 5_000L
        const val DAY_MS = 86_400_000L

        /**
         * FOCUS_STROKE is computed once when the companion loads, while the colors below are
         * getters that ask AppTheme again on each read.
         */
        val FOCUS_STROKE: Int = AppTheme.focusRing()

        val BORDER_COLOR: Int get() = AppTheme.fill(Color.rgb(225, 231, 239))
        val LIVE_COLOR: Int get() = AppTheme.fill(Color.rgb(208, 52, 52))
        val MUTED_COLOR: Int get() = AppTheme.ink(Color.rgb(103, 117, 143))
        val SUBTITLE_COLOR: Int get() = AppTheme.ink(Color.rgb(45, 59, 85))
        val TEXT_COLOR: Int get() = AppTheme.ink(Color.rgb(58, 72, 100))
        val TITLE_COLOR: Int get() = AppTheme.ink(Color.rgb(17, 28, 55))
    }
}
