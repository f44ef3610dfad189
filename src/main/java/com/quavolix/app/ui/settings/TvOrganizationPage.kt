/*
 * The organisation page of one catalogue kind (TV, films or series) for the active provider, shown
 * full screen by OrganizationMenu: the categories in their chosen order (grouped by family for TV,
 * a category unfolding into its channels), each with its switch, and at the right the remote-control
 * help. OK takes a row to move it (▲ ▼ one line, ◀ ▶ ten, CH+ / CH- to the ends, OK puts it down),
 * ▶ hides or shows it, a long OK opens its menu. The rules are read from and saved to
 * TvOrganizationStore; the rows are drawn by TvOrganizationLignes and the menus by
 * TvOrganizationMenus.
 */
package com.quavolix.app.ui.settings

import android.app.Activity
import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.paysfamilles.ChoixPaysFamilles
import com.quavolix.app.paysfamilles.FamilleSansPays
import com.quavolix.app.paysfamilles.RangementFamilles
import com.quavolix.app.tv.OrganizationActions
import com.quavolix.app.tv.TvListOrder
import com.quavolix.app.tv.TvOrganizationStore
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.settings.organisation.EnTeteOrganisation
import com.quavolix.app.ui.settings.organisation.GabaritOrganisation
import com.quavolix.app.ui.settings.organisation.PaletteOrganisation

/**
 * Lets the user reorder, hide and show the categories of one catalogue kind, and for TV the
 * channels inside each category, for one provider. charger reads the catalogue on a background
 * thread, and appliquerLecture stores the lists plus the country and family of each category.
 * render then flattens categoryRule and channelRule, the open families and the unfolded categories
 * into displayed, which the adapter shows. Keys and clicks go to okOn, touche, deplacer and drop.
 * Arrow moves change the rules in memory only, drop saves them, and retour rereads the saved rules
 * to undo an unsaved move. The released flag stops late callbacks from touching the views.
 */
