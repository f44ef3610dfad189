/*
 * The Films page: on the left a filter bar (genre, year, language, sort, count) above a paged
 * poster grid, on the right the selected film's sheet (image, title, facts, play, favourite and
 * version buttons, synopsis, cast, same-genre row). This class builds the views and holds the
 * state; the extension files beside it (FilmListe, FilmFiltres, FilmFiche, FilmLecture,
 * FilmVersions, FilmActeurs, FilmEnvoi, FilmStyle) load, filter, draw and play. Every late callback
 * checks released, set once by release().
 */
package com.quavolix.app.ui.films

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.MainActivity
import com.quavolix.app.bandeannonce.ExtrasPanneau
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.confort.VoixCurseur
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.fiche.DonneesFicheFilm
import com.quavolix.app.fiche.EtatFicheFilm
import com.quavolix.app.fiche.FicheOuverte
import com.quavolix.app.fiche.SondeQualiteFiche
import com.quavolix.app.fiche.SourceFicheFilmBase
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.calyne.fond.RefletAffiche
import com.quavolix.app.ui.catalogue.PageCatalogue
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.CalyneCatalogue
import com.quavolix.app.ui.common.CrayonTitre
import com.quavolix.app.ui.common.IndicateurTravail
import com.quavolix.app.vod.player.VodFullscreenPlayer
import com.quavolix.app.vod.player.VodPlayerEngine

/**
 * The films page on top of PageCatalogue, which gets the repository's provider key for this
 * profile and the "films_page" key. It exposes the open sheet's state through etatFilm for
 * FicheOuverte.
 */
