/*
 * Builds a TV page with up to three tabs: local activity-log entries, messages received from the
 * server, and a device health report. One BaseAdapter serves every tab, and the current `tab`
 * field decides which list it reads. refresh() reloads all data, restyles the tab buttons and
 * notifies the adapter. The health report is built on the `fil` worker and applied on the UI
 * thread only if a generation counter still matches. D-pad focus moves between the tab buttons,
 * the action buttons and the list, and giving focus to a tab button selects that tab. release()
 * stops the worker and should be called once the page is discarded.
 */
package com.quavolix.app.messages

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.i18n.Marque
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.FenetreMessage
import com.quavolix.app.licence.MessageServeur
import com.quavolix.app.licence.MessagesServeur
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.sante.SanteVue
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.MenuKey
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.marvin.filPageMarvin
import com.quavolix.app.ui.marvin.lancerSurFil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * La page Messages : le carnet d’activité local, les messages reçus du
 * serveur et le bulletin de santé de l’appareil.
 */
class MessagesPage(
    private val activity: Activity,
    private val onMenu: () -> Unit,
    private val onAutotest: (() -> Unit)? = null,
    /** Pour le bulletin de santé. */
    private val catalog: CatalogStore? = null,
    private val fournisseurCle: String? = null,
    private val onTester: (() -> Unit)? = null,
    /**
     * Ouvert depuis « État » : seulement l’onglet santé, sans les onglets
     * des messages.
     */
    private val seulementEtat: Boolean = false,
) {

    private val ui = UiKit(activity)
    private val toon = AppTheme.fripon
    private val log = ActivityLog(activity)
    private val list = ListView(activity)
    /**
     * The starting tab is SANTE when seulementEtat is set. Otherwise it is RECUS when at least one
     * received message is not closed (nonFermes > 0), and MESSAGES in every other case.
     */
    private var tab = if (seulementEtat) Tab.SANTE
    else if (MessagesServeur.nonFermes(activity) > 0) Tab.RECUS
    else Tab.MESSAGES
    /**
     * These snapshots are replaced only by refresh(). The adapter indexes into them, so they must
     * change on the UI thread and be followed by notifyDataSetChanged.
     */
    private var recus: List<MessageServeur> = emptyList()
    private var entries: List<ActivityLog.Entry> = emptyList()
    /**
     * Holds the timestamp pattern used both for log rows and for the removal dialog.
     */
    private val format = SimpleDateFormat(Tr.t("dd/MM/yyyy HH:mm:ss"), Locale.FRANCE)
    private val messagesTab = ui.secondaryButton(Tr.t("Messages")) { select(Tab.MESSAGES) }
    private val recusTab = ui.secondaryButton(Tr.t("Reçus")) { select(Tab.RECUS) }
    private val santeTab = ui.secondaryButton(Tr.t("Santé")) { select(Tab.SANTE) }
    /**
     * This list is non-empty only while the tab is SANTE, because refresh() sets it to emptyList
     * on any other tab.
     */
    private var santeLignes: List<SanteVue.Ligne> = emptyList()

    /** Numéro de la dernière préparation du bulletin : une réponse plus ancienne est ignorée. */
    private var generationSante = 0

    /** Position à reprendre quand le prochain bulletin arrive, ou -1. */
    private var positionSanteGardee = -1

    /** Le PIN parental a été donné pour ouvrir le bulletin. */
    private var santeDeverrouillee = false
    /**
     * Worker that chargerSante uses to build the report away from the UI thread. It is shut down
     * by release().
     */
    private val fil = filPageMarvin()

    /** Actualise l’historique des messages reçus, puis rafraîchit l’onglet s’il est encore affiché. */
    private fun actualiserRecus() {
        // The callback redraws only if the page still shows RECUS and the activity is not
        // finishing. It goes through refreshSansFocus so that a focused row keeps its position.
        MessagesServeur.actualiserHistorique(activity) {
            if (tab == Tab.RECUS && !activity.isFinishing) refreshSansFocus()
        }
    }

    private val autotestButton = ui.secondaryButton(Tr.t("▶ Autotest")) { onAutotest?.invoke() }
    private val clearButton = ui.secondaryButton(Tr.t("Effacer l’onglet")) { confirmClear() }
    /**
     * Only the tab buttons that are actually shown get the key and focus listeners. In state-only
     * mode that is the health tab alone.
     */
    private val tabs = if (seulementEtat) listOf(santeTab) else listOf(messagesTab, recusTab, santeTab)
    /**
     * The ListView shows this view in place of the rows whenever the adapter count is 0.
     */
    private val empty = TextView(activity).apply {
        gravity = Gravity.CENTER
        ui.textPx(this, 0.020f)
        if (toon) setTextColor(AppTheme.Dark.MUTED)
    }

    /**
     * The dispatch order is RECUS first, then `lignes` (SANTE), else log entries. total() uses the
     * same order, so positions always fall within the list being shown.
     */
    private val adapter = object : BaseAdapter() {
        override fun getCount(): Int = total()
        override fun getItem(position: Int): Any =
            if (tab == Tab.RECUS) recus[position] else if (tab.lignes) santeLignes[position] else entries[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // convertView is ignored, so every call builds a new TextView.
            if (tab == Tab.RECUS) return vueRecu(recus[position])
            if (tab.lignes) return vueSante(santeLignes[position])
            val entry = entries[position]
            val when_ = format.format(Date(entry.time))
            // Crash outranks error, so an entry flagged both ways is labelled as a crash.
            val gravite = when {
                entry.event.crash -> "Plantage"
                entry.event.error -> "Erreur"
                else -> "Information"
            }
            val text = buildString {
                append(when_); append("  •  ")
                append(Tr.t(gravite)); append("\n")
                append(Tr.t(entry.event.title)); append("\n")
                append(Tr.t(entry.event.detail))
                // The exact-state block is added after a blank line, and only when `extra` is
                // non-null.
                entry.extra?.let {
                    append(Tr.f("\n\nÉtat exact :\n%1\$s", Marque.appliquer(it)))
                }
            }
            return TextView(activity).apply {
                this.text = text
                setTextColor(if (toon) Toon.ENCRE else AppTheme.ink(Color.rgb(20, 32, 52)))
                ui.textPx(this, 0.019f)
                setPadding(ui.vw(0.018f), ui.vh(0.014f), ui.vw(0.018f), ui.vh(0.014f) + (if (toon) ui.dp(3f) else 0))
                // The warm tint depends only on event.error and not on crash.
                background = if (toon) Toon.carte(ui, if (entry.event.error) Color.rgb(255, 216, 196) else Toon.CREME, 14f, 3, 3)
                else ui.roundedBackground(
                    AppTheme.fill(if (entry.event.error) Color.rgb(255, 243, 234) else Color.WHITE), 10f
                )
            }
        }
    }

    /**
     * The root layout stacks a title, a subtitle, the tab strip inside a horizontal scroller, the
     * action row, and finally the list body. The body takes all remaining height.
     */
    val view: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.vw(0.04f), ui.vh(0.015f), ui.vw(0.04f), ui.vh(0.02f))

        addView(TextView(activity).apply {
            text = Tr.t(if (seulementEtat) "État de l’appareil" else "Messages")
            ui.textPx(this, 0.038f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(AppTheme.ink(Color.rgb(17, 28, 55)))
            if (toon) Toon.titre(ui, this)
        })
        addView(TextView(activity).apply {
            text = Tr.t("Opérations récentes sur cet appareil • les plus récentes en premier • identifiants masqués • OK sur un message pour le supprimer")
            ui.textPx(this, 0.016f)
            if (toon) setTextColor(AppTheme.Dark.MUTED)
        })

        val onglets = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // The Messages and Received tab buttons are left out in state-only mode, so only the
        // health tab is shown.
        if (!seulementEtat) onglets.addView(messagesTab, LinearLayout.LayoutParams(ui.vw(0.17f), ui.vh(0.066f)).apply { marginEnd = ui.vw(0.01f) })
        if (!seulementEtat) onglets.addView(recusTab, LinearLayout.LayoutParams(ui.vw(0.17f), ui.vh(0.066f)).apply { marginEnd = ui.vw(0.01f) })
        onglets.addView(santeTab, LinearLayout.LayoutParams(ui.vw(0.17f), ui.vh(0.066f)).apply { marginEnd = ui.vw(0.01f) })
        addView(HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            addView(onglets)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.vh(0.012f) })

        val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(clearButton, LinearLayout.LayoutParams(ui.vw(0.22f), ui.vh(0.062f)).apply { marginEnd = ui.vw(0.01f) })
        // The autotest button is added only when a callback exists. firstAction() checks the same
        // condition, so focus never targets a button that is absent.
        if (onAutotest != null) actions.addView(autotestButton, LinearLayout.LayoutParams(ui.vw(0.15f), ui.vh(0.062f)))
        addView(actions, LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.vh(0.01f); bottomMargin = ui.vh(0.014f) })

        val corps = FrameLayout(activity)
        corps.addView(list, FrameLayout.LayoutParams(-1, -1))
        corps.addView(empty, FrameLayout.LayoutParams(-1, -1))
        // The list and the empty view overlap inside the FrameLayout, and the ListView switches
        // which of them is visible.
        list.emptyView = empty
        // A height of 0 with weight 1 makes the body fill whatever space the header rows leave.
        addView(corps, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /**
     * This block runs after every property initializer above, including `view`, so the adapter and
     * listeners attach to widgets that already exist. It ends by filling the data.
     */
    init {
        list.adapter = adapter
        list.dividerHeight = ui.vh(0.008f)
        // The selector is drawn on top so that the highlight frame stays visible over each row's
        // own background.
        list.selector = if (toon) ui.roundedBackground(Color.TRANSPARENT, 14f, ui.highlightColor(), 4)
        else ui.roundedBackground(Color.TRANSPARENT, 10f, ui.highlightDarkColor(), 3)
        list.setDrawSelectorOnTop(true)

        // The filter is applied to all five buttons, including those that are not added in
        // state-only mode.
        if (toon) listOf(messagesTab, recusTab, santeTab, autotestButton, clearButton).forEach { Toon.filtre(ui, it) }

        tabs.forEach { selectable ->
            selectable.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    // Down from a tab moves to the first available action, or else into a
                    // non-empty list. The key is consumed even when neither exists, so focus stays
                    // on the tab.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Vers la première action disponible, sinon dans la liste.
                        val premiereAction = firstAction()
                        when {
                            premiereAction != null -> { premiereAction.requestFocus(); true }
                            total() > 0 -> { list.requestFocus(); true }
                            else -> true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Up is always consumed, but it opens the menu only when
                        // MenuKey.upOpensMenu accepts the event.
                        if (MenuKey.upOpensMenu(event)) onMenu()
                        true
                    }
                    else -> false
                }
            }
        }
        listOf(clearButton, autotestButton).forEach { action ->
            action.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    // Up from either action button returns focus to the button of the tab being
                    // shown.
                    KeyEvent.KEYCODE_DPAD_UP -> { currentTab().requestFocus(); true }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (total() > 0) list.requestFocus()
                        true
                    }
                    else -> false
                }
            }
        }

        // Un onglet qui reçoit le focus devient l’onglet affiché.
        tabs.forEach { selectable ->
            selectable.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) Tab.values().firstOrNull { bouton(it) === selectable }?.let(::select)
            }
        }

        list.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Up on the first row, or with no selection (-1), leaves the list for the
                    // first action or else the tab. On any other row, returning false lets the
                    // ListView move its own selection.
                    if (list.selectedItemPosition <= 0) {
                        val premiereAction = firstAction()
                        (premiereAction ?: currentTab()).requestFocus()
                    } else false
                }
                else -> false
            }
        }
        // OK on a row opens a received message, runs a health line's action if it has one, or asks
        // to remove a log entry. getOrNull guards against a position from stale data.
        list.setOnItemClickListener { _, _, position, _ ->
            if (tab == Tab.RECUS) {
                recus.getOrNull(position)?.let(::ouvrirRecu)
            } else if (tab.lignes) {
                santeLignes.getOrNull(position)?.action?.invoke()
            } else {
                entries.getOrNull(position)?.let { confirmRemove(it) }
            }
        }
        // The server history is fetched here only when the page opens on RECUS. Later switches to
        // that tab fetch it through select().
        if (tab == Tab.RECUS) actualiserRecus()
        refresh()
    }

    /**
     * Prépare le bulletin de santé hors du fil d’affichage, puis, de retour
     * sur le fil d’affichage, rafraîchit la liste.
     */
    private fun chargerSante() {
        // Each call takes a new number. For example, two quick refreshes take generations 1 and 2;
        // when the first job finishes, 1 ≠ 2, so its lines are dropped.
        val generation = ++generationSante
        val garder = positionSanteGardee
        positionSanteGardee = -1
        lancerSurFil(fil) {
            // Une erreur pendant la lecture du bulletin est notée et donne un bulletin vide.
            val lignes = runCatching { lignesSante() }.getOrElse { error ->
                Erreurs.noter("messages", "lire le bulletin de santé", error)
                emptyList()
            }
            // The result is applied on the UI thread because the adapter's data may only change
            // there.
            activity.runOnUiThread {
                // Gardes : génération (écrasée par un rafraîchissement plus
                // récent), onglet encore santé, activité vivante.
                if (tab != Tab.SANTE || generation != generationSante || activity.isFinishing) return@runOnUiThread
                santeLignes = lignes
                adapter.notifyDataSetChanged()
                if (garder >= 0 && lignes.isNotEmpty()) list.setSelection(garder.coerceIn(0, lignes.lastIndex))
            }
        }
    }

    private fun confirmClear() {
        // The count comes from the list that belongs to the current tab. The early return below
        // leaves nothing to clear when that list is empty or the tab is SANTE.
        val total = (if (tab == Tab.RECUS) recus else entries).size
        if (total == 0 || tab == Tab.SANTE) return
        // The tab is captured now, so the confirmation clears the tab that was shown when the
        // dialog opened, even if the tab changes in the meantime.
        val clearTab = tab
        DialogButtons.builder(activity)
            .setTitle(Tr.t("Effacer tous les messages ?"))
            .setMessage(Tr.f("%1\$d élément(s) seront supprimés. Les autres onglets ne sont pas touchés.", total))
            .setPositiveButton(Tr.t("Effacer")) { _, _ ->
                if (clearTab == Tab.RECUS) MessagesServeur.effacerHistorique(activity)
                else log.clear { entry -> matchesTab(this, clearTab, entry) }
                refresh()
                // Focus goes back to the tab because the list is now likely to be empty.
                currentTab().requestFocus()
            }
            .setNegativeButton(Tr.t("Annuler"), null)
            .show()
    }

    private fun confirmRemove(entry: ActivityLog.Entry) {
        DialogButtons.builder(activity)
            .setTitle(Tr.t("Supprimer ce message ?"))
            .setMessage(format.format(Date(entry.time)) + "\n" + Tr.t(entry.event.title))
            .setPositiveButton(Tr.t("Supprimer")) { _, _ ->
                val selected = list.selectedItemPosition
                // The selected position is read before the removal, because refresh() resets the
                // selection to 0.
                log.remove(entry)
                refresh()
                if (entries.isEmpty()) currentTab().requestFocus()
                else {
                    list.requestFocus()
                    // For example, removing the row at position 4 out of 5 leaves lastIndex 3, so
                    // the selection is clamped to 3.
                    list.setSelection(selected.coerceIn(0, entries.lastIndex))
                }
            }
            .setNegativeButton(Tr.t("Annuler"), null)
            .show()
    }

    fun requestInitialFocus() {
        currentTab().requestFocus()
    }

    /**
     * Returns whether the focus request on the current tab button succeeded.
     */
    fun restoreLastContentFocus(): Boolean = currentTab().requestFocus()

    /** Touche Retour : de la liste vers l’onglet, sinon vers le menu. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Only a Back key-down is handled; all other events go to other handlers.
        if (event.action != KeyEvent.ACTION_DOWN || event.keyCode != KeyEvent.KEYCODE_BACK) return false
        // Back moves from the list to its tab, and from anywhere else it calls onMenu. Either way
        // the event is consumed.
        if (list.hasFocus()) currentTab().requestFocus() else onMenu()
        return true
    }

    fun refresh() {
        // The log is reread on every refresh, whichever tab is shown.
        entries = log.read().filter { inTab(it, tab) }
        santeLignes = if (tab == Tab.SANTE) {
            // Le bulletin se prépare hors du fil d’affichage ; en attendant, une ligne d’attente.
            chargerSante()
            listOf(SanteVue.Ligne(Tr.t("Je prépare le bulletin de santé…"), false, null))
        } else emptyList()
        // The stored history is reloaded on every refresh. It also provides the unread count shown
        // in the Received tab label.
        recus = MessagesServeur.historique(activity)
        val messagesNonLus = recus.count { !it.ferme }

        // L’onglet Reçus affiche le nombre de messages non fermés.
        messagesTab.text = "${if (tab == Tab.MESSAGES) "● " else ""}${Tr.t("Messages")}"
        recusTab.text = "${if (tab == Tab.RECUS) "● " else ""}${
            if (messagesNonLus > 0) Tr.f("Reçus (%1\$d)", messagesNonLus) else Tr.t("Reçus")
        }"
        santeTab.text = "${if (tab == Tab.SANTE) "● " else ""}${Tr.t("Santé")}"
        tabs.forEach { selectable ->
            if (toon) {
                val ink = ui.highlightColor()
                val active = selectable === bouton(tab)
                // Onglet au focus ou actif : couleur de surbrillance ; sinon crème.
                val skin = StateListDrawable().apply {
                    addState(
                        intArrayOf(android.R.attr.state_focused),
                        Toon.carte(ui, ink, 40f, 3, 4)
                    )
                    addState(
                        IntArray(0),
                        Toon.carte(
                            ui, if (active) ink else Toon.CREME, 40f, 3, 4
                        )
                    )
                }
                selectable.background = skin
                selectable.setTextColor(
                    if (active) Toon.surAccent(ink)
                    else Toon.ENCRE
                )
            } else {
                selectable.setTextColor(if (selectable === bouton(tab)) ui.highlightTextColor() else AppTheme.ink(Color.rgb(69, 79, 99)))
            }
        }
        // The clear button is dimmed on the health tab, where it is also hidden and disabled
        // below.
        if (toon) clearButton.alpha = if (tab.lignes) 0.5f else 1f
        empty.text = when (tab) {
            Tab.MESSAGES -> Tr.t("Aucun message enregistré.")
            Tab.RECUS -> Tr.t("Aucun message reçu de Sowedo.")
            Tab.SANTE -> Tr.t("Aucun relevé pour l’instant.")
        }
        clearButton.text = when (tab) {
            Tab.MESSAGES -> Tr.t("Effacer les messages")
            Tab.RECUS -> Tr.t("Effacer")
            Tab.SANTE -> Tr.t("Effacer")
        }
        // Hiding and disabling the button on SANTE makes firstAction() skip it.
        clearButton.visibility = if (tab.lignes) View.GONE else View.VISIBLE
        clearButton.isEnabled = !tab.lignes
        adapter.notifyDataSetChanged()
        // The selection is reset to the top. Callers that want to keep a position set it again
        // after this call.
        list.setSelection(0)
    }

    /** Rafraîchit en gardant la position dans la liste si elle a le focus. */
    private fun refreshSansFocus() {
        // The position is restored only when the list holds focus. It is clamped to `recus`
        // because this method is used only for the Received tab.
        val position = list.selectedItemPosition
        refresh()
        if (list.hasFocus() && recus.isNotEmpty()) {
            list.setSelection(position.coerceIn(0, recus.lastIndex))
        }
    }

    private fun select(selection: Tab) {
        // Choosing the tab already shown does nothing, which avoids reloading on repeated focus
        // events.
        if (tab == selection) return
        tab = selection
        refresh()
        // The stored history appears immediately, and the server update redraws the tab later.
        if (selection == Tab.RECUS) actualiserRecus()
    }

    private fun bouton(selection: Tab): Button = when (selection) {
        Tab.MESSAGES -> messagesTab
        Tab.RECUS -> recusTab
        Tab.SANTE -> santeTab
    }

    private fun currentTab(): Button = bouton(tab)

    /** Première action disponible à droite des onglets. */
    private fun firstAction(): Button? = when {
        // The clear button is enabled on every tab except SANTE.
        clearButton.isEnabled -> clearButton
        onAutotest != null -> autotestButton
        else -> null
    }

    /**
     * Uses the same tab order as the adapter's getItem and getView.
     */
    private fun total(): Int = if (tab == Tab.RECUS) recus.size else if (tab.lignes) santeLignes.size else entries.size

    private fun inTab(entry: ActivityLog.Entry, selection: Tab): Boolean = when (selection) {
        // MESSAGES shows the entries that are not errors and that VisibiliteMessages.affiche
        // accepts. No tab shows error entries.
        Tab.MESSAGES -> !entry.event.error && VisibiliteMessages.affiche(entry.event.name)
        // Reçus et Santé n’affichent aucune entrée du carnet d’activité.
        Tab.RECUS -> false
        Tab.SANTE -> false
    }

    /**
     * Onglets de la page : les messages enregistrés, les messages reçus, le
     * bulletin de santé.
     */
    enum class Tab { MESSAGES, RECUS, SANTE;

        /**
         * True only for SANTE. It selects the health lines in the adapter and hides the clear
         * button.
         */
        val lignes: Boolean get() = this == SANTE
    }

    /** Ouvre le message ; à la fermeture, il est noté comme fermé. */
    private fun ouvrirRecu(message: MessageServeur) {
        // The row position is captured before the message window opens, so it can be restored once
        // the window closes.
        val position = list.selectedItemPosition
        FenetreMessage.afficher(activity, message) {
            // A message is marked closed only the first time. The refresh that follows updates the
            // unread count and drops the bold style.
            if (!message.ferme) {
                MessagesServeur.noter(activity, message.id, "closed")
            }
            refresh()
            list.requestFocus()
            // coerceAtLeast(0) keeps the range valid when the list is empty, since coerceIn(0, -1)
            // would throw.
            list.setSelection(position.coerceIn(0, (recus.size - 1).coerceAtLeast(0)))
        }
    }

    private fun vueRecu(message: MessageServeur): View {
        // A message gets the warm tint only if it is both important and not yet closed.
        val priotaire = message.important && !message.ferme
        // Point devant un message non fermé ; teinte chaude pour un message
        // important non fermé.
        return TextView(activity).apply {
            val point = if (message.ferme) "" else "● "
            // A blank title falls back to a generic label.
            val sujet = message.titre.ifBlank { Tr.t("Message") }
            // Only the first 16 characters of the date are shown; a shorter string is kept whole.
            val instant = message.date.take(16)
            text = "$point$instant  •  $sujet"
            setTextColor(if (toon) Toon.ENCRE else AppTheme.ink(Color.rgb(20, 32, 52)))
            ui.textPx(this, 0.019f)
            if (!message.ferme) setTypeface(typeface, Typeface.BOLD)
            setPadding(ui.vw(0.018f), ui.vh(0.014f), ui.vw(0.018f), ui.vh(0.014f) + (if (toon) ui.dp(3f) else 0))
            background = if (toon) Toon.carte(ui, if (priotaire) Color.rgb(255, 216, 196) else Toon.CREME, 14f, 3, 3)
            else ui.roundedBackground(
                AppTheme.fill(if (priotaire) Color.rgb(255, 243, 234) else Color.WHITE), 10f
            )
        }
    }

    /** Une ligne du bulletin. */
    private fun vueSante(ligne: SanteVue.Ligne): View = TextView(activity).apply {
        text = ligne.texte
        setTextColor(if (toon) Toon.ENCRE else AppTheme.ink(Color.rgb(20, 32, 52)))
        // Bold lines without an action are drawn larger, as headings. Bold lines that carry an
        // action keep the normal size.
        ui.textPx(this, if (ligne.gras && ligne.action == null) 0.024f else 0.019f)
        if (ligne.gras) setTypeface(typeface, Typeface.BOLD)
        setPadding(ui.vw(0.018f), ui.vh(0.014f), ui.vw(0.018f), ui.vh(0.014f) + (if (toon) ui.dp(3f) else 0))
        background = if (toon) Toon.carte(ui, Toon.CREME, 14f, 3, 3)
        else ui.roundedBackground(AppTheme.fill(Color.WHITE), 10f)
    }

    /**
     * Les lignes du bulletin ; tant que le code parental protège les
     * réglages et n’a pas été donné, une seule ligne qui le demande.
     */
    private fun lignesSante(): List<SanteVue.Ligne> {
        // This runs on the worker. The lock applies while settings are protected and this page has
        // not been unlocked; santeDeverrouillee is only ever set to true, so an unlock lasts for
        // the rest of the page's life.
        if (ParentalLock.isProtected(activity, "SETTINGS") && !santeDeverrouillee) {
            // The placeholder line carries an action, so OK on it asks for the PIN.
            return listOf(SanteVue.Ligne(Tr.t("🔒  Le bulletin de santé est protégé par le code parental. OK pour le donner."),
                true,
                { requestPinForSante() }
            ))
        }
        // The toggle callback is passed in so that report rows can flip the dead-channel reminder
        // from the list.
        return SanteVue.lignes(
            activity, fournisseurCle, catalog, onTester
        ) { toggleDeathChainReminder() }
    }

    /** Demande le PIN parental avant de montrer le bulletin verrouillé. */
    private fun requestPinForSante() {
        // unlockSante runs from the withPin callback.
        ParentalLock.withPin(activity) { unlockSante() }
    }

    /** Le PIN est bon : le bulletin s’affiche, focus dans la liste. */
    private fun unlockSante() {
        santeDeverrouillee = true
        // This refresh on SANTE starts a new build, which now gets past the lock check.
        refresh()
        list.requestFocus()
    }

    /**
     * Bascule le réglage de rappel des chaînes mortes, puis reconstruit le
     * bulletin en gardant la position.
     */
    private fun toggleDeathChainReminder() {
        val settings = SettingsStore(activity)
        // Flips the stored setting in SettingsStore before the report is rebuilt.
        settings.setRappelChaineMorte(!settings.rappelChaineMorte())
        val position = list.selectedItemPosition
        positionSanteGardee = position
        refresh()
        list.requestFocus()
        // coerceAtLeast(0) keeps the clamp range valid even when the list is empty.
        list.setSelection(position.coerceIn(0, (santeLignes.size - 1).coerceAtLeast(0)))
    }

    fun release() {
        // Stops the worker that builds health reports, including any pending job.
        fil.shutdownNow()
    }

    companion object {
        /** L'entrée appartient-elle à l'onglet ? Le tri de l'effacement, aussi appelé depuis Java. */
        @JvmStatic
        fun matchesTab(page: MessagesPage, tab: Tab, entry: ActivityLog.Entry): Boolean = page.inTab(entry, tab)
    }
}
