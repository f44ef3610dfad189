/*
 * Builds and drives a TV catalogue page: a header row with a list picker, a sort button and a
 * search entry, an optional language chip bar, a five-column poster grid and a side panel for the
 * selected title. Data comes from the subclass hooks (lireListes, lireLangues, compter, lirePage),
 * which run through executer. Their results return to the UI thread, where pages are merged into
 * entrees and shown by the adapter. Every reload goes through recommencer, which bumps generation
 * so that late results for an older list, sort or language are dropped. Paging advances decalage
 * by each page's raw count and stops when a page comes back short. demarrer must be called once to
 * load the lists, and release runs on detach unless keepWhileDetached is set.
 */
package com.quavolix.app.ui.marvin.catalogue

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.fiche.ListesApresCorrection
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.film.FilmVersionRules
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.common.KeyRepeat
import com.quavolix.app.ui.marvin.Aide
import com.quavolix.app.ui.marvin.BandeauListe
import com.quavolix.app.ui.marvin.IconeMarvin
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinGabarit
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.PageMarvin
import com.quavolix.app.ui.marvin.Touche
import com.quavolix.app.ui.marvin.fiche.ChoixMarvin
import java.io.IOException

/**
 * Page de liste Marvin : bandeau de listes, tri, barre de langues, recherche et grille d'affiches.
 * La lecture des listes et des pages, l'ouverture d'une entrée ([ouvrir]) et la relecture de son
 * état ([rafraichir]) sont laissées aux sous-classes.
 */
