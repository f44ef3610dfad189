/*
 * Builds a catalogue list page and leaves all reading to subclasses through the abstract I/O
 * methods. The page lays out a header, list chips, a filter row, a poster ring, the chosen-title
 * block and three action buttons. demarrer reads the lists on the background worker and picks a
 * starting list; recommencer then resets the paging state, and lireSuite fetches pages of 80
 * titles off the UI thread. Each result is applied on the UI thread only if generation still
 * matches, and ajouter merges versions of one title into a single entry. Filters work in one of
 * two ways: direct page reads, or an id list taken from an index cached under the key "list
 * id|language|sort" and read in slices. release bumps generation and stops the worker, so late
 * callbacks are dropped.
 */
package com.quavolix.app.ui.looping.listes

import android.app.Activity
import android.graphics.Color
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.favorites.FavoriteStore
import com.quavolix.app.fiche.ListesApresCorrection
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.film.FilmVersionRules
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.petitebox.PetiteBox
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.boutonsjeu.BoutonJeu
import com.quavolix.app.ui.common.KeyRepeat
import com.quavolix.app.ui.looping.AnneauAffiches
import com.quavolix.app.ui.looping.NiveauxLooping
import com.quavolix.app.ui.looping.PageLooping
import com.quavolix.app.ui.looping.StyleLooping
import com.quavolix.app.ui.looping.commun.EnTetePage
import com.quavolix.app.ui.looping.commun.FilElectrique
import com.quavolix.app.ui.looping.commun.FondLooping
import com.quavolix.app.ui.looping.commun.TraceFil
import com.quavolix.app.ui.looping.menu.RegleArc
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.catalogue.EntreeCatalogue
import com.quavolix.app.ui.marvin.catalogue.RegleListeCatalogue
import com.quavolix.app.ui.marvin.catalogue.TravailFond
import com.quavolix.app.ui.scene.MascotteTele
import java.io.IOException
import java.text.NumberFormat

/**
 * Page de liste du looping.
 *
 * Le squelette est commun à toutes les sources (en-tête, pastilles des listes,
 * ligne de filtres, anneau, bloc du choix, boutons de jeu, fil) ;
 * chaque page décrit ce qui varie — où lire, quoi afficher, favoris ou pas.
 */