class TvOrganizationPage(
    internal val activity: Activity,
    private val catalogStore: CatalogStore,
    profile: ConnectionProfile,
    private val onClose: () -> Unit,
    internal val domain: CatalogKind,
) {
    /** Une catégorie ou une chaîne : son identifiant et son nom affiché. */
    class Entry(val id: String, val name: String)

    /** Une ligne de la liste : une famille, une catégorie ou une chaîne. */
    data class Row(
        val id: String,
        val name: String,
        val category: Boolean,
        val parentId: String?,
        val childCount: Int,
        val number: Int,
        val niveau: Int,
        val famille: FamilleSansPays? = null,
    )

    internal val ui = UiKit(activity)
    /**
     * Only the live kind has channels, countries and families; for films and series the page lists
     * categories alone.
     */
    internal val live = domain == CatalogKind.LIVE
    internal val provider = catalogStore.providerKey(profile)
    /**
     * Live rules are stored under the fixed key "LIVE"; other kinds use their enum name.
     */
    internal val store = TvOrganizationStore(activity, if (live) "LIVE" else domain.name)
    internal val choixPays = ChoixPaysFamilles(activity, domain.name)
    internal val pal = PaletteOrganisation(ui.highlightColor())
    internal val g = GabaritOrganisation(activity, ui, pal)
    internal var released = false
    internal var dialog: Dialog? = null

    /**
     * Read once here and again by retour; placer and toggleHidden replace these values, and only
     * save writes them back.
     */
    internal var categoryRule: TvListOrder = store.read(provider, "categories")
    internal var channelRule: TvListOrder = store.read(provider, "channels")
    internal var categories: List<Entry> = emptyList()
    internal var channels: List<Entry> = emptyList()
    internal var channelsByCategory: Map<String, List<Entry>> = emptyMap()
    /**
     * The provider's own names, before the custom names from store.names replace them in
     * categories.
     */
    internal var originalNames: Map<String, String> = emptyMap()
    internal var originalChannelNames: Map<String, String> = emptyMap()
    internal var paysDe: Map<String, String> = emptyMap()
    internal var familleDe: Map<String, FamilleSansPays> = emptyMap()
    /**
     * A getter, so it asks choixPays again on each access instead of keeping a copy.
     */
    internal val paysEnleves: Set<String> get() = choixPays.paysEnleves(provider)
    /**
     * Ids of unfolded categories; a category listed here shows its channels under it in render.
     */
    internal val expanded = HashSet<String>()
    internal val famillesOuvertes = HashSet<FamilleSansPays>()
    /**
     * The flat list the adapter draws; render replaces it whole, so positions are only valid until
     * the next render.
     */
    internal var displayed: List<Row> = emptyList()
    /**
     * The row being moved; while it is set, touche turns the arrow, channel and OK keys into
     * moves.
     */
    internal var grabbed: Row? = null
    /**
     * The list position at which ▶ last toggled a row; touche sets it just before toggleHidden.
     */
    internal var tappedPosition = -1

    internal val enTete = EnTeteOrganisation(activity, g, pal, Tr.t(when (domain) {
        CatalogKind.MOVIE -> "Organisation Films"
        CatalogKind.SERIES -> "Organisation Séries"
        else -> "Organisation TV"
    }))
    internal val status: TextView = g.texte(15f, pal.discret, false, 3)
    private val adapter = object : BaseAdapter() {
        override fun getCount() = displayed.size
        override fun getItem(position: Int) = displayed[position]
        // The item id is the position, so ids do not follow a row when render reorders the list.
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = vueLigne(position, convertView)
    }
    /**
     * itemsCanFocus is false, so the ListView keeps focus and the d-pad moves its selection; the
     * transparent selector leaves the highlight to the drawn rows.
     */
    internal val list = ListView(activity).apply {
        divider = null
        dividerHeight = g.px(6f)
        isFocusable = true
        itemsCanFocus = false
        clipToPadding = false
        selector = android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT)
        adapter = this@TvOrganizationPage.adapter
    }

    private val root = FrameLayout(activity)
    val view: View = root

    init {
        root.setBackgroundColor(pal.fond)
        val actions = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            val boutons = listOf<Pair<String, () -> Unit>>(
                Tr.t("Tout masquer") to { askHideAllCategories() },
                Tr.t("Tout afficher") to { showAllCategories() },
                Tr.t("Trier de A à Z") to { sortCategories() },
                Tr.t("Ordre du fournisseur") to { resetCategories() },
            )
            for ((libelle, action) in boutons) {
                addView(Button(activity).apply {
                    text = libelle
                    isAllCaps = false
                    // The text size is 14/720 of the screen, the same fraction-based sizing the
                    // settings page uses.
                    g.ui.textPx(this, 14f / 720f)
                    // Each button does nothing once the page is released.
                    setOnClickListener { if (!released) action() }
                }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = g.px(10f) })
            }
        }
        val colonne = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(enTete.vue, LinearLayout.LayoutParams(-1, -2))
            addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = g.px(10f) })
            // Weight 1 with zero height lets the list take all height left between the header, the
            // status text and the buttons.
            addView(list, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = g.px(10f) })
            addView(actions, LinearLayout.LayoutParams(-1, -2).apply { topMargin = g.px(10f) })
        }
        val corps = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(g.px(40f), g.px(28f), g.px(40f), g.px(24f))
            addView(colonne, LinearLayout.LayoutParams(0, -1, 1f))
            addView(panneauTelecommande(), LinearLayout.LayoutParams(g.px(300f), -2).apply { marginStart = g.px(28f) })
        }
        root.addView(corps, FrameLayout.LayoutParams(-1, -1))

        // A click while a row is grabbed puts it down, whatever row was clicked; otherwise it acts
        // like OK on that row.
        list.setOnItemClickListener { _, _, position, _ -> displayed.getOrNull(position)?.let { if (grabbed != null) drop() else okOn(it) } }
        // Returns true in every case so the long press never also counts as a click; the menu
        // opens only when nothing is grabbed.
        list.setOnItemLongClickListener { _, _, position, _ ->
            displayed.getOrNull(position)?.let { if (grabbed == null) showRowMenu(it) }
            true
        }
        list.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Redraws the visible rows so the highlight follows the selection, then updates
                // the row bubble.
                adapter.notifyDataSetChanged()
                bulleLigne()
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }
        // Only key-down events reach touche; key-up events are never taken.
        list.setOnKeyListener { _, code, event -> event.action == KeyEvent.ACTION_DOWN && touche(code) }
        // Stays on screen if the read fails, because appliquerLecture then never runs to clear it.
        status.text = Tr.t("Lecture des catégories…")
        charger()
    }

    /** Lit en fond les catégories (et pour la TV les chaînes) du fournisseur. */
    private fun charger() {
        // A daemon thread, so it never keeps the process alive; a failure is logged and gives
        // null.
        Thread({
            val lu = runCatching { lire() }
                .onFailure { Erreurs.noter("settings", "lire les catégories à organiser", it) }
                .getOrNull()
            activity.runOnUiThread {
                // After release, or when the read failed, the result is dropped so no view of a
                // closed page is changed.
                if (released || lu == null) return@runOnUiThread
                appliquerLecture(lu)
            }
        }, "quavolix-organisation").apply { isDaemon = true }.start()
    }

    private class Lecture(
        val categories: List<Entry>,
        val channels: List<Entry>,
        val channelsByCategory: Map<String, List<Entry>>,
        val names: Map<String, String>,
    )

    /**
     * Runs off the UI thread and only reads; appliquerLecture then fills the fields on the UI
     * thread.
     */
    private fun lire(): Lecture {
        val cats = catalogStore.categories(provider, domain, true).map { Entry(it.externalId, it.name) }
        val parCategorie = LinkedHashMap<String, MutableList<Entry>>()
        val chaines = ArrayList<Entry>()
        if (live) {
            var offset = 0
            while (true) {
                // Live items are read in pages of 1000. With 2300 channels the calls return 1000,
                // 1000 and 300, and the short page ends the loop. With exactly 2000, a third call
                // returns 0.
                val page = catalogStore.items(provider, CatalogKind.LIVE, null, 1000, offset, true)
                for (item in page) {
                    val entree = Entry(item.externalId, item.name)
                    chaines += entree
                    // A channel without a category goes into chaines but into no category list;
                    // LinkedHashMap keeps the provider's order inside each category.
                    item.categoryExternalId?.let { parCategorie.getOrPut(it) { ArrayList() } += entree }
                }
                if (page.size < 1000) break
                offset += page.size
            }
        }
        return Lecture(cats, chaines, parCategorie, store.names(provider))
    }

    private fun appliquerLecture(lu: Lecture) {
        originalNames = lu.categories.associate { it.id to it.name }
        originalChannelNames = lu.channels.associate { it.id to it.name }
        // A custom name wins over the provider's name, and paysDe and familleDe below are worked
        // out from this shown name.
        categories = lu.categories.map { Entry(it.id, lu.names[it.id] ?: it.name) }
        channels = lu.channels
        channelsByCategory = lu.channelsByCategory
        paysDe = if (live) categories.mapNotNull { c -> OrganizationActions.countryOf(c.name)?.let { c.id to it } }.toMap() else emptyMap()
        familleDe = if (live) categories.mapNotNull { c ->
            RangementFamilles.INSTANCE.familleDe(c.name, true)?.let { c.id to it }
        }.toMap() else emptyMap()
        status.text = ""
        render()
        // The list takes focus once there is something to select.
        list.requestFocus()
    }

    /** Les catégories dans l'ordre choisi, masquées comprises. */
    internal fun orderedCategories(): List<Entry> = categoryRule.apply(categories, { it.id }, true)

    /** Les chaînes d'une catégorie dans l'ordre choisi. */
    private fun chainesDe(categorie: String): List<Entry> =
        channelRule.apply(channelsByCategory[categorie].orEmpty(), { it.id }, true)

    /** Les identifiants entre lesquels [row] se déplace : les catégories, ou les chaînes de sa catégorie. */
    internal fun siblings(row: Row): List<String> =
        if (row.category) orderedCategories().map { it.id } else chainesDe(row.parentId.orEmpty()).map { it.id }

    /** Recalcule les lignes affichées, puis redessine en gardant [row] à [top] pixels du haut. */
    internal fun render(row: Row? = null, top: Int? = null) {
        // Rebuilds rows in rule order. A family header goes where its first member falls, and a
        // folded family hides its members and their channels.
        if (released) return
        val lignes = ArrayList<Row>()
        val famillesVues = HashSet<FamilleSansPays>()
        val ordonnees = orderedCategories()
        // The index counts every ordered category, hidden or folded, so number is the category's
        // place in the full order.
        ordonnees.forEachIndexed { index, categorie ->
            val famille = familleDe[categorie.id]
            var niveau = 0
            if (famille != null) {
                // add returns true only the first time, so each family gets one header, placed
                // before its first member.
                if (famillesVues.add(famille)) {
                    val membres = membres(famille)
                    // Family rows use a "famille:" id prefix and category false, and their count
                    // is the size of membres.
                    lignes += Row("famille:${famille.code}", nomFamille(famille), false, null, membres.size, 0, 0, famille)
                }
                // Members of a folded family add no row at all; members of an open family are
                // indented one level.
                if (famille !in famillesOuvertes) return@forEachIndexed
                niveau = 1
            }
            val chaines = if (live) chainesDe(categorie.id) else emptyList()
            lignes += Row(categorie.id, categorie.name, true, null, chaines.size, index + 1, niveau)
            // Channels are listed only when unfolded, but childCount counts them either way.
            if (categorie.id in expanded) {
                chaines.forEachIndexed { i, chaine ->
                    lignes += Row(chaine.id, chaine.name, false, categorie.id, 0, i + 1, niveau + 1)
                }
            }
        }
        // Read before displayed is replaced, so the old selection's pixel offset is kept.
        val haut = top ?: selectedTop()
        displayed = lignes
        adapter.notifyDataSetChanged()
        // Without a row, the target is whatever now sits at the selected position in the new list.
        val cible = row ?: displayed.getOrNull(list.selectedItemPosition)
        // Matches on both id and the category flag, so a channel cannot match a category that has
        // the same id.
        val position = cible?.let { r -> displayed.indexOfFirst { it.id == r.id && it.category == r.category } } ?: -1
        // When the target is no longer shown, the selection is left where the list puts it.
        if (position >= 0) list.setSelectionFromTop(position, haut)
        // With no target found, the bubble shows the first row, or null for an empty list.
        bulleLigne(displayed.getOrNull(position.coerceAtLeast(0)))
    }

    private fun nomFamille(famille: FamilleSansPays): String = Tr.t(when (famille) {
        FamilleSansPays.ADULTES -> "Adultes"
        FamilleSansPays.ANIMES -> "Animés"
        FamilleSansPays.DOCUMENTAIRES -> "Documentaires"
        FamilleSansPays.EVENEMENTS -> "Événements"
        FamilleSansPays.H24 -> "Chaînes 24/24"
        FamilleSansPays.NOUVEAUTES -> "Nouveautés"
        FamilleSansPays.SAGAS -> "Sagas"
        FamilleSansPays.SPORT -> "Sport"
        FamilleSansPays.UHD -> "4K / UHD"
        FamilleSansPays.VO -> "VO"
        else -> "Autres"
    })

    /** La hauteur de la ligne sélectionnée sous le haut de la liste, pour la garder en place. */
    internal fun selectedTop(): Int =
        list.getChildAt(list.selectedItemPosition - list.firstVisiblePosition)?.top ?: 0

    /** Enregistre les règles et planifie une sauvegarde. */
    internal fun save() {
        store.save(provider, "categories", categoryRule)
        // The channel rule is saved only for the live kind, the only one with channels.
        if (live) store.save(provider, "channels", channelRule)
        BackupCoordinator.schedule(activity)
    }

    /** OK sur une ligne : déplier une famille ou une catégorie, prendre une chaîne, sinon le menu. */
    internal fun okOn(row: Row) {
        val famille = row.famille
        // Families and categories with channels fold or unfold; a channel is taken to move; any
        // other category, including every film or series category, opens its menu.
        when {
            famille != null -> {
                // remove returns false when the family was folded, and the family is then added,
                // so OK toggles it.
                if (!famillesOuvertes.remove(famille)) famillesOuvertes += famille
                render(row)
            }
            row.category && live && row.childCount > 0 -> {
                if (!expanded.remove(row.id)) expanded += row.id
                render(row)
            }
            !row.category -> grab(row)
            else -> showRowMenu(row)
        }
    }

    /** Prend [row] pour la déplacer. */
    internal fun grab(row: Row) {
        // Grabbing saves nothing; the order is written only when drop runs.
        grabbed = row
        status.text = moveStatus(row)
        render(row)
    }

    private fun drop() {
        val row = grabbed ?: return
        grabbed = null
        // The only save after arrow moves, so every move since grab is written at once.
        save()
        render(row)
        status.text = Tr.f("« %1\$s » est posée.", row.name)
    }

    /** Déplace la ligne prise de [delta] places (bornées aux extrémités). */
    private fun deplacer(delta: Int) {
        // Bounds the target to the ends. With 5 siblings and the row at 2, a delta of 10 gives 12,
        // kept to 4, and -10 gives 0.
        val row = grabbed ?: return
        val ids = siblings(row)
        val depuis = ids.indexOf(row.id)
        // Returns when the row is not among its siblings, which also covers an empty list before
        // coerceIn could get an empty range.
        if (depuis < 0) return
        placer(row, ids, (depuis + delta).coerceIn(0, ids.lastIndex))
    }

    private fun placer(row: Row, ids: List<String>, position: Int) {
        // move gets the provider's full id list and the ordered sibling ids, so the rule can place
        // the row among both.
        if (row.category) categoryRule = categoryRule.move(categories.map { it.id }, ids, row.id, position)
        else channelRule = channelRule.move(channelsByCategory[row.parentId].orEmpty().map { it.id }, ids, row.id, position)
        status.text = moveStatus(row)
        render(row)
    }

    /** Met [row] en tête de sa liste. */
    internal fun moveToTop(row: Row) {
        // Unlike the arrow moves, this saves at once.
        placer(row, siblings(row), 0)
        save()
    }

    /** Masque ou affiche [row] ; une famille bascule tous ses membres. */
    internal fun toggleHidden(row: Row) {
        // A family row goes to toggleFamily, which handles all its members.
        if (row.famille != null) {
            toggleFamily(row)
            return
        }
        val regle = if (row.category) categoryRule else channelRule
        // The row is hidden when it is not hidden yet, and shown again when it is.
        val masquer = row.id !in regle.hidden
        val nouvelle = regle.copy(hidden = if (masquer) regle.hidden + row.id else regle.hidden - row.id)
        if (row.category) categoryRule = nouvelle else channelRule = nouvelle
        save()
        // A category shown again is noted by name with choixPays; channels are not.
        if (row.category && !masquer) choixPays.noterReaffichee(provider, row.name)
        render(row)
        status.text = Tr.f(if (masquer) "« %1\$s » est masquée." else "« %1\$s » est affichée.", row.name)
    }

    /** Les touches de la liste ; vrai si la touche est prise. */
    private fun touche(code: Int): Boolean {
        // With no selected row, the key is left to the list.
        val row = displayed.getOrNull(list.selectedItemPosition) ?: return false
        if (grabbed != null) {
            when (code) {
                KeyEvent.KEYCODE_DPAD_UP -> deplacer(-1)
                KeyEvent.KEYCODE_DPAD_DOWN -> deplacer(1)
                KeyEvent.KEYCODE_DPAD_LEFT -> deplacer(-10)
                KeyEvent.KEYCODE_DPAD_RIGHT -> deplacer(10)
                // Half of Int.MAX_VALUE reaches either end: added to any real position it does not
                // overflow, and coerceIn then clamps it.
                KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP -> deplacer(-Int.MAX_VALUE / 2)
                KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> deplacer(Int.MAX_VALUE / 2)
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> drop()
                else -> return false
            }
            // Every key listed above is taken while a row is grabbed; other keys are not.
            return true
        }
        return when (code) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                tappedPosition = list.selectedItemPosition
                toggleHidden(row)
                true
            }
            // ◀ folds the nearest open level: a channel's category, an unfolded category, then its
            // open family. With nothing to fold, it closes the page.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                val parent = row.parentId
                // For a category row, the family comes from familleDe, so ◀ on a member folds its
                // family.
                val famille = row.famille ?: familleDe[row.id]
                when {
                    parent != null -> {
                        expanded -= parent
                        render(displayed.firstOrNull { it.category && it.id == parent })
                    }
                    row.category && row.id in expanded -> {
                        expanded -= row.id
                        render(row)
                    }
                    famille != null && famille in famillesOuvertes -> {
                        famillesOuvertes -= famille
                        render(displayed.firstOrNull { it.famille == famille })
                    }
                    else -> onClose()
                }
                true
            }
            else -> false
        }
    }

    /** Retour : repose la ligne prise sans rien changer ; faux quand la page peut se fermer. */
    fun retour(): Boolean {
        // With nothing grabbed, returns false so the caller may close the page.
        val row = grabbed ?: return false
        grabbed = null
        // Rereads both rules from the store, dropping the unsaved moves made since the grab.
        categoryRule = store.read(provider, "categories")
        channelRule = store.read(provider, "channels")
        status.text = ""
        render(row)
        return true
    }

    fun requestFocus() {
        list.requestFocus()
    }

    fun release() {
        // A second call does nothing; the background read then drops its result because released
        // is set.
        if (released) return
        released = true
        dialog?.dismiss()
        dialog = null
    }
}