abstract class PageListeMarvin(
    val activity: Activity,
    val profile: ConnectionProfile,
    titre: String,
    /** Ouvre la recherche. */
    private val ouvrirRecherche: () -> Unit,
) : PageMarvin {
    /**
     * Index in entrees of the selected poster. It decides which tile is highlighted by repeindre
     * and the adapter, and which entry montrerChoisi puts in the side panel. recommencer resets it
     * to 0.
     */
    private var choisi = 0

    /**
     * A list offered in the header. The same object is handed back to compter and lirePage, and
     * its id may be null.
     */
    data class Liste(val id: String?, val nom: String)

    /** Une page brute (avant déduplication) : ses entrées et le nombre de titres lus. */
    class Lot(val entrees: List<EntreeCatalogue>, val brut: Int)

    val v = MarvinVues(activity)
    /**
     * Provider key derived from the profile. It is passed both to the page template and to the
     * corrections reread in restoreLastContentFocus.
     */
    val fournisseur = FilmRepository.providerKeyOf(profile)
    /**
     * Image loader for the profile's server, shared by every tile and by the side panel, and
     * released in release.
     */
    val images = RemoteImageLoader(profile.serverUrl)
    /**
     * Every executer call goes through this single worker, and release calls arreter on it.
     */
    private val worker = TravailFond()
    /**
     * Marker handed to ListesApresCorrection; corrections are reread only when its aVoir() returns
     * true.
     */
    private val repereCorrections = ListesApresCorrection.Repere()

    /**
     * Page template with the breadcrumb "Accueil" followed by the page title. Its contenu frame
     * receives every view built in init, and its aide area is filled by aide().
     */
    private val gabarit = MarvinGabarit(
        v,
        listOf(Tr.t("Accueil"), titre),
        fournisseur,
    )

    /**
     * Picking a list in the banner calls choisirListe, which reloads from bandeau.index.
     */
    private val bandeau = BandeauListe(v, surChoix = { i -> choisirListe(i) })
    private val chercher = LinearLayout(activity)
    private val boutonTri = LinearLayout(activity)
    /**
     * Shows the current sort name; peindreTri rewrites it.
     */
    private val triValeur = v.texte(24, MarvinCouleurs.texte, true)
    /**
     * Row of language chips. Children are not clipped, so a chip scaled up by caseChoix can draw
     * past its bounds.
     */
    private val barreLangues = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        clipChildren = false
        clipToPadding = false
    }
    /**
     * Scroller holding the chip bar, hidden until montrerLangues finds the bar visible. The
     * padding is 10 pixels per 1080 of screen height, for example 20 on a 2160-pixel-high screen.
     */
    private val defileLangues = HorizontalScrollView(activity).apply {
        isHorizontalScrollBarEnabled = false
        clipChildren = true
        clipToPadding = true
        val pad = resources.displayMetrics.heightPixels * 10 / 1080
        setPadding(pad, pad, pad, pad)
        visibility = View.GONE
    }

    /**
     * Language filter in force, with null meaning all languages. It is volatile so that a read on
     * the worker thread sees the latest choice.
     */
    @Volatile var langue: String? = null
    /**
     * Pairs of a language code (null for "Toutes") and its chip, rebuilt by montrerLangues. The
     * list is empty when the bar is hidden, and versLeBas and toucheGrille then fall back to the
     * grid or the header.
     */
    private var puces: List<Pair<String?, TextView>> = emptyList()
    private val grille = GridView(activity)
    /** Texte affiché tant que la grille est vide. */
    private val vide = v.texte(28, MarvinCouleurs.texteGris, lignes = 2).apply {
        // The message is neither clickable nor focusable, so D-pad focus never lands on it.
        isClickable = false
        isFocusable = false
        // Generic loading text; demarrer and recommencer replace it with the subclass text.
        text = texteChargementSur()
    }
    /**
     * Side panel left of the grid, filled by montrerChoisi with the selected entry and its poster
     * drawable.
     */
    private val panneau = PanneauTitre(v, images)
    /**
     * Picker shared by the sort button and the list banner; handleKeyEvent closes it on Back.
     */
    private val choix = ChoixMarvin(v, gabarit)

    /** Entrées affichées, doublons fusionnés. */
    val entrees = ArrayList<EntreeCatalogue>()
    /** Place dans [entrees] de chaque clé déjà lue. */
    private val placeParCle = HashMap<String, Int>()
    /** Les clés connues par titre (hors clés « id: »). */
    private val clesParTitre = HashMap<String, MutableList<String>>()
    /**
     * Lists loaded by demarrer; bandeau.index is the index into this list of the list being shown.
     */
    private var listes: List<Liste> = emptyList()
    /** Reste-t-il des pages à lire. */
    private var encore = true
    /**
     * Incremented by recommencer and release. Each background task captures it, and its UI
     * callback returns early if the value has changed.
     */
    private var generation = 0 // une relecture trop vieille ne doit pas effacer la nouvelle liste
    /**
     * True while a page read is in flight. lireSuite refuses to start a second read, so pages are
     * applied one at a time and each uses the offset the previous one left.
     */
    private var enLecture = false
    /**
     * Set once by release. Every callback and click handler checks it before touching the views.
     */
    @Volatile var released = false
    /** Donner le focus à la grille dès que la première page arrive. */
    private var focusGrilleVoulu = false
    /** Position de la prochaine page demandée. */
    private var decalage = 0
    /**
     * Sort order in force. A change made through ouvrirTri repaints the label and reloads from
     * offset 0.
     */
    @Volatile var tri: RegleListeCatalogue.Tri = RegleListeCatalogue.TRI_PAR_DEFAUT

    /**
     * When true, detaching the view does not release the page, so it keeps its data and worker for
     * a later reattach.
     */
    override var keepWhileDetached = false

    private val adaptateur = Adaptateur()

    /**
     * Registered on the window's observer only while attached, so the help bar follows focus
     * anywhere on the page.
     */
    private val surFocus = ViewTreeObserver.OnGlobalFocusChangeListener { _, focus -> aide(focus) }

    init {
        bandeau.surOuvrir = { ouvrirChoixListe() }
        // The panel is 640 wide and full height at the left edge. Every other view is placed with
        // a start margin of about 670 to 684 so it sits to the right of the panel.
        gabarit.contenu.addView(panneau.view, FrameLayout.LayoutParams(v.px(640), -1))

        // Réglages : bandeau de listes, tri et recherche.
        gabarit.contenu.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; clipChildren = false; clipToPadding = false
            addView(bandeau.view, LinearLayout.LayoutParams(v.px(480), v.px(66)))
            // Fills boutonTri with its label, value, click and key handlers before it is added to
            // the row.
            construireTri()
            addView(boutonTri, LinearLayout.LayoutParams(v.px(230), v.px(66)).apply { marginStart = v.px(19) })
            val loupe = IconeMarvin(activity, IconeMarvin.Forme.RECHERCHE, MarvinCouleurs.texte)
            val libelle = v.texte(24, MarvinCouleurs.texte, true).apply { text = Tr.t("Chercher un titre") }
            chercher.orientation = LinearLayout.HORIZONTAL; chercher.gravity = Gravity.CENTER
            chercher.setPadding(v.px(16), 0, v.px(16), 0)
            chercher.addView(loupe, LinearLayout.LayoutParams(v.px(26), v.px(26)))
            chercher.addView(libelle, LinearLayout.LayoutParams(-2, -2).apply { marginStart = v.px(14) })
            chercher.setOnClickListener { if (!released) ouvrirRecherche() }
            // The label keeps its colour, while the teinte callback switches the magnifier icon
            // between choixTexte when selected and texte otherwise.
            v.caseChoix(chercher, 16, textes = listOf(libelle to { MarvinCouleurs.texte }), agrandissement = 1.04f, quandSurvol = { elu -> loupe.couleur = if (elu) MarvinCouleurs.choixTexte else MarvinCouleurs.texte })
            chercher.setOnKeyListener { _, key, event -> toucheChercher(key, event) }
            addView(chercher, LinearLayout.LayoutParams(v.px(296), v.px(66)).apply { marginStart = v.px(19) })
        }, FrameLayout.LayoutParams(-2, v.px(66)).apply { marginStart = v.px(684) })

        defileLangues.addView(barreLangues)
        // The first layout assumes the language bar is hidden. montrerLangues recomputes places
        // with the real visibility and moves the grid and the message.
        val places = RegleListeCatalogue.places(false)
        gabarit.contenu.addView(
            defileLangues,
            FrameLayout.LayoutParams(v.px(1064), v.px(places.hauteurLangues)).apply {
                marginStart = v.px(674)
                topMargin = v.px(places.hautLangues)
            },
        )

        // La grille : 5 colonnes d'affiches.
        grille.apply {
            // Five fixed columns. toucheGrille also relies on 5 when it treats positions 0 to 4 as
            // the top row and column 4 as the rightmost.
            numColumns = 5
            columnWidth = v.px(186)
            // NO_STRETCH keeps every column exactly columnWidth wide, so the frame width set below
            // decides the layout.
            stretchMode = GridView.NO_STRETCH
            horizontalSpacing = v.px(28)
            verticalSpacing = v.px(26)
            // The default selector is made transparent, because Tuile.peindre shows the selection
            // by scaling and recolouring the tile.
            selector = ColorDrawable(Color.TRANSPARENT)
            isFocusable = true
            isVerticalScrollBarEnabled = false
            // Clipping is off so that a selected tile scaled to 1.05 is not cut at the grid edges.
            clipChildren = false
            clipToPadding = false
            setPadding(v.px(16), v.px(16), v.px(16), v.px(16))
            adapter = adaptateur
        }
        // The width is five 186 columns, four 28 gaps and 16 of padding on each side, plus 2. In
        // design units that is 930 + 112 + 32, with the extra 2 added after conversion, which
        // keeps exactly five columns.
        gabarit.contenu.addView(
            grille,
            FrameLayout.LayoutParams(
                5 * v.px(186)
                        + 4 * v.px(28)
                        + v.px(16) * 2 + 2,
                -1,
            ).apply {
                marginStart = v.px(668)
                topMargin = v.px(places.hautGrille)
            },
        )
        gabarit.contenu.addView(vide, FrameLayout.LayoutParams(v.px(1044), -2).apply {
            marginStart = v.px(684); topMargin = v.px(places.hautVide)
        })

        brancherGrille()

        // L'aide suit le focus tant que la vue est attachée ; détachée, la page est libérée
        // sauf si elle doit être gardée.
        gabarit.view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // The listener is added to the observer of the view being attached and removed
                // from the same view's observer on detach.
                view.viewTreeObserver.addOnGlobalFocusChangeListener(surFocus)
            }

            override fun onViewDetachedFromWindow(view: View) {
                view.viewTreeObserver.removeOnGlobalFocusChangeListener(surFocus)
                if (!keepWhileDetached) release()
            }
        })
    }

    /**
     * Identity token passed to KeyRepeat.settle for the deferred panel update. release cancels it
     * through KeyRepeat.cancel.
     */
    private val cleChoisi = Any()

    override val view: View get() = gabarit.view

    override fun lecteurOuvert(): Boolean = false

    /**
     * Back is consumed only when choix.fermer() returns true. Otherwise false goes back to the
     * host.
     */
    override fun handleKeyEvent(event: KeyEvent): Boolean = event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN && choix.fermer()

    override fun onHostPause() {}

    override fun requestInitialFocus() {
        // Posted so that it runs after the current layout pass. If no entries have arrived yet,
        // the header takes focus and focusGrilleVoulu makes appliquerPage move focus to the grid
        // when the first page lands.
        view.post {
            if (released) return@post
            if (entrees.isNotEmpty()) focusGrille() else { focusGrilleVoulu = true; bandeau.view.requestFocus() }
        }
    }

    /** Rafraîchit seulement une fenêtre autour des titres à l'écran. */
    override fun restoreLastContentFocus(): Boolean {
        // Captured so that results arriving after a reload or a release are dropped.
        val gen = generation
        // The window runs from 5 before the first visible tile to 5 after the last, clamped to the
        // list. For example, visible tiles 10 to 24 out of 100 give subList(5, 30), so entries 5
        // to 29 are refreshed.
        val debut = (grille.firstVisiblePosition - 5).coerceIn(0, entrees.size)
        val fin = (grille.lastVisiblePosition + 6).coerceIn(0, entrees.size)
        // The copy is taken on the UI thread, so the worker never iterates the live list that
        // ajouter and recommencer modify.
        val copie = entrees.subList(debut, fin).toList()
        executer {
            // Each entry is wrapped on its own, so one failing title is logged and the loop
            // continues with the rest.
            for (entree in copie) runCatching { rafraichir(entree) }
                .onFailure { Erreurs.noter("marvin", "relire l'état d'un titre", it) }
            activity.runOnUiThread {
                if (released || gen != generation) return@runOnUiThread
                adaptateur.notifyDataSetChanged()
                montrerChoisi()
            }
        }
        // Les corrections : relues seulement si le repère l'indique.
        if (repereCorrections.aVoir()) ListesApresCorrection.relire(
            activity, ::executer, repereCorrections, fournisseur,
            ArrayList<String>().apply { for (item in entrees) addAll(item.clesCorrection()) },
        ) { corrections ->
            if (released || gen != generation) return@relire
            // apresCorrection is called on every entry, and the grid and panel are refreshed only
            // if at least one entry reported a change.
            val mises = entrees.count { it.apresCorrection(corrections) }
            if (mises > 0) {
                adaptateur.notifyDataSetChanged()
                montrerChoisi()
            }
        }
        // With no entries, the result of the header focus request is returned. Otherwise the grid
        // takes focus and true is returned.
        if (entrees.isEmpty()) return bandeau.view.requestFocus()
        focusGrille()
        return true
    }

    override fun release() {
        // A second call does nothing. Bumping generation also invalidates pending callbacks that
        // check only generation.
        if (released) return
        released = true
        generation++
        KeyRepeat.cancel(cleChoisi)
        images.release()
        worker.arreter()
    }

    /**
     * Chooses the help keys by which control holds focus. Focus on any other view leaves the
     * previous help on screen.
     */
    private fun aide(focus: View?) {
        if (released || focus == null) return
        when {
            focus === bandeau.view -> gabarit.aide.montrer(
                Aide(Touche.OK, Tr.t("Choisir une liste")),
                Aide(Touche.DROITE, Tr.t("Chercher un titre")),
                Aide(Touche.BAS, texteChoisir),
                Aide(Touche.RETOUR, Tr.t("Accueil")),
            )
            focus === boutonTri -> gabarit.aide.montrer(
                Aide(Touche.OK, Tr.t("Choisir le tri")),
                Aide(Touche.BAS, texteChoisir),
                Aide(Touche.RETOUR, Tr.t("Accueil")),
            )
            puces.any { it.second === focus } -> gabarit.aide.montrer(
                Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir une langue")),
                Aide(Touche.OK, texteLangue),
                Aide(Touche.BAS, texteChoisir),
                Aide(Touche.RETOUR, Tr.t("Accueil")),
            )
            focus === chercher -> gabarit.aide.montrer(
                Aide(Touche.OK, Tr.t("Chercher un titre")),
                Aide(Touche.BAS, texteChoisir),
                Aide(Touche.RETOUR, Tr.t("Accueil")),
            )
            focus === grille -> gabarit.aide.montrer(
                Aide(Touche.CROIX, texteChoisir),
                Aide(Touche.HAUT, Tr.t("Tout en haut : changer de liste")),
                Aide(Touche.OK, Tr.t("Ouvrir la fiche")),
                Aide(Touche.RETOUR, Tr.t("Accueil")),
            )
        }
    }

    /**
     * Up and Right are consumed without action because search is the last control of the top row.
     * Down goes to the language chips or the grid, Left goes to the sort button, and other keys
     * are left to the default handling.
     */
    private fun toucheChercher(key: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        when (key) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT -> Unit
            KeyEvent.KEYCODE_DPAD_DOWN -> versLeBas()
            KeyEvent.KEYCODE_DPAD_LEFT -> boutonTri.requestFocus()
            else -> return false
        }
        return true
    }

    /**
     * Left and Right are not consumed, so the default focus search moves between the header
     * controls.
     */
    private fun toucheTri(key: Int, event: KeyEvent): Boolean = when {
        event.action != KeyEvent.ACTION_DOWN -> false
        key == KeyEvent.KEYCODE_DPAD_DOWN -> { versLeBas(); true }
        key == KeyEvent.KEYCODE_DPAD_UP -> true // rien au-dessus du réglage
        else -> false
    }

    // ───── Chargement ─────

    fun demarrer() {
        vide.text = texteChargement
        // Lists and the start index are read on the worker. A failure is logged and falls back to
        // an empty list or index 0, and the page then shows its empty text.
        executer {
            val charge = runCatching { lireListes() }
                .onFailure { Erreurs.noter("marvin", "lire les listes du catalogue", it) }
                .getOrDefault(emptyList())
            val depart = runCatching { listeDeDepart(charge) }
                .onFailure { Erreurs.noter("marvin", "choisir la liste de départ", it) }
                .getOrDefault(0)
            activity.runOnUiThread {
                if (released) return@runOnUiThread
                listes = charge
                // The banner is filled before recommencer, because recommencer picks the list
                // through bandeau.index.
                bandeau.remplir(charge.map { BandeauListe.Liste(it.nom) }, depart)
                recommencer()
                // Languages are read in a separate task, submitted after the page and count tasks
                // that recommencer has just queued.
                executer { montrerLanguesDepuisLecture() }
            }
        }
    }

    private fun montrerLanguesDepuisLecture() {
        val langues = runCatching { lireLangues() }
            .onFailure { Erreurs.noter("marvin", "lire les langues du catalogue", it) }
            .getOrDefault(emptyList())
        activity.runOnUiThread {
            if (!released) montrerLangues(RegleListeCatalogue.barreLangues(langues))
        }
    }

    /** Exécute une tâche en arrière-plan. */
    internal fun executer(tache: () -> Unit) {
        worker.executer(tache)
    }

    private fun recommencer() {
        // Resets paging and the merge maps for a fresh list. Setting enLecture to false lets a new
        // read start even if an old one is still running, because that old result is dropped when
        // its generation no longer matches.
        generation++
        entrees.clear()
        placeParCle.clear()
        clesParTitre.clear()
        decalage = 0
        encore = true
        enLecture = false
        choisi = 0
        adaptateur.notifyDataSetChanged()
        // A null entry clears the side panel until a page arrives.
        panneau.montrer(null, texteOk)
        vide.text = texteChargement
        vide.visibility = View.VISIBLE
        val liste = listes.getOrNull(bandeau.index)
        // There is no list at the banner index, for example when lireListes failed and listes is
        // empty, so the empty text is shown and nothing is read.
        if (liste == null) {
            vide.text = texteVide
            return
        }
        val gen = generation
        // The first page is requested at once. The total is counted in a separate task and shown
        // in the banner when it arrives, as null if counting failed.
        lireSuite()
        executer {
            val total = runCatching { compter(liste) }
                .onFailure { Erreurs.noter("marvin", "compter les titres de la liste", it) }
                .getOrNull()
            activity.runOnUiThread {
                if (released || gen != generation) return@runOnUiThread
                bandeau.nombre(total)
            }
        }
    }

    internal fun lireSuite() {
        // Does nothing after release, while a read is in flight, or once a short page has marked
        // the end.
        if (released || enLecture || !encore) return
        val liste = listes.getOrNull(bandeau.index) ?: return
        val gen = generation
        // The offset is copied so that the task and appliquerPage both use the value the read was
        // requested with.
        val decalage = this.decalage
        enLecture = true
        executer {
            val lot = runCatching { lirePage(liste, decalage, TAILLE_PAGE) }
                .onFailure { Erreurs.noter("marvin", "lire une page du catalogue", it) }
                .getOrDefault(Lot(emptyList(), 0))
            activity.runOnUiThread { appliquerPage(gen, lot, decalage) }
        }
    }

    private fun appliquerPage(gen: Int, lot: Lot, decalage: Int) {
        // Results from an older list, sort or language, or from after release, are discarded.
        if (released || gen != generation) return
        enLecture = false
        // « fin » = la page renvoyée n'est pas pleine.
        this.decalage += lot.brut
        encore = lot.brut >= TAILLE_PAGE
        ajouter(lot.entrees)
        // The message stays visible while nothing is shown, and its text becomes the empty text
        // only once paging has ended.
        vide.visibility = if (entrees.isEmpty()) View.VISIBLE else View.GONE
        if (entrees.isEmpty() && !encore) vide.text = texteVide
        // Première page : poser la case sur la première affiche et, si demandé, y amener le focus.
        if (entrees.isNotEmpty() && decalage == 0) {
            grille.setSelection(0)
            montrerChoisi()
            if (focusGrilleVoulu) {
                focusGrilleVoulu = false
                // Posted so that focus is requested after the grid has laid out its new rows.
                grille.post { focusGrilleSiActif() }
            }
        }
        // Reads the next page at once while fewer than 20 entries are shown. For example, a page
        // of 80 titles merged into 15 entries triggers another read.
        if (entrees.size < MIN_ENTREES && encore) lireSuite()
    }

    /** Donne le focus à la grille si la page n'est pas libérée. */
    private fun focusGrilleSiActif() {
        if (!released) focusGrille()
    }

    /** Ajoute une page : une entrée dont la clé affichée est déjà rangée est fusionnée avec elle. */
    private fun ajouter(lot: List<EntreeCatalogue>) {
        for (entree in lot) {
            // The title part of the key is whatever comes before the first '|'; the whole key is
            // returned if there is none.
            val titreCle = entree.cle.substringBefore('|')
            // FilmVersionRules.cleAffichee gets the keys already seen for this title and returns
            // the key under which this entry should appear, or null.
            val cleAffichee = FilmVersionRules.cleAffichee(entree.cle, clesParTitre[titreCle] ?: emptyList())
            val place = if (cleAffichee != null) placeParCle[cleAffichee] else null
            if (place != null) {
                entrees[place].fusionner(entree)
                // The new key is recorded at the existing slot, so a later cleAffichee result
                // equal to this key finds the same entry.
                placeParCle[entree.cle] = place
                continue
            }
            placeParCle[entree.cle] = entrees.size
            // Keys starting with "id:" are never added to clesParTitre, so they are never offered
            // to cleAffichee as candidates for another entry.
            if (!entree.cle.startsWith("id:")) {
                clesParTitre.getOrPut(titreCle) { ArrayList() }.add(entree.cle)
            }
            entrees.add(entree)
        }
        adaptateur.notifyDataSetChanged()
    }

    private fun construireTri() {
        val titreTri = v.texte(15, MarvinCouleurs.texteGris, true).apply {
            text = Tr.t("TRI")
            letterSpacing = 0.12f
            gravity = Gravity.CENTER
        }
        triValeur.gravity = Gravity.CENTER
        boutonTri.orientation = LinearLayout.VERTICAL
        boutonTri.gravity = Gravity.CENTER
        boutonTri.setPadding(v.px(14), 0, v.px(14), 0)
        boutonTri.addView(titreTri)
        boutonTri.addView(triValeur)
        boutonTri.setOnClickListener { ouvrirTri() }
        v.caseChoix(
            boutonTri, 16,
            textes = listOf(
                triValeur to { MarvinCouleurs.texte },
                titreTri to { MarvinCouleurs.texteGris },
            ),
            agrandissement = 1.03f,
        )
        boutonTri.setOnKeyListener { _, key, event -> toucheTri(key, event) }
        peindreTri()
    }

    private fun ouvrirTri() {
        if (released) return
        // The picker opens on the current sort. Picking the same sort does nothing; any other sort
        // updates tri, repaints the label and reloads from offset 0.
        val ordres = RegleListeCatalogue.TRIS
        choix.ouvrir(
            Tr.t("Trier par"),
            ordres.map { ChoixMarvin.Option(nomTri(it)) },
            ordres.indexOf(tri),
            boutonTri,
            { aide(boutonTri) },
            { i ->
                val nouveau = ordres.getOrNull(i)
                if (nouveau != null && nouveau != tri) {
                    tri = nouveau
                    peindreTri()
                    recommencer()
                }
            },
        )
    }

    /**
     * The when expression has no else branch, so adding a value to Tri fails to compile until it
     * gets a name here.
     */
    private fun nomTri(tri: RegleListeCatalogue.Tri) = when (tri) {
        RegleListeCatalogue.Tri.AJOUT -> Tr.t("Date d’ajout")
        RegleListeCatalogue.Tri.ANNEE -> Tr.t("Année")
    }

    private fun peindreTri() {
        triValeur.text = nomTri(tri) + "  ▾"
    }

    private fun peindrePuces() {
        // The focused chip is skipped and keeps the look set by caseChoix. The chip of the current
        // language gets the raised background, an accent border and accent text.
        for (puce in puces) {
            val code = puce.first
            val cellule = puce.second
            if (cellule.hasFocus()) continue
            val elu = code == langue
            cellule.background = v.fond(
                if (elu) MarvinCouleurs.caseHaute else MarvinCouleurs.caseFond, 14,
                if (elu) MarvinCouleurs.accent(activity) else Color.TRANSPARENT, 3,
            )
            cellule.setTextColor(if (elu) MarvinCouleurs.accent(activity) else MarvinCouleurs.texte)
        }
    }

    private fun pucesChoisie(): View? {
        val vues = puces
        // Returns the chip of the current language, else the first chip, or null when the bar is
        // hidden.
        return vues.firstOrNull { it.first == langue }?.second ?: vues.firstOrNull()?.second
    }

    private fun versLeBas() {
        // Falls back to the grid when there are no chips; focusGrille does nothing while the grid
        // is empty.
        pucesChoisie()?.requestFocus() ?: focusGrille()
    }

    private fun choisirLangue(code: String?) {
        // Choosing the language already in force changes nothing. Otherwise focusGrilleVoulu makes
        // the first page of the filtered list take focus.
        if (released || code == langue) return
        langue = code
        peindrePuces()
        focusGrilleVoulu = true
        recommencer()
    }

    // ───── Grille ─────

    private fun montrerLangues(autorisees: List<String?>) {
        barreLangues.removeAllViews()
        val visible = RegleListeCatalogue.barreVisible(autorisees)
        defileLangues.visibility = if (visible) View.VISIBLE else View.GONE
        // The grid and the message move to the top margins for the new bar state. Their
        // layoutParams are assigned again so the change takes effect.
        val places = RegleListeCatalogue.places(visible)
        (grille.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.topMargin = v.px(places.hautGrille); grille.layoutParams = it
        }
        (vide.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.topMargin = v.px(places.hautVide); vide.layoutParams = it
        }
        puces = if (!visible) emptyList() else autorisees.mapIndexed { index, code ->
            code to v.texte(24, MarvinCouleurs.texte, true).apply {
                text = code ?: Tr.t("Toutes")
                gravity = Gravity.CENTER
                setPadding(v.px(22), 0, v.px(22), 0)
                setOnClickListener { choisirLangue(code) }
                setOnKeyListener { _, key, event -> toucheLangues(index, autorisees, key, event) }
                v.caseChoix(this, 14,
                    couleurFond = { if (code == langue) MarvinCouleurs.caseHaute else MarvinCouleurs.caseFond },
                    textes = listOf(this to { if (code == langue) MarvinCouleurs.accent(activity) else MarvinCouleurs.texte }),
                    agrandissement = 1.06f,
                    quandSurvol = { elu -> if (!elu) peindrePuces() })
                barreLangues.addView(this, LinearLayout.LayoutParams(-2, v.px(50)).apply {
                    // The margin is added only between chips, never before the first one.
                    if (index > 0) marginStart = v.px(12)
                })
            }
        }
        peindrePuces()
    }

    private fun toucheLangues(index: Int, langues: List<String?>, key: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        // Up goes to the header and Down to the grid. Left on the first chip and Right on the last
        // are consumed so focus stays in the bar, while inner moves are left to the default
        // handling.
        return when (key) {
            KeyEvent.KEYCODE_DPAD_UP -> { bandeau.view.requestFocus(); true }
            KeyEvent.KEYCODE_DPAD_DOWN -> { focusGrille(); true }
            KeyEvent.KEYCODE_DPAD_LEFT -> index == 0
            KeyEvent.KEYCODE_DPAD_RIGHT -> index == langues.lastIndex
            else -> false
        }
    }

    private fun brancherGrille() {
        grille.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions outside entrees are ignored, for example a selection reported while
                // the list is being cleared.
                if (position !in entrees.indices) return
                val precedent = choisi
                choisi = position
                // The old and new tiles are repainted so that only one tile is shown scaled.
                repeindre(precedent)
                repeindre(position)
                // The panel update goes through KeyRepeat.settle under cleChoisi, and the update
                // is skipped once the page is released.
                KeyRepeat.settle(cleChoisi) { if (!released) montrerChoisi() }
                // Selecting one of the last 10 entries reads the next page; with 80 entries,
                // selecting position 70 triggers it.
                if (position >= entrees.size - PRECHARGE) lireSuite()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        grille.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            entrees.getOrNull(position)?.let { choisi = position; ouvrir(it) }
        }
        grille.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // In touch mode, the grid's clip bounds are set to its own size whenever they
                // differ from it.
                if (grille.isInTouchMode) {
                    val clip = grille.clipBounds
                    if (clip == null || clip.right != grille.width || clip.bottom != grille.height) grille.clipBounds = Rect(0, 0, grille.width, grille.height)
                }
                // In touch mode there are no selection events, so prefetch is based on the last
                // visible tile instead.
                if (grille.isInTouchMode && entrees.isNotEmpty() && firstVisibleItem + visibleItemCount >= entrees.size - PRECHARGE) lireSuite()
            }
        })
        // The highlight needs the grid to have focus, so the selected tile is repainted whenever
        // grid focus changes.
        grille.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> repeindre(choisi) }
        grille.setOnKeyListener { _, key, event -> toucheGrille(key, event) }
    }

    private fun toucheGrille(key: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN || entrees.isEmpty()) return false
        // Uses the grid's selection when it is within entrees, otherwise falls back to choisi.
        val position = grille.selectedItemPosition.takeIf { it >= 0 && it < entrees.size } ?: choisi
        if (key != KeyEvent.KEYCODE_DPAD_UP) {
            // Only OK and Enter open the entry; other keys except Up are left to the grid.
            if (key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_ENTER) return false
            choisi = position
            ouvrir(entrees[position])
            return true
        }
        // Up from the top row leaves the grid for the chips if the bar is shown. Otherwise column
        // 4 goes to search and columns 0 to 3 go to the banner: position 4 reaches chercher,
        // position 3 the banner.
        if (position < 5) {
            (pucesChoisie() ?: if (position % 5 == 4) chercher else bandeau.view).requestFocus()
            return true
        }
        return false
    }

    internal fun montrerChoisi() {
        val entree = entrees.getOrNull(choisi) ?: return
        // The tile is found by its offset from the first visible position. For an off-screen entry
        // it is null, and the panel is shown without the poster drawable.
        val tuile = grille.getChildAt(choisi - grille.firstVisiblePosition)?.tag as? Tuile
        panneau.montrer(entree, texteOk, tuile?.affiche?.image?.drawable)
    }

    internal fun repeindre(index: Int) {
        // Only visible tiles can be repainted; an off-screen tile gets its look in getView when it
        // scrolls in.
        val tuile = grille.getChildAt(index - grille.firstVisiblePosition)?.tag as? Tuile ?: return
        tuile.peindre(index == choisi && grille.hasFocus())
    }

    private fun focusGrille() {
        if (entrees.isEmpty()) return
        grille.requestFocus()
        // choisi is clamped to the list, so a stale index never selects past the end.
        grille.setSelection(choisi.coerceIn(0, entrees.lastIndex))
    }

    private fun choisirListe(index: Int) {
        // Only the range is checked. recommencer then picks the list through bandeau.index.
        if (index !in listes.indices) return
        recommencer()
    }

    private fun ouvrirChoixListe() {
        if (released || listes.isEmpty()) return
        choix.ouvrir(
            Tr.t("Choisir une liste"),
            listes.map { ChoixMarvin.Option(it.nom) },
            bandeau.index,
            bandeau.view,
            { aide(bandeau.view) },
            { i -> bandeau.choisirDepuisListe(i) },
        )
    }

    private fun texteChargementSur(): String = Tr.t("Chargement…")

    open val texteLangue: String get() = Tr.t("Voir les films dans cette langue")

    companion object {
        /** Nombre de titres demandés par page. */
        const val TAILLE_PAGE = 80

        /** En dessous de ce nombre d'entrées, la page suivante est lue tout de suite. */
        private const val MIN_ENTREES = 20

        /** La page suivante est lue quand il reste moins que ça d'entrées après la sélection. */
        private const val PRECHARGE = 10

        // AUCUN yields null, meaning no badge text on the poster.
        fun badgeTexte(badge: RegleFiche.Badge): String? = when (badge) {
            RegleFiche.Badge.AUCUN -> null
            RegleFiche.Badge.NOUVEAU -> Tr.t("Nouveau")
            RegleFiche.Badge.NOUVEL_EPISODE -> Tr.t("Nouvel épisode")
            RegleFiche.Badge.VU -> Tr.t("Déjà vu")
        }
    }

    /**
     * By default there are no languages. Subclasses that override this to return languages can
     * show the bar.
     */
    @Throws(IOException::class)
    open fun lireLangues(): List<String> = emptyList()

    abstract val texteChargement: String

    abstract val texteChoisir: String

    abstract val texteOk: String

    abstract val texteVide: String

    /**
     * This hook and the ones below that declare IOException run on the worker. Their failures are
     * caught, logged and replaced by a default value.
     */
    @Throws(IOException::class)
    abstract fun compter(liste: Liste): Int

    @Throws(IOException::class)
    abstract fun lireListes(): List<Liste>

    @Throws(IOException::class)
    abstract fun lirePage(liste: Liste, decalage: Int, taille: Int): Lot

    @Throws(IOException::class)
    abstract fun listeDeDepart(listes: List<Liste>): Int

    /**
     * Called on the UI thread from a grid click or an OK key, after choisi has been set to the
     * entry's position.
     */
    abstract fun ouvrir(entree: EntreeCatalogue)

    /**
     * Called on the worker for each entry in the window around the visible tiles; exceptions are
     * logged per entry.
     */
    abstract fun rafraichir(entree: EntreeCatalogue)

    inner class Adaptateur : BaseAdapter() {
        // Reads entrees directly, so notifyDataSetChanged must follow every change to it.
        override fun getCount() = entrees.size

        override fun getItem(index: Int): Any = entrees[index]

        // Item ids are positions, so they do not identify a title across reloads.
        override fun getItemId(index: Int) = index.toLong()

        override fun getView(index: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled view brings back its Tuile through its tag; otherwise a new tile is
            // built.
            val tuile = (convertView?.tag as? Tuile) ?: Tuile()
            tuile.montrer(entrees[index], index == choisi && grille.hasFocus())
            return tuile.racine
        }
    }

    /**
     * Holds the views of one grid cell and stores itself as the tag of racine, so getView,
     * repeindre and montrerChoisi can reach it from a child view.
     */
    inner class Tuile {
        val affiche: AfficheVue = AfficheVue(v).also { vue ->
            vue.image.layoutParams = FrameLayout.LayoutParams(vue.v.px(186), vue.v.px(279))
        }
        val dessous: TextView = v.texte(21, MarvinCouleurs.texteGris)
        val racine: LinearLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false
            addView(affiche, LinearLayout.LayoutParams(v.px(186), v.px(279)))
            addView(dessous, LinearLayout.LayoutParams(v.px(186), -2).apply { topMargin = v.px(12) })
            // The cell is 319 high: a 279 poster, a 12 gap and the caption below it.
            layoutParams = AbsListView.LayoutParams(v.px(186), v.px(319))
            tag = this@Tuile
        }

        fun montrer(entree: EntreeCatalogue, chosi: Boolean) {
            affiche.montrer(entree.image, entree.titre, badgeTexte(entree.badge), entree.badge != RegleFiche.Badge.VU, entree.progression, images)
            dessous.text = entree.dessous
            peindre(chosi)
        }

        /**
         * A selected tile is scaled by 1.05 on both axes and its caption turns from grey to the
         * main text colour.
         */
        fun peindre(chosi: Boolean) {
            affiche.choisie = chosi
            racine.scaleX = if (chosi) 1.05f else 1f
            racine.scaleY = racine.scaleX
            dessous.setTextColor(if (chosi) MarvinCouleurs.texte else MarvinCouleurs.texteGris)
        }
    }
}