@Suppress("DEPRECATION")
abstract class PageListeLooping(
    val activity: Activity,
    val profile: ConnectionProfile,
    titre: String,
    private val ouvrirFiche: (String) -> Unit,
) : PageLooping {

    /**
     * id may be null; it is then joined into index cache keys as the text null.
     */
    data class Liste(val id: String?, val nom: String)
    /**
     * brut is the raw count the source returned, before conversion or merging; it drives the
     * paging offset and the end test (a brut of 80 means more may follow, 57 means the list is
     * done).
     */
    class Lot(val entrees: List<EntreeCatalogue>, val brut: Int)

    // — À fournir par chaque source —

    @Throws(IOException::class)
    abstract fun lireListes(): List<Liste>
    /**
     * Returns an index into the lists just read; demarrer clamps it to the valid range and uses 0
     * if it throws.
     */
    @Throws(IOException::class)
    abstract fun listeDeDepart(listes: List<Liste>): Int
    /**
     * Called on the background worker with taille always 80 and decalage equal to the raw items
     * already consumed.
     */
    @Throws(IOException::class)
    abstract fun lirePage(liste: Liste, decalage: Int, taille: Int): Lot
    /**
     * A failure is logged and leaves the count unknown, so the count line stays blank.
     */
    @Throws(IOException::class)
    abstract fun compter(liste: Liste): Int
    /**
     * Receives a slice of at most 80 ids from the filtered index, in index order.
     */
    @Throws(IOException::class)
    abstract fun lirePageIds(ids: List<String>): Lot
    /**
     * Called on the worker; each entry carries an id, a first letter and a year band used by the
     * letter and year filters.
     */
    abstract fun lireIndex(liste: Liste): List<IndexFiltres.Entree>
    /**
     * Called on the worker for the titles around the ring choice when focus comes back to the
     * page.
     */
    abstract fun rafraichir(entree: EntreeCatalogue)
    abstract fun estFavori(entree: EntreeCatalogue): Boolean
    abstract fun basculerFavori(entree: EntreeCatalogue)
    /**
     * Replaced as a whole value (copy or fresh Etat), never edited in place, so appliquer can
     * compare states with equality.
     */
    internal abstract var etatFiltres: RegleFiltresLooping.Etat

    /**
     * The label also goes into the watch button's tag in montrerChoisi.
     */
    open fun libelleRegarder(entree: EntreeCatalogue): String = Tr.t("Regarder")

    /** Langues proposées par la ligne de filtres. */
    @Throws(IOException::class)
    open fun lireLangues(): List<String> = emptyList()

    /**
     * Shown in the empty block while a read is pending; texteVide is shown when a list has no
     * title and no filter is active.
     */
    abstract val texteChargement: String
    abstract val texteVide: String

    // — Matériel commun à tous les looping —

    val v = MarvinVues(activity)
    /**
     * Scale factor between layout units and pixels; tracerFil divides by it to call RegleArc and
     * multiplies by it to draw.
     */
    private val unite: Float = v.unite
    /**
     * The provider key is shared by the favourites store and the correction reread.
     */
    val fournisseur = FilmRepository.providerKeyOf(profile)
    val images = RemoteImageLoader(profile.serverUrl, retainCache = true)
    val favoris = FavoriteStore(activity, fournisseur)
    /**
     * Every catalogue read runs through this worker; release stops it.
     */
    private val worker = TravailFond()
    /**
     * Main-looper handler used only for the delayed chip switch; release clears all its callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Marks whether corrections should be reread; restoreLastContentFocus checks it with aVoir.
     */
    private val repereCorrections = ListesApresCorrection.Repere()

    /** true une fois la page libérée : les retours en tâche de fond sont ignorés. */
    @Volatile var released = false

    /**
     * This page always asks for the menu.
     */
    override fun getAvecMenu(): Boolean = true

    /** Quand vrai, la page n’est pas libérée en se détachant de la fenêtre. */
    override var keepWhileDetached: Boolean = false

    /** Liste visée par le focus des pastilles, appliquée après un court délai. */
    private var genreEnAttente: Int? = null
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the pending chip switch
     * before a new one is posted.
     */
    private val appliquerGenre = Runnable { appliquerGenreEnAttente() }
    /** Index de la liste en cours. */
    private var indexListe = 0
    /**
     * Total titles for the current list and filters; null until known, and the count line is then
     * empty.
     */
    private var nombreListe: Int? = null
    /** Bouton qui reprend le focus à la fermeture du panneau. */
    private var retourPanneau: View? = null

    /**
     * The root returned as view; init adds every child, and children added later are drawn over
     * earlier ones.
     */
    private val racine = FrameLayout(activity)
    private val accent = StyleLooping.accent(activity)

    /**
     * Merged entries in display order; ring positions and anneau.choisi index directly into this
     * list.
     */
    private val entrees = ArrayList<EntreeCatalogue>()
    /**
     * Maps every key read, including merged versions, to the position of the entry that holds it.
     */
    private val placeParCle = HashMap<String, Int>()
    /** Clés groupées par titre ; les clés id:… restent à part. */
    private val clesParTitre = HashMap<String, MutableList<String>>()
    /**
     * Lists from the last demarrer; indexListe and the chip views use the same positions.
     */
    private var listes = emptyList<Liste>()
    /**
     * Raw items (or filtered ids) consumed so far; the next read starts here.
     */
    private var decalage = 0
    /**
     * False once the source is exhausted; lireSuite then does nothing.
     */
    private var encore = true
    /**
     * True while a read is in flight, so only one page or index filter runs at a time.
     */
    private var enLecture = false
    /**
     * Bumped by recommencer and release; every background callback compares its captured copy and
     * drops its result on mismatch.
     */
    private var generation = 0
    /**
     * Written by indexPour on the worker and read on the UI thread, hence volatile; valid only
     * while indexCle matches the current key.
     */
    @Volatile private var index: List<IndexFiltres.Entree>? = null
    @Volatile private var indexCle: String? = null
    /**
     * Current sort, part of the index cache key; changed by changerTri.
     */
    @Volatile var tri = RegleListeCatalogue.TRI_PAR_DEFAUT
    /** Langues que le catalogue sait porter ; null pour « toutes ». */
    private var barreLangues: List<String?> = listOf(null)
    /**
     * Ids that passed the index filters; lireSuite reads them in slices of 80 when filters go
     * through the index.
     */
    private var idsFiltres: List<String> = emptyList()

    /**
     * Shortcut to the language of the current filter state.
     */
    val langue: String? get() = etatFiltres.langue

    private val entete = EnTetePage(activity, v, null)
    private val fil = FilElectrique(activity, v, true)
    private val titreRubriqueVue = TextView(activity).apply {
        text = titre
        setTextColor(StyleLooping.texte)
        typeface = StyleLooping.policeTitre(activity)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(46).toFloat())
        includeFontPadding = false
        maxLines = 1
        ellipsize = null
        setHorizontallyScrolling(false)
    }
    /**
     * Text is set by majCompte.
     */
    private val compte = texte("", 24, StyleLooping.texteDiscret)
    private val conteneurPastilles = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        clipChildren = false
        clipToPadding = false
    }
    /**
     * Scrollable row holding the chips; construirePastilles scrolls it so the chosen chip sits
     * about px(200) from the left edge.
     */
    private val defilePastilles = HorizontalScrollView(activity).apply {
        isHorizontalScrollBarEnabled = false
        clipChildren = false
        clipToPadding = false
        overScrollMode = View.OVER_SCROLL_NEVER
        setPadding(v.px(10), v.px(10), v.px(10), v.px(10))
        addView(conteneurPastilles)
    }
    /**
     * One chip per list, at the same index as listes.
     */
    private var pastillesListes: List<TextView> = emptyList()

    // — Ligne de filtres —

    private val ligneFiltres = LigneFiltres(
        v,
        accent,
        ::ouvrirPanneau,
        ::effacerFiltres,
        ::changerTri,
    )
    /**
     * While open, the panel receives every key except BACK (see handleKeyEvent).
     */
    private val panneau = PanneauFiltre(v, accent)
    /**
     * Loading text, empty-list text or no-match text.
     */
    private val vide = texte("", 30, StyleLooping.texteDiscret).apply {
        gravity = Gravity.CENTER
        maxLines = 3
    }
    // Le message d’aucun résultat et le bouton d’effacement des filtres.
    private val blocVide = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        clipChildren = false
    }
    /**
     * montrerChoisi changes its size and line count for long titles.
     */
    private val titreChoisi = texte("", 44, StyleLooping.texte, titre = true).apply {
        gravity = Gravity.CENTER
        maxLines = 2
    }
    private val infosChoisi = texte("", 24, StyleLooping.texteDoux).apply {
        gravity = Gravity.CENTER
        maxLines = 2
    }
    private val blocChoisi = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        clipChildren = false
        clipToPadding = false
    }
    private val rangeeBoutons = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        clipChildren = false
        clipToPadding = false
    }

    /**
     * Not focusable and hidden from accessibility, so focus navigation and screen readers skip it.
     */
    private val zapeo = MascotteTele(activity).apply {
        setCouleursLooping(true)
        setDecor(true)
        isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    // — Anneau, bloc du choix, boutons de jeu —

    override val view: View get() = racine

    /**
     * Identity key passed to KeyRepeat.settle and KeyRepeat.cancel; a fresh Any matches only this
     * page.
     */
    private val cleChoisi = Any()
    private val anneau: AnneauAffiches

    /**
     * Visible only when montrerVide runs with filters active; clicking it clears all filters.
     */
    private val effacerVide = TextView(activity).apply {
        text = Tr.t("Effacer les filtres")
        gravity = Gravity.CENTER
        typeface = StyleLooping.policeTexteDemi(activity)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(26).toFloat())
        includeFontPadding = false
        setPadding(v.px(28), 0, v.px(28), 0)
        isFocusable = true
        isFocusableInTouchMode = false
        isClickable = true
        setOnClickListener { effacerFiltres() }
        peindreBoutonTexte(this, false)
        setOnFocusChangeListener { vue, focus -> peindreBoutonTexte(vue as TextView, focus) }
        visibility = View.GONE
    }

    private val boutonRegarder: BoutonJeu
    private val texteRegarder: TextView
    private val boutonFavori: BoutonJeu
    private val boutonInfos: BoutonJeu

    /**
     * Builds a round button with its label; the click is ignored after release, and the tag holds
     * the label text.
     */
    private fun action(symbole: String, libelle: String, ef: () -> Unit): Pair<BoutonJeu, TextView> {
        val bouton = BoutonJeu(activity, accent, false, true, false).apply {
            this.text = symbole
            tag = libelle
            isFocusable = true
            isFocusableInTouchMode = false
            setOnClickListener { if (!released) ef() }
        }
        return bouton to texte(libelle, 26, StyleLooping.texte).apply {
            typeface = StyleLooping.policeTexteDemi(activity)
        }
    }

    // — Niveaux de focus —

    private val niveaux: NiveauxLooping

    /**
     * Adds the views in drawing order, wires the callbacks, then builds the focus levels, which
     * need every view to exist.
     */
    init {
        racine.clipChildren = false
        racine.clipToPadding = false
        racine.background = FondLooping.page(activity)

        // Added first, so it is drawn beneath every other child of the frame.
        racine.addView(fil, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        EnTetePage.poser(racine, entete, v)

        // Le titre de la liste et son compte de titres.
        val titrePage = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(titreRubriqueVue, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(compte, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = v.px(10) })
        }
        racine.addView(titrePage, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply { setMargins(v.px(97), v.px(128), 0, 0) })

        racine.addView(defilePastilles, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, v.px(74),
            Gravity.TOP or Gravity.START,
        ).apply { setMargins(v.px(430), v.px(116), v.px(50), 0) })

        // Le focus sur la ligne de filtres précharge l’index des titres.
        ligneFiltres.surFocus = { prechargerIndex() }
        racine.addView(ligneFiltres, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, v.px(54),
            Gravity.TOP or Gravity.START,
        ).apply { setMargins(v.px(440), v.px(196), 0, 0) })

        val largeur = v.px(236)
        val hauteur = v.px(336)
        // Option désactivée sur la petite box.
        anneau = AnneauAffiches(activity, v, largeur, hauteur, Adaptateur(largeur, hauteur), !PetiteBox.actif(activity), 16, true)
        // The ring clips its own children, unlike the other containers here.
        anneau.clipChildren = true
        racine.addView(anneau, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, v.px(400),
            Gravity.TOP,
        ).apply { topMargin = v.px(252) })

        // A change of ring choice goes through auChoix; OK opens the entry at the given position,
        // and out-of-range positions are ignored.
        anneau.surChoix = { auChoix() }
        anneau.surOk = { position -> entrees.getOrNull(position)?.let { ouvrir(it) } }

        racine.addView(zapeo, FrameLayout.LayoutParams(v.px(70), ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.START,
        ).apply {
            leftMargin = v.px(96)
            // Integer arithmetic: if px(70) is 70, 70*140/130 = 75, halved to 37, so topMargin is
            // px(452) - 37.
            topMargin = v.px(452) - (v.px(70) * 140 / 130) / 2
        })
        // Raised elevation draws it above its siblings regardless of add order.
        zapeo.elevation = v.px(40).toFloat()

        blocVide.addView(vide, LinearLayout.LayoutParams(v.px(1100), ViewGroup.LayoutParams.WRAP_CONTENT))
        blocVide.addView(effacerVide, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            v.px(60),
        ).apply { topMargin = v.px(24) })
        racine.addView(blocVide, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
        ).apply { topMargin = v.px(392) })

        // — Le choix sous l’anneau : titre, infos et trois boutons —
        val regarder = action("▶", Tr.t("Regarder")) { entrees.getOrNull(anneau.choisi)?.let { ouvrir(it) } }
        val favori = action("☆", Tr.t("Favoris")) { entrees.getOrNull(anneau.choisi)?.let { basculer(it) } }
        val infos = action("ⓘ", Tr.t("Infos")) { entrees.getOrNull(anneau.choisi)?.let { ouvrir(it) } }
        boutonRegarder = regarder.first
        texteRegarder = regarder.second
        boutonFavori = favori.first
        boutonInfos = infos.first

        // Les flèches ne sortent pas de la rangée par ses extrémités.
        val boutons = listOf(boutonRegarder, boutonFavori, boutonInfos)
        // Returning true consumes LEFT on the first button and RIGHT on the last, so focus stays
        // in the row; other keys and key-ups pass through.
        boutons.forEachIndexed { i, bouton ->
            bouton.setOnKeyListener { _, code, ev ->
                when {
                    ev.action != KeyEvent.ACTION_DOWN -> false
                    code == KeyEvent.KEYCODE_DPAD_LEFT -> i == 0
                    code == KeyEvent.KEYCODE_DPAD_RIGHT -> i == boutons.lastIndex
                    else -> false
                }
            }
        }
        listOf(regarder,
            favori,
            infos
        ).forEachIndexed { i, paire ->
            val (bouton, libelle) = paire
            // Each button is wrapped with its label in a horizontal group; every group after the
            // first gets a px(46) start margin.
            rangeeBoutons.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                clipChildren = false
                addView(bouton, LinearLayout.LayoutParams(v.px(76), v.px(76)))
                addView(libelle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = v.px(10)
                })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                if (i > 0) marginStart = v.px(46)
            })
        }

        blocChoisi.addView(titreChoisi, LinearLayout.LayoutParams(v.px(1400), ViewGroup.LayoutParams.WRAP_CONTENT))
        blocChoisi.addView(infosChoisi, LinearLayout.LayoutParams(v.px(1500), ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = v.px(10) })
        blocChoisi.addView(rangeeBoutons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, v.px(76)).apply { topMargin = v.px(14) })
        racine.addView(blocChoisi, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
        ).apply { topMargin = v.px(648) })

        // Le panneau des filtres s’ouvre sous la ligne de filtres.
        racine.addView(panneau, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.START,
        ).apply { setMargins(v.px(440), v.px(262), 0, 0) })

        // Focus levels from top to bottom; each lambda gives the view to focus on entering that
        // level, and the empty block gives null while its clear button is hidden.
        niveaux = NiveauxLooping(listOf(
            NiveauxLooping.Niveau(defilePastilles) { pastilleChoisie() },
            NiveauxLooping.Niveau(ligneFiltres) { ligneFiltres.entree() },
            NiveauxLooping.Niveau(blocVide) { if (effacerVide.visibility == View.VISIBLE) effacerVide else null },
            NiveauxLooping.Niveau(anneau) { anneau },
            NiveauxLooping.Niveau(rangeeBoutons) { boutonRegarder },
        ))

        // Le fil est retracé après chaque mise en page.
        racine.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            racine.post { if (!released) tracerFil() }
        }

        // Paints the filter row and count from the initial state before any read.
        peindreFiltres()
        montrerChoisi() // l’anneau reste vide jusqu’au premier chargement

        // Detaching from the window releases the page unless keepWhileDetached is set.
        racine.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(vue: View) {}
            override fun onViewDetachedFromWindow(vue: View) {
                if (!keepWhileDetached) release()
            }
        })
    }

    /** Lit les listes, choisit celle de départ, puis lit les langues. */
    fun demarrer() {
        // Shows the loading text until the first page arrives.
        vide.text = texteChargement
        peindreFiltres()
        // Both reads run on the worker; each failure is logged and replaced (empty lists, start
        // 0), so the page still builds.
        executer {
            val lues = try {
                lireListes()
            } catch (e: Throwable) {
                Erreurs.noter("looping", "lire les listes du catalogue", e)
                emptyList()
            }
            val depart = try {
                listeDeDepart(lues)
            } catch (e: Throwable) {
                Erreurs.noter("looping", "choisir la liste de départ", e)
                0
            }
            activity.runOnUiThread {
                if (released) return@runOnUiThread
                listes = lues
                // Clamps the start index: depart 5 with 3 lists gives 2; with no list, coerceIn(0,
                // 0) gives 0.
                indexListe = depart.coerceIn(0, (lues.size - 1).coerceAtLeast(0))
                // The chips must exist before recommencer so peindrePastilles and the focus levels
                // see them.
                construirePastilles()
                recommencer()
                // Languages are read only after the first page read has started; the language bar
                // is replaced and repainted when they arrive.
                executer {
                    val langues = try {
                        lireLangues()
                    } catch (e: Throwable) {
                        Erreurs.noter("looping", "lire les langues du catalogue", e)
                        emptyList()
                    }
                    activity.runOnUiThread {
                        if (!released) {
                            barreLangues = RegleListeCatalogue.barreLangues(langues)
                            peindreFiltres()
                        }
                    }
                }
            }
        }
    }

    /** Lance un travail en tâche de fond. */
    internal fun executer(ef: () -> Unit) = worker.executer(ef)

    /**
     * Builds a one-line TextView ending in an ellipsis, sized through v.px; titre selects the
     * title font.
     */
    private fun texte(contenu: String, taille: Int, couleur: Int, titre: Boolean = false): TextView = TextView(activity).apply {
        text = contenu
        setTextColor(couleur)
        typeface = if (titre) StyleLooping.policeTitre(activity) else StyleLooping.policeTexte(activity)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(taille).toFloat())
        includeFontPadding = false
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Focused: accent fill at alpha 60 with a border of px(4), at least 2 pixels. Unfocused: cell
     * background with a border of px(2), at least 1 pixel. The scale animates to 1.05 or back over
     * 120 ms.
     */
    private fun peindreBoutonTexte(vue: TextView, focus: Boolean) {
        vue.setTextColor(StyleLooping.texte)
        vue.background = if (focus) StyleLooping.fondUni(
            Color.argb(60, Color.red(accent), Color.green(accent), Color.blue(accent)),
            v.px(30).toFloat(), accent, v.px(4).coerceAtLeast(2),
        ) else StyleLooping.fondUni(StyleLooping.caseFond, v.px(30).toFloat(),
            accent, v.px(2).coerceAtLeast(1),
        )
        vue.animate().scaleX(if (focus) 1.05f else 1f).scaleY(if (focus) 1.05f else 1f).setDuration(120L).start()
    }

    // — Pastilles des listes —

    private fun construirePastilles() {
        // Rebuilds every chip from listes; each listener captures its index i.
        conteneurPastilles.removeAllViews()
        pastillesListes = listes.mapIndexed { i, liste ->
            pastille(liste.nom).apply {
                // A click cancels any delayed switch, applies the list at once and moves focus to
                // the ring.
                setOnClickListener {
                    genreEnAttente = null
                    handler.removeCallbacks(appliquerGenre)
                    choisirListe(i)
                    anneau.requestFocus()
                }
                // Focus on another chip schedules a switch after 350 ms; landing on a further chip
                // within that time cancels and reschedules it. Passing over three chips quickly
                // therefore loads only the last one, and returning to the current chip cancels the
                // pending switch.
                setOnFocusChangeListener { vue, focus ->
                    // Une pastille qui garde le focus applique sa liste après un court délai.
                    if (focus && i != indexListe) {
                        genreEnAttente = i
                        handler.removeCallbacks(appliquerGenre)
                        handler.postDelayed(appliquerGenre, 350L)
                    }
                    if (focus && i == indexListe) {
                        genreEnAttente = null
                        handler.removeCallbacks(appliquerGenre)
                    }
                    vue.animate().scaleX(if (focus) 1.05f else 1f).scaleY(if (focus) 1.05f else 1f).setDuration(120L).start()
                    peindrePastilles()
                }
                conteneurPastilles.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, v.px(54)).apply {
                    marginStart = v.px(5)
                    marginEnd = v.px(5)
                })
            }
        }
        // Scrolling is posted because chip positions are known only after layout; a chip whose
        // left is 600 scrolls to 600 - px(200), never below 0.
        peindrePastilles()
        val choisie = pastillesListes.getOrNull(indexListe)
        defilePastilles.post {
            if (choisie != null) defilePastilles.scrollTo((choisie.left - v.px(200)).coerceAtLeast(0), 0)
        }
    }

    /**
     * Builds one chip; its colours and background come from peindrePastilles.
     */
    private fun pastille(nom: String): TextView = TextView(activity).apply {
        text = nom
        gravity = Gravity.CENTER
        typeface = StyleLooping.policeTexteDemi(activity)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(24).toFloat())
        includeFontPadding = false
        maxLines = 1
        setPadding(v.px(24), 0, v.px(24), 0)
        isFocusable = true
        isFocusableInTouchMode = false
        isClickable = true
        // Les flèches ne sortent pas de la rangée par ses extrémités.
        setOnKeyListener { vue, code, event ->
            when {
                event.action != KeyEvent.ACTION_DOWN -> false
                // Consumes LEFT on the first chip and RIGHT on the last, so focus does not leave
                // the row at its ends.
                code == KeyEvent.KEYCODE_DPAD_LEFT -> vue == pastillesListes.firstOrNull()
                code == KeyEvent.KEYCODE_DPAD_RIGHT -> vue == pastillesListes.lastOrNull()
                else -> false
            }
        }
    }

    /**
     * Falls back to the first chip when indexListe is out of range; returns null when there is no
     * chip.
     */
    private fun pastilleChoisie(): View? = pastillesListes.getOrNull(indexListe) ?: pastillesListes.firstOrNull()

    /**
     * Priority is focus, then chosen, then plain: a focused chip gets an alpha 60 fill, the chosen
     * one an alpha 34 fill, the others the cell background with a thin border.
     */
    private fun peindrePastilles() {
        pastillesListes.forEachIndexed { i, vue ->
            val choisie = i == indexListe
            val focus = vue.hasFocus()
            vue.setTextColor(if (choisie || focus) StyleLooping.texte else StyleLooping.texteDoux)
            vue.background = when {
                focus -> StyleLooping.fondUni(
                    Color.argb(60, Color.red(accent), Color.green(accent), Color.blue(accent)),
                    v.px(27).toFloat(), accent, v.px(4).coerceAtLeast(2),
                )
                choisie -> StyleLooping.fondUni(
                    Color.argb(34, Color.red(accent), Color.green(accent), Color.blue(accent)),
                    v.px(27).toFloat(), accent, v.px(3).coerceAtLeast(2),
                )
                else -> StyleLooping.fondUni(StyleLooping.caseFond, v.px(27).toFloat(),
                    StyleLooping.caseTrait, v.px(1).coerceAtLeast(1),
                )
            }
        }
    }

    /**
     * Also called directly from handleKeyEvent, so it first removes the posted runnable to stop it
     * firing later. It takes the pending index and switches only if the page is live, the index
     * differs and it is in range.
     */
    private fun appliquerGenreEnAttente() {
        handler.removeCallbacks(appliquerGenre)
        val genre = genreEnAttente ?: return
        genreEnAttente = null
        if (!released && genre != indexListe && genre >= 0 && genre < listes.size) choisirListe(genre)
    }

    /**
     * Out-of-range positions are ignored.
     */
    private fun choisirListe(position: Int) {
        if (position >= 0 && position < listes.size) {
            indexListe = position
            peindrePastilles()
            recommencer()
        }
    }

    /**
     * Unknown count gives empty text. Active filters use the "found" wording, and 1 takes the
     * singular; other numbers are formatted as integers for the locale.
     */
    private fun majCompte() {
        val n = nombreListe
        val actif = etatFiltres.actif
        compte.text = when {
            n == null -> null
            actif && n == 1 -> Tr.t("1 titre trouvé")
            actif -> Tr.f("%1\$s titres trouvés", NumberFormat.getIntegerInstance(Tr.locale()).format(n))
            n == 1 -> Tr.t("1 titre")
            else -> Tr.f("%1\$s titres", NumberFormat.getIntegerInstance(Tr.locale()).format(n))
        }.orEmpty()
    }

    /**
     * The detail block update goes through KeyRepeat.settle keyed on cleChoisi, which release
     * cancels. The next page is requested when doitLireSuite allows it, given position, size,
     * encore and enLecture.
     */
    private fun auChoix() {
        KeyRepeat.settle(cleChoisi) { if (!released) montrerChoisi() }
        if (RegleListeLooping.INSTANCE.doitLireSuite(anneau.choisi, entrees.size, encore, enLecture)) lireSuite()
    }

    /**
     * The block is INVISIBLE rather than GONE when no entry exists, so it keeps its place in the
     * layout.
     */
    private fun montrerChoisi() {
        val entree = entrees.getOrNull(anneau.choisi)
        blocChoisi.visibility = if (entree == null) View.INVISIBLE else View.VISIBLE
        if (entree == null) return
        titreChoisi.text = entree.titre
        // Un titre long passe en plus petit, sur trois lignes.
        val long = RegleListeLooping.INSTANCE.titreLong(entree.titre)
        titreChoisi.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(if (long) 34 else 44).toFloat())
        titreChoisi.maxLines = if (long) 3 else 2
        // Info line built from viewing progress, the entry's info, the names of at most two
        // languages and the quality labels.
        infosChoisi.text = RegleListeLooping.INSTANCE.ligneInfos(
            RegleListeLooping.INSTANCE.avancement(entree.enCours, entree.dessous),
            entree.infos,
            entree.langues.take(2).map { EntreeCatalogue.nomLangue(it) },
            EntreeCatalogue.qualites(entree.rangs),
        )
        texteRegarder.text = libelleRegarder(entree)
        // The tag follows the label, so both change together per entry.
        boutonRegarder.tag = texteRegarder.text.toString()
        peindreFavori(entree)
    }

    /**
     * With filters active, shows the no-match text and the clear button; otherwise shows the
     * source's empty text.
     */
    private fun montrerVide() {
        val filtre = etatFiltres.actif
        vide.text = if (filtre) Tr.t("Aucun titre avec ces filtres") else texteVide
        effacerVide.visibility = if (filtre) View.VISIBLE else View.GONE
        blocVide.visibility = View.VISIBLE
        // Le focus ne passe au bouton d’effacement que si l’anneau l’avait ou si
        // rien dans la page ne l’a.
        if (filtre && (anneau.isFocused || racine.findFocus() == null)) {
            // Posted so the button is laid out first; skipped if the panel was opened in between.
            effacerVide.post {
                if (!released && effacerVide.isShown && !panneau.ouvert) effacerVide.requestFocus()
            }
        }
    }

    // — filtres & tri —

    private fun effacerFiltres() {
        panneau.fermer()
        if (!etatFiltres.actif) return
        etatFiltres = RegleFiltresLooping.Etat()
        peindreFiltres()
        recommencer()
        ligneFiltres.entree().post { if (!released) ligneFiltres.entree().requestFocus() }
    }

    /**
     * Moves to the sort whose index suivant returns from the current one, then repaints and
     * reloads from the start.
     */
    private fun changerTri() {
        val tris = RegleListeCatalogue.TRIS
        tri = tris[RegleListeLooping.INSTANCE.suivant(tris.indexOf(tri), tris.size)]
        peindreFiltres()
        recommencer()
    }

    /**
     * Remembers the filter button that opened the panel so fermerPanneau can refocus it. Each
     * choice applies a copy of the state captured here with one field changed; a null language is
     * shown as all.
     */
    private fun ouvrirPanneau(sorte: LigneFiltres.Sorte) {
        if (released) return
        retourPanneau = ligneFiltres.bouton(sorte)
        val etat = etatFiltres
        when (sorte) {
            LigneFiltres.Sorte.LANGUE -> {
                val choix = barreLangues.map { langue ->
                    PanneauFiltre.Choix(
                        langue?.let { EntreeCatalogue.nomLangue(it) } ?: Tr.t("Toutes"),
                        true,
                        langue == etat.langue,
                    ) { appliquer(etat.copy(langue = langue)) }
                }
                panneau.ouvrir(sorte, choix, 6)
            }
            LigneFiltres.Sorte.ANNEE -> {
                val choix = listOf(
                    PanneauFiltre.Choix(Tr.t("Toutes"), true, etat.tranche == null) {
                        appliquer(etat.copy(tranche = null))
                    }
                ) + RegleFiltresLooping.Tranche.values().map { tranche ->
                    PanneauFiltre.Choix(texteTranche(tranche), true, tranche == etat.tranche) {
                        appliquer(etat.copy(tranche = tranche))
                    }
                }
                panneau.ouvrir(sorte, choix, 6)
            }
            // Les lettres présentes viennent de l’index, lu en tâche de fond.
            LigneFiltres.Sorte.LETTRE -> ouvrirLettres()
        }
    }

    /**
     * A null list means the index is not read yet: every letter is disabled and a searching
     * message shows. Otherwise letters are counted within the current year band, and a letter is
     * enabled only when its count is above 0.
     */
    private fun montrerLettres(entrees: List<IndexFiltres.Entree>?) {
        val etat = etatFiltres
        val presentes = entrees?.let {
            RegleFiltresLooping.comptesLettres(it, etat.tranche)
        }
        val choix = buildList {
            add(PanneauFiltre.Choix(Tr.t("Toutes les lettres"), true, etat.lettre == null) {
                appliquer(etat.copy(lettre = null))
            })
            RegleFiltresLooping.LETTRES.forEach { lettre ->
                add(PanneauFiltre.Choix(lettre.toString(), presentes?.getOrDefault(lettre, 0)?.let { it > 0 } ?: false, etat.lettre == lettre) {
                    appliquer(etat.copy(lettre = lettre))
                })
            }
        }
        panneau.ouvrir(LigneFiltres.Sorte.LETTRE, choix, 14,
            if (presentes == null) Tr.t("Recherche des lettres…") else null)
    }

    /**
     * Uses the cached index only when its key matches the current list, language and sort.
     * Otherwise it opens the panel in its pending state and reads on the worker. The panel is
     * refilled only if the generation is unchanged and the panel still shows letters.
     */
    private fun ouvrirLettres() {
        val liste = listes.getOrNull(indexListe)
        val lus = if (liste == null) null else {
            val garde = liste.id + "|" + etatFiltres.langue + "|" + tri
            index?.takeIf { indexCle == garde }
        }
        montrerLettres(lus)
        if (lus == null && liste != null) {
            val garde = generation
            executer {
                val entrees = indexPour(liste)
                activity.runOnUiThread {
                    if (!released && garde == generation && panneau.sorte == LigneFiltres.Sorte.LETTRE) {
                        montrerLettres(entrees)
                    }
                }
            }
        }
    }

    /**
     * Triggered by focus on the filter row; does nothing when the index for the current key is
     * already cached.
     */
    private fun prechargerIndex() {
        val liste = listes.getOrNull(indexListe) ?: return
        if (indexCle == liste.id + "|" + etatFiltres.langue + "|" + tri) return
        executer { indexPour(liste) }
    }

    /**
     * Runs on the worker. The key joins list id, language and sort with |. A cache hit returns at
     * once; otherwise the index is read and stored under the key, and a failed read returns an
     * empty list without storing it.
     */
    private fun indexPour(liste: Liste): List<IndexFiltres.Entree> {
        val garde = liste.id + "|" + etatFiltres.langue + "|" + tri
        index?.let { if (indexCle == garde) return it }
        val lu = try { lireIndex(liste) } catch (e: Throwable) { Erreurs.noter("looping", "lire l'index des titres", e); return emptyList() }
        index = lu
        indexCle = garde
        return lu
    }

    /**
     * Closes the panel first in every case; an unchanged state then stops before any reload.
     */
    private fun appliquer(etat: RegleFiltresLooping.Etat) {
        fermerPanneau()
        if (etat == etatFiltres) return
        etatFiltres = etat
        peindreFiltres()
        recommencer()
    }

    /** Relit la liste choisie depuis le début. */
    private fun recommencer() {
        // Bumping generation makes every pending read for the previous list or filters drop its
        // result.
        generation++
        entrees.clear()
        placeParCle.clear()
        clesParTitre.clear()
        decalage = 0
        encore = true
        enLecture = false
        nombreListe = null
        idsFiltres = emptyList()
        // Empties the ring while the new reads run.
        anneau.recharger(0)
        montrerChoisi()
        majCompte()
        vide.text = texteChargement
        effacerVide.visibility = View.GONE
        blocVide.visibility = View.VISIBLE
        // With no list at all, shows the empty state and reads nothing.
        val liste = listes.getOrNull(indexListe) ?: run { montrerVide(); return }
        val garde = generation
        // Filters captured now; the worker uses this copy even if the state changes meanwhile.
        val filtres = etatFiltres

        if (filtres.parIndex) {
            // Les filtres passent par l’index : on garde les ids qui correspondent.
            enLecture = true
            executer {
                val ids = indexPour(liste)
                    .filter { RegleFiltresLooping.correspond(filtres, it.lettre, it.tranche) }
                    .map { it.id }
                activity.runOnUiThread {
                    if (released || garde != generation) return@runOnUiThread
                    enLecture = false
                    idsFiltres = ids
                    // The count is the number of matching ids, so compter is not called on this
                    // path.
                    nombreListe = ids.size
                    majCompte()
                    lireSuite()
                }
            }
            return
        }

        // Unfiltered path: the first page and the count are read in parallel, each guarded by
        // generation.
        lireSuite()
        executer {
            val n = try { compter(liste) } catch (e: Throwable) { Erreurs.noter("looping", "compter les titres de la liste", e); null }
            activity.runOnUiThread {
                if (released || garde != generation) return@runOnUiThread
                nombreListe = n
                majCompte()
            }
        }
    }

    private fun lireSuite() {
        // At most one read at a time, and none once the source is exhausted.
        if (released || enLecture || !encore) return
        val liste = listes.getOrNull(indexListe) ?: return
        val garde = generation
        // Local copy of the offset: the callback tests it to recognise the first page while it
        // updates this.decalage.
        val decalage = this.decalage
        // Pages de 80 titres.
        val ids = if (etatFiltres.parIndex) idsFiltres.drop(decalage).take(80) else null
        enLecture = true
        executer {
            val lot = try {
                if (ids != null) lirePageIds(ids) else lirePage(liste, decalage, 80)
            } catch (e: Throwable) {
                Erreurs.noter("looping", "lire une page du catalogue", e)
                // A failed read yields an empty lot with brut 0, which ends the list.
                Lot(emptyList(), 0)
            }
            activity.runOnUiThread {
                if (released || garde != generation) return@runOnUiThread
                enLecture = false
                this.decalage += ids?.size ?: lot.brut
                // Unfiltered, a full raw page of 80 means more may follow; a shorter one ends the
                // list.
                encore = if (ids != null) this.decalage < idsFiltres.size else lot.brut >= 80
                val premier = entrees.size
                ajouter(lot.entrees)
                // The empty block hides once any entry exists; with no entry and nothing left, the
                // empty message is shown.
                blocVide.visibility = if (entrees.isEmpty()) View.VISIBLE else View.GONE
                if (entrees.isEmpty() && !encore) montrerVide()

                // decalage here is the local copy, so this branch is the first page: the ring
                // reloads at 0. Later pages reload at the current choice only when anneauAFaire
                // says so.
                if (entrees.isNotEmpty() && decalage == 0) {
                    anneau.recharger(0)
                    montrerChoisi()
                } else if (entrees.size > premier &&
                    RegleListeLooping.INSTANCE.anneauAFaire(premier, anneau.choisi, 6)) {
                    anneau.recharger(anneau.choisi)
                }

                // Tant que l’anneau compte moins de 20 titres et qu’il en reste,
                // on lit la page suivante.
                if (entrees.size < 20 && encore) lireSuite()
            }
        }
    }

    /**
     * The title is the key part before the first |, so "abc|x" gives "abc". If
     * FilmVersionRules.cleAffichee returns a key already placed, the new item merges into that
     * entry and its key maps to the same place. Otherwise it is appended, and only keys not
     * starting with id: join their title's group.
     */
    private fun ajouter(lus: List<EntreeCatalogue>) {
        for (nouveau in lus) {
            val titre = nouveau.cle.substringBefore('|')
            // Une version d’un titre déjà affiché rejoint son entrée.
            val alliee = FilmVersionRules.cleAffichee(nouveau.cle, clesParTitre[titre].orEmpty())
            val place = alliee?.let { placeParCle[it] }
            if (place != null) {
                entrees[place].fusionner(nouveau)
                placeParCle[nouveau.cle] = place
                continue
            }
            placeParCle[nouveau.cle] = entrees.size
            if (!nouveau.cle.startsWith("id:")) clesParTitre.getOrPut(titre) { mutableListOf() }.add(nouveau.cle)
            entrees.add(nouveau)
        }
    }

    /**
     * Repaints the star right after the subclass toggles the favourite.
     */
    private fun basculer(entree: EntreeCatalogue) {
        basculerFavori(entree)
        peindreFavori(entree)
    }

    /**
     * With the panel open, BACK is consumed on both down and up and closes the panel on down;
     * other keys go to the panel. DOWN from a chip applies the pending list before the levels move
     * focus.
     */
    override fun handleKeyEvent(event: KeyEvent): Boolean {
        // Quand un lecteur est ouvert, la page ne traite aucune touche.
        if (lecteurOuvert()) return false
        val focus = racine.findFocus()
        if (panneau.ouvert) {
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) fermerPanneau()
                return true
            }
            return panneau.touche(event, focus)
        }
        // Descendre depuis une pastille applique tout de suite la liste en attente.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && focus != null && pastillesListes.contains(focus)) {
            appliquerGenreEnAttente()
        }
        return niveaux.touche(event, focus)
    }

    /**
     * Always false in this class; as an override it can still be overridden by subclasses.
     */
    override fun lecteurOuvert(): Boolean = false

    /**
     * Focus returns to the button that opened the panel if it is still shown, else to the filter
     * row entry; it is posted so the panel's removal is handled first.
     */
    private fun fermerPanneau() {
        if (!panneau.ouvert) return
        panneau.fermer()
        val retour = retourPanneau?.takeIf { it.isShown } ?: ligneFiltres.entree()
        retour.post { if (!released) retour.requestFocus() }
    }

    /**
     * Each filter shows its value or all, with a flag telling the row whether that filter is
     * active; the count is refreshed too.
     */
    private fun peindreFiltres() {
        val etat = etatFiltres
        ligneFiltres.peindre(
            etat.langue?.let { EntreeCatalogue.nomLangue(it) } ?: Tr.t("Toutes"), etat.langue != null,
            etat.tranche?.let(::texteTranche) ?: Tr.t("Toutes"), etat.tranche != null,
            etat.lettre?.toString() ?: Tr.t("Toutes"), etat.lettre != null,
            nomTri(tri),
        )
        majCompte()
    }

    private fun texteTranche(t: RegleFiltresLooping.Tranche): String = when (t) {
        RegleFiltresLooping.Tranche.AVANT_1990 -> Tr.t("Avant 1990")
        RegleFiltresLooping.Tranche.ANNEES_1990 -> "1990 – 1999"
        RegleFiltresLooping.Tranche.ANNEES_2000 -> "2000 – 2009"
        RegleFiltresLooping.Tranche.ANNEES_2010 -> "2010 – 2019"
        RegleFiltresLooping.Tranche.DEPUIS_2020 -> Tr.t("2020 et plus")
    }

    private fun nomTri(tri: RegleListeCatalogue.Tri): String = when (tri) {
        RegleListeCatalogue.Tri.AJOUT -> Tr.t("Date d’ajout")
        RegleListeCatalogue.Tri.ANNEE -> Tr.t("Année")
    }

    /**
     * A filled star marks a favourite; the content description gives the matching add or remove
     * wording.
     */
    private fun peindreFavori(entree: EntreeCatalogue) {
        boutonFavori.text = if (estFavori(entree)) "★" else "☆"
        boutonFavori.contentDescription = Tr.t(if (estFavori(entree)) "Retirer des favoris" else "Ajouter aux favoris")
    }

    /**
     * Hands the entry's id to the callback given to the constructor; nothing happens after
     * release.
     */
    private fun ouvrir(entree: EntreeCatalogue) {
        if (released) return
        ouvrirFiche(entree.id)
    }

    /** Trace le fil sous l’anneau à la taille de la page. */
    private fun tracerFil() {
        // Skipped before the first layout, when the size is still zero.
        val largeur = racine.width.toFloat()
        val hauteur = racine.height.toFloat()
        if (largeur <= 0f || hauteur <= 0f) return
        // RegleArc works in layout units, so the size is divided by unite and the start point
        // multiplied back.
        val prise = RegleArc.INSTANCE.prise(largeur / unite, hauteur / unite)
        val priseX = prise.first as Float
        val priseY = prise.second as Float
        val path = Path()
        val x0 = priseX * unite
        val y0 = priseY * unite
        path.moveTo(x0, y0)
        val yFil = Y_FIL * unite
        // One looped segment, then four waves across the width through 40% and 68% of it, ending
        // 140 units before the right edge around the Y_FIL line.
        TraceFil.INSTANCE.avecBoucle(path, x0, y0, unite * 64f, unite * 760f, 58f * unite, -1f, 24f, unite)
        TraceFil.INSTANCE.ondule(path, unite * 64f, unite * 760f, unite * 250f, unite * 6f + yFil, 26f, unite)
        val x1 = largeur * 0.4f
        TraceFil.INSTANCE.ondule(path, unite * 250f, 6f * unite + yFil, x1, yFil - unite * 4f, 12f, unite)
        val x2 = largeur * 0.68f
        TraceFil.INSTANCE.ondule(path, x1, yFil - 4f * unite, x2, unite * 8f + yFil, 14f, unite)
        TraceFil.INSTANCE.ondule(path, x2, 8f * unite + yFil, largeur - 140f * unite, yFil - 10f * unite, 16f, unite)
        fil.poser(path)
    }

    /**
     * Posted so the ring is attached and laid out before it takes focus.
     */
    override fun requestInitialFocus() {
        racine.post { if (!released) anneau.requestFocus() }
    }

    override fun restoreLastContentFocus(): Boolean {
        // Relit l’état des titres voisins du choix, puis les corrections éventuelles.
        val centre = anneau.choisi
        // Window from choisi - 8 to choisi + 8 clamped to the list: centre 3 with 10 entries gives
        // positions 0 to 9. toList copies it, so the worker does not see later changes.
        val voisins = entrees.subList((centre - 8).coerceIn(0, entrees.size), (centre + 9).coerceIn(0, entrees.size)).toList()
        val garde = generation
        executer {
            voisins.forEach { e -> try { rafraichir(e) } catch (tout: Throwable) { Erreurs.noter("looping", "relire l'état d'un titre", tout) } }
            activity.runOnUiThread {
                if (released || garde != generation) return@runOnUiThread
                anneau.recharger(anneau.choisi)
                montrerChoisi()
            }
        }
        // Corrections are reread only when the marker asks for it, using the correction keys of
        // every entry; the ring reloads only if some entry changed and the generation is
        // unchanged.
        if (repereCorrections.aVoir()) ListesApresCorrection.relire(
            activity, ::executer, repereCorrections, fournisseur,
            entrees.flatMap { it.clesCorrection() },
        ) { corrections ->
            if (!released && garde == generation) {
                var change = false
                for (e in entrees) {
                    if (e.apresCorrection(corrections)) change = true
                }
                if (change) {
                    anneau.recharger(anneau.choisi)
                    montrerChoisi()
                }
            }
        }
        // Focus goes to the clear button when the list is empty and that button is shown,
        // otherwise to the ring.
        return (if (entrees.isEmpty() && effacerVide.isShown) effacerVide else anneau).requestFocus()
    }

    public override fun release() {
        // Idempotent; the generation bump makes every pending callback drop its result.
        if (released) return
        released = true
        generation++
        handler.removeCallbacksAndMessages(null)
        KeyRepeat.cancel(cleChoisi)
        images.release()
        worker.arreter()
    }

    /**
     * Ring adapter reading entrees live: the count is its current size, and lier ignores positions
     * past the end.
     */
    inner class Adaptateur(private val largeur: Int, private val hauteur: Int) : AnneauAffiches.Adaptateur {
        override val nombre: Int get() = entrees.size
        override fun creer(): View = TuileLooping(v, images, largeur, hauteur)
        override fun lier(view: View, position: Int) {
            val entree = entrees.getOrNull(position) ?: return
            (view as TuileLooping).montrer(entree)
        }
        override fun delier(view: View) = (view as TuileLooping).vider()
    }

    /**
     * Nothing to do on pause for this page.
     */
    override fun onHostPause() = Unit

    private companion object {
        /**
         * Vertical position of the wire in layout units; tracerFil multiplies it by unite.
         */
        const val Y_FIL = 596f
        const val Y_FILTRES = 196
        const val X_HAUT = 440
        const val Y_CARROUSEL = 452
        const val HAUTEUR_CARROUSEL = 400
        const val Y_TITRE = 648
        const val LARGEUR_ZAPEO = 70
    }
}