class FilmPage(
    activity: Activity,
    profile: ConnectionProfile,
    internal val repository: FilmRepository,
    initialExternalId: String?,
    focusPlaybackOnOpen: Boolean,
    onRequestMenuFocus: () -> Unit,
    onOpenActor: (String, String?) -> Unit,
) : PageCatalogue(
    activity, profile, initialExternalId, focusPlaybackOnOpen, onRequestMenuFocus, onOpenActor,
    repository.providerKey(profile), "films_page",
), FicheOuverte {
    // La liste.
    internal var currentLanguage: String? = null
    internal var yearChoices: List<FilmRepository.YearCount> = emptyList()
    internal var languageChoices: List<FilmRepository.LanguageCount> = emptyList()
    /**
     * The films the grid shows, in grid order. FilmAdapter, the grid click and ouvrirTelephone all
     * use positions in this list, so selectedIndex must stay within films.indices.
     */
    internal val films = ArrayList<FilmRepository.FilmGroup>()
    internal val groupIndexes = HashMap<String, Int>()
    internal val clesParTitre = HashMap<String, MutableList<String>>()
    internal val completedVersionKeys = HashSet<String>()
    internal var adapter: FilmAdapter? = null

    // La fiche.
    internal var renderedGroupKey: String? = null
    internal var sondeLanceePour: String? = null
    internal var firstPlayButton: Button? = null
    internal var activePlaybackButton: Button? = null
    internal var activeFilmId: String? = null

    internal val sourceFiche = SourceFicheFilmBase(activity, profile)
    /**
     * Sheet data runs its jobs on the page's worker, posts results back to the UI thread and draws
     * them with dessinerFiche. release() frees it, and etatFilm reads its etat.
     */
    internal val donneesFiche = DonneesFicheFilm(
        sourceFiche,
        { worker.execute(it) },
        { activity.runOnUiThread { it() } },
        { dessinerFiche(it) },
    )
    /**
     * The quality probe schedules delayed actions through the page handler. So release() drops any
     * pending ones when it calls removeCallbacksAndMessages(null), before it frees the probe
     * itself.
     */
    internal val sondeQualite = SondeQualiteFiche(
        activity, profile, repository,
        { delai, action -> handler.postDelayed(action, delai) },
        { worker.execute(it) },
        { activity.runOnUiThread { it() } },
    )
    /**
     * The voice is looked up each time it is needed. If the activity is not a MainActivity, the
     * lambda gives null.
     */
    internal val voixCurseur = VoixCurseur(handler) { (activity as? MainActivity)?.voix() }
    internal val playerEngine = VodPlayerEngine(activity)
    /**
     * Closing the player calls afterPlayerClosed. A return from another player hands its position,
     * duration and finished flag to retourAutreLecteur. Every check of vodPlayer.isOpen on this
     * page reads this instance.
     */
    internal val vodPlayer = VodFullscreenPlayer(activity, playerEngine) { afterPlayerClosed() }
        .apply { surRetourExterne = { position, duree, fini -> retourAutreLecteur(position, duree, fini) } }

    /**
     * Builds the page's text views, with sizes applied through filmText. Font padding is turned
     * off so the text lines up tightly in the sheet's rows.
     */
    private fun texte(taille: Float, couleur: Int, gras: Boolean = false) = TextView(activity).apply {
        setTextColor(couleur)
        filmText(this, taille)
        if (gras) setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
    }

    /**
     * Both inks go through AppTheme.ink, so the same RGB values can show differently under the
     * active theme.
     */
    private val encre = AppTheme.ink(Color.rgb(17, 28, 55))
    private val encreDouce = AppTheme.ink(Color.rgb(92, 104, 128))

    // Barre des filtres.
    internal val categorySelect: Button = actionButton("") { showCategorySelector() }
    internal val yearSelect: Button = actionButton("") { showYearSelector() }
    internal val languageSelect: Button = actionButton("") { showLanguageSelector() }
    internal val triSelect: Button = actionButton(sortLabel()) { showSortSelector() }
    internal val filmCountBadge = texte(0.0134f, encreDouce, true)
    /**
     * Exists only when calyne is set. Otherwise remplirColonne receives null for the row title.
     */
    internal val titreRangeeCalyne: TextView? = if (calyne) texte(0.02f, encre, true) else null
    internal val grid = grille()
    internal val colonneGauche = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    // La fiche.
    internal val detailImage = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    internal val posterFiche: ImageView? = if (calyne) ImageView(activity).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    } else null
    internal val detailTitle = texte(0.03f, encre, true).apply { maxLines = 2 }
    internal val crayonFiche: View = CrayonTitre.bouton(activity, ui, ui.highlightColor()) { ouvrirCrayonFiche() }
    internal val detailLanguage = texte(0.0134f, encreDouce, true)
    internal val detailMeta = texte(0.0155f, encreDouce)
    internal val detailAdded = texte(0.0134f, encreDouce)
    internal val detailRating = texte(0.0155f, ui.highlightColor(), true)
    /**
     * These views are declared nullable so that the layout code below adds or uses them only
     * through ?.let and ?:.
     */
    internal val modernTechRow: LinearLayout? = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    internal val modernPlayButton: Button? = actionButton("▶", primary = true) { cliquerLire() }
    /**
     * The favourite button swaps its background on each focus change, so the focused look comes
     * from favoriteButtonBackground rather than a state list.
     */
    internal val favoriteButton: Button = actionButton("♡") { toggleFavorite() }.apply {
        background = favoriteButtonBackground(false)
        setOnFocusChangeListener { v, focused -> v.background = favoriteButtonBackground(focused) }
    }
    /**
     * Hidden until the code that shows it runs.
     */
    internal val ecouterButton: Button? = actionButton("🔊") { ecouterFiche() }.apply { visibility = View.GONE }
    internal val versionButtonsRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    internal val detailOverview = texte(0.0155f, encre).apply { maxLines = 6 }
    internal val modernDirectorValue: TextView? = texte(0.0134f, encre)
    internal val modernGenreValue: TextView? = texte(0.0134f, encre)
    internal val modernCountryValue: TextView? = texte(0.0134f, encre)
    internal val modernReleaseValue: TextView? = texte(0.0134f, encre)
    internal val photosActeurs = IndicateurTravail(activity, ui, encreDouce)
    internal val actorsRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    private val actorsLabel = sectionLabel(Tr.t("Distribution"))
    internal val actorsSectionViews: List<View> = listOf(actorsLabel, photosActeurs.view, actorsRow)
    /**
     * The lambda gives the play button twice, or the favourite button twice when there is no play
     * button.
     */
    internal val extras = ExtrasPanneau(activity, imageLoader, ui.highlightColor()) {
        Pair(modernPlayButton ?: favoriteButton, modernPlayButton ?: favoriteButton)
    }
    internal val panneauFiche = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    internal val refletCalyne: RefletAffiche? = null

    private val root = FrameLayout(activity)
    val view: View = root

    init {
        // The four filters, in left-to-right order. The same list goes to remplirColonne and to
        // touchesFiltres, so both use one order.
        val filtres = listOf(categorySelect, yearSelect, languageSelect, triSelect)
        remplirColonne(colonneGauche, titreRangeeCalyne, filtres, filmCountBadge, grid)

        val titre = CrayonTitre.ligne(activity, detailTitle, crayonFiche, ui.dp(36), ui.dp(8))
        val boutons = rangeeBoutons(ui.touch(ui.vh(0.058f)), modernPlayButton, versionButtonsRow, 0, favoriteButton, ecouterButton)
        poserEnvoiFiche(boutons)
        val faits = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // One row per fact. Each label has a fixed width of 7% of the screen width, so the
            // values line up; a null value leaves only the label.
            for ((libelle, valeur) in listOf<Pair<String, TextView?>>(
                Tr.t("Réalisation") to modernDirectorValue, Tr.t("Genre") to modernGenreValue,
                Tr.t("Pays") to modernCountryValue, Tr.t("Sortie") to modernReleaseValue,
            )) {
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(texte(0.0134f, encreDouce, true).apply { text = libelle }, LinearLayout.LayoutParams(ui.vw(0.07f), -2))
                    valeur?.let { addView(it) }
                })
            }
        }
        val corps = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            posterFiche?.let { addView(it, LinearLayout.LayoutParams(ui.vw(0.09f), ui.vh(0.2f))) }
            addView(titre, LinearLayout.LayoutParams(-1, -2))
            addView(detailLanguage)
            addView(detailMeta, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.vh(0.006f) })
            addView(detailAdded)
            addView(detailRating)
            modernTechRow?.let { addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.vh(0.008f) }) }
            addView(boutons, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.vh(0.012f) })
            addView(detailOverview, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.vh(0.012f) })
            addView(faits, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.vh(0.01f) })
            addView(photosActeurs.avecTitre(actorsLabel), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.vh(0.014f) })
            addView(actorsRow, LinearLayout.LayoutParams(-1, ui.vh(0.17f)))
            addView(extras.rangee.view, LinearLayout.LayoutParams(-1, -2))
        }
        poserColonnes(root, colonneGauche, panneauFiche, detailImage, extras.zoneBande, corps, 0.24f)

        // Selection on the grid is handled by FilmPageSelectionListener, which receives the whole
        // page.
        grid.onItemSelectedListener = FilmPageSelectionListener(this)
        // A click outside films.indices is ignored. Otherwise both indexes are set to the clicked
        // position, the sheet is drawn with the flag true, and focus moves to the first play
        // button. For example, clicking position 3 sets selectedIndex and detailOriginIndex to 3.
        grid.setOnItemClickListener { _, _, position, _ ->
            if (position in films.indices) {
                selectedIndex = position
                detailOriginIndex = position
                renderSelectedFilmIfNeeded(true)
                focusFirstPlayButton()
            }
        }
        // Any focus change on the grid redraws every tile, so each tile can reflect whether the
        // grid has focus.
        grid.setOnFocusChangeListener { _, _ -> adapter?.notifyDataSetChanged() }
        // The index and the last index are passed as lambdas, so they are read at key time rather
        // than fixed here. The final block records the origin poster and then moves focus into the
        // sheet.
        touchesGrille(grid, { selectedIndex }, { films.lastIndex }, categorySelect) {
            detailOriginIndex = selectedIndex
            focusFirstPlayButton()
        }
        categorySelect.setOnLongClickListener { showCategoryMenu(); true }
        touchesFiltres(filtres) { requestMenuFocus(it) }
        updateCategoryLabel()
        updateYearLabel()
        updateLanguageLabel()
        // The sheet shows the loading text until loadCategories fills the list. It runs last,
        // after the listeners and labels are in place.
        clearDetails(Tr.t("Chargement des films…"))
        loadCategories()
    }

    /** L'état de la fiche affichée, ou null tant qu'aucun film n'est chargé. */
    override fun etatFilm(): EtatFicheFilm? = donneesFiche.etat

    /**
     * Null while the player is closed, so callers can use ?. on it.
     */
    internal fun lecteurOuvert(): VodFullscreenPlayer? = if (vodPlayer.isOpen) vodPlayer else null

    internal fun dessinerExtras(film: EtatFicheFilm) = FilmExtrasKt.dessinerExtras(this, film)

    fun hasOpenPlayer(): Boolean = vodPlayer.isOpen

    /** Le téléphone demande un film : s'il est dans la liste affichée, sa fiche s'ouvre ici ; faux sinon. */
    internal fun ouvrirTelephone(id: String): Boolean {
        if (released || vodPlayer.isOpen) return false
        val index = films.indexOfFirst { FilmTelephoneKt.matchesTel(this, it, id) }
        if (index < 0) return false
        selectedIndex = index
        detailOriginIndex = index
        grid.setSelection(index)
        renderSelectedFilmIfNeeded(true)
        focusFirstPlayButton()
        return true
    }

    /**
     * Runs after the grid's next layout pass. The post can land after release(), which is why
     * released is checked again inside it.
     */
    fun requestInitialFocus() {
        grid.post {
            if (released) return@post
            if (films.isEmpty()) categorySelect.requestFocus() else grid.requestFocus()
        }
    }

    /**
     * After refreshing the posters, a saved player view takes focus first. Otherwise focus goes to
     * the grid, or to the category filter when no film is loaded.
     */
    fun restoreLastContentFocus(): Boolean {
        if (released) return false
        affichesApresCorrection()
        if (focusNavigation.restorePlayerView()) return true
        return if (films.isEmpty()) categorySelect.requestFocus() else grid.requestFocus()
    }

    /** Le lecteur reçoit toutes les touches ; Retour remonte de la fiche à la grille, puis aux filtres. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (vodPlayer.isOpen) return vodPlayer.handleKeyEvent(event)
        if (extras.touche(event)) return true
        if (event.action != KeyEvent.ACTION_DOWN || event.keyCode != KeyEvent.KEYCODE_BACK) return false
        val focus = activity.currentFocus
        if (focus != null && isInside(panneauFiche, focus)) return returnFocusToFilmOriginPoster()
        if (grid.hasFocus()) return retourDepuisGrille()
        requestMenuFocus(focus ?: categorySelect)
        return true
    }

    /**
     * Walks up from the view through its parents. The view counts as inside itself, and the walk
     * stops when a parent is not a View.
     */
    private fun isInside(parent: View, view: View): Boolean {
        var v: View? = view
        while (v != null) {
            if (v === parent) return true
            v = v.parent as? View
        }
        return false
    }

    /** L'hôte passe à une seule connexion : la lecture en cours est enregistrée puis fermée. */
    fun onHostPauseForSingleConnection() {
        if (released || !vodPlayer.isOpen) return
        savePlaybackProgress(true)
        closeFullscreen()
    }

    /**
     * After release(), resume does nothing.
     */
    fun onHostResume() {
        if (released) return
        relireActeursAuRetour()
        affichesApresCorrection()
    }

    /**
     * Only the first call does anything. released is set first so late callbacks stop, then
     * pending handler work is dropped. Progress is saved before the player is closed. shutdownNow
     * on the worker comes last and interrupts any running job.
     */
    fun release() {
        if (released) return
        released = true
        handler.removeCallbacksAndMessages(null)
        if (vodPlayer.isOpen) savePlaybackProgress(true)
        vodPlayer.close()
        sondeQualite.liberer()
        donneesFiche.liberer()
        extras.liberer()
        voixCurseur.annuler()
        imageLoader.release()
        worker.shutdownNow()
    }

    /** Les vignettes de la grille, liées à [films]. */
    inner class FilmAdapter : BaseAdapter() {
        override fun getCount() = films.size
        override fun getItem(position: Int) = films[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val film = films[position]
            return vignette(
                grid, position, convertView, titresVignettes[film.key] ?: film.title, film.year,
                film.versions.any { favoriteStore.contains(CatalogKind.MOVIE, it.item.externalId) }, film.imageUrl,
            )
        }
    }
}
