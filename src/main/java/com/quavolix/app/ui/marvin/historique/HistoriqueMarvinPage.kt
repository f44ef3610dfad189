/*
 * Builds the Marvin history page: a filter bar above a scrolling list of everything watched,
 * grouped by day with the newest first. A background worker reads TV, film and series history,
 * drops parentally hidden items and adds resume progress. It hands the rows to the UI thread,
 * which replaces `toutes` and redraws. Removing a row takes it out of `toutes` at once and shows
 * an undo message. The stores are only changed when the delay runs out, the host pauses or the
 * page is released. `liberee` stops late worker results from touching a released page.
 */
package com.quavolix.app.ui.marvin.historique

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.catalog.MediaDetailsStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.fiche.ListesApresCorrection
import com.quavolix.app.history.HistoryDetailRepository
import com.quavolix.app.history.HistoryStore
import com.quavolix.app.i18n.Tr.f
import com.quavolix.app.i18n.Tr.t
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.playback.ResumeStore
import com.quavolix.app.titres.TitreAffiche
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.NomsChoisis
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.MediaTitles
import com.quavolix.app.ui.marvin.Aide
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinGabarit
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.PageMarvin
import com.quavolix.app.ui.marvin.Touche
import com.quavolix.app.ui.marvin.filPageMarvin
import com.quavolix.app.ui.marvin.listes.ActionsListesMarvin
import com.quavolix.app.ui.marvin.listes.BarreFiltres
import com.quavolix.app.ui.marvin.listes.MessageRetrait
import com.quavolix.app.ui.marvin.listes.RetraitsEnAttente
import java.util.ArrayList
import java.util.TimeZone
import java.util.concurrent.RejectedExecutionException

/**
 * Historique en accueil Marvin : tout ce qui a déjà été regardé, du plus récent
 * au plus ancien.
 */
internal class HistoriqueMarvinPage(
    internal val activity: Activity,
    profile: ConnectionProfile,
    catalog: CatalogStore,
    private val store: HistoryStore,
    mediaDetails: MediaDetailsStore,
    internal val actions: ActionsListesMarvin,
) : PageMarvin {

    internal val v = MarvinVues(activity)
    /**
     * Provider key that scopes every store read and that TV entries fall back to when they carry
     * no provider key of their own.
     */
    internal val fournisseur: String = catalog.providerKey(profile)
    private val details = HistoryDetailRepository(activity, catalog, mediaDetails, fournisseur)
    private val reprise = ResumeStore(activity, fournisseur)
    internal val images = RemoteImageLoader(profile.serverUrl)
    /**
     * Every history read and store deletion runs on this executor. Callers catch
     * RejectedExecutionException for when it no longer accepts work after `release` shuts it down.
     */
    private val worker = filPageMarvin()
    /**
     * Marker that ListesApresCorrection uses to tell whether details sheets were corrected since
     * the last check.
     */
    private val repereCorrections = ListesApresCorrection.Repere()
    /**
     * Bound to the main looper so the delayed finalisation runs on the same thread that edits
     * `toutes`.
     */
    private val handler = Handler(Looper.getMainLooper())

    internal val gabarit = MarvinGabarit(
        v,
        listOf(t("Accueil"), t("Historique")),
        fournisseur,
    )
    internal val liste = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        clipToPadding = false
    }
    internal val defile = ScrollView(activity).apply {
        isVerticalScrollBarEnabled = false
        clipChildren = false
        clipToPadding = false
    }
    internal val message = MessageRetrait(v)
    /**
     * Rows removed but still undoable, each kept with its former index in `toutes`.
     */
    internal val retraits = RetraitsEnAttente<LigneHisto>()
    /**
     * Every loaded row, unfiltered, newest first as returned by `lire`; edited only on the UI
     * thread.
     */
    internal val toutes = ArrayList<LigneHisto>()
    /**
     * Rows currently drawn, after filtering and day grouping, in screen order; index i here
     * matches `boutons[i]`.
     */
    internal var affichees: List<LigneHisto> = emptyList()
    /**
     * One pair of focusable views per drawn row: `first` is used when `focusLigne` gets `regarder
     * = true`, `second` otherwise.
     */
    internal val boutons = ArrayList<Pair<View, View>>()
    internal lateinit var barre: BarreFiltres
    internal var filtre = RegleHistorique.Filtre.TOUT

    /**
     * Hook run after pending removals are finalised; does nothing unless replaced.
     */
    internal var rafraichirAide: () -> Unit = { }

    /**
     * Kept as a single instance so `removeCallbacks` can cancel exactly this pending finalisation.
     */
    private val appliquerEchus = Runnable { appliquerRetraitsEchus() }
    /**
     * Set once by `release`; every result that arrives later checks it and is dropped.
     */
    @Volatile private var liberee = false
    /**
     * Key of the last opened row, so focus can return to it after coming back.
     */
    internal var derniereCle: String? = null

    init {
        val focusInitial = { focusLigne(0, true) }
        val options = listOf(t("Tout"), t("TV"), t("Replay"), t("Films"), t("Séries"))
        barre = BarreFiltres(
            v,
            t("Ce que vous avez regardé sur"),
            profile.name.ifBlank { t("votre abonnement") },
            options,
            t("Tout effacer"),
            null,
            { index ->
                filtre = RegleHistorique.Filtre.values()[index]
                dessiner()
                focusLigne(0, true)
            },
            ::demanderToutEffacer,
            { index -> aidesFiltres(index, options) },
            { listOf(
                Aide(Touche.OK, t("Tout effacer (confirmation demandée)")),
                Aide(Touche.GAUCHE, t("Filtres")),
                Aide(Touche.RETOUR, t("Accueil")),
            ) },
            { items -> gabarit.aide.montrer(items); Unit },
            focusInitial,
        )

        val page = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        // The filter bar gets a fixed scaled height of 66, and the scroll view takes the remaining
        // height through weight 1.
        page.addView(barre.view, LinearLayout.LayoutParams(MATCH_PARENT, v.px(66)))
        defile.addView(liste, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        page.addView(defile, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = v.px(12) })
        gabarit.contenu.addView(page, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        message.poser(gabarit.contenu)

        // Placeholder text; the first `dessiner` after loading removes it with all other list
        // views.
        liste.addView(v.texte(28, MarvinCouleurs.texteGris).apply {
            text = t("Chargement…")
        })
        // Leaving the window releases the page unless the host has set `keepWhileDetached`.
        gabarit.view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) {
                if (!keepWhileDetached) release()
            }
        })
        charger()
    }

    /**
     * A read failure is logged and treated as an empty history, so the page still leaves the
     * loading state.
     */
    private fun charger() {
        try {
            worker.execute {
                val resultat = runCatching { lire() }
                resultat.exceptionOrNull()?.let { erreur ->
                    Erreurs.noter("marvin", "lire l'historique", erreur)
                }
                val lues = resultat.getOrDefault(emptyList())
                activity.runOnUiThread {
                    // The page may have been released while the worker was reading.
                    if (liberee) return@runOnUiThread
                    toutes.clear()
                    toutes += lues
                    dessiner()
                    // Focus initial seulement si la page n'a pas déjà le focus.
                    if (activity.currentFocus == null || !gabarit.view.hasFocus()) requestInitialFocus()
                }
            }
        } catch (_: RejectedExecutionException) {
            // Écran quitté avant la lecture de l'historique.
        }
    }

    private fun demanderToutEffacer() {
        // Only rows matching the current filter are cleared; the dialog's count is this list's
        // size.
        val candidates = RegleHistorique.filtrer(toutes, filtre) { it.type }
        if (candidates.isEmpty()) return
        DialogButtons.builder(activity)
            .setTitle(t(if (filtre == RegleHistorique.Filtre.TOUT) {
                "Effacer tout l’historique ?"
            } else {
                "Effacer cette partie de l’historique ?"
            }))
            .setMessage(f(
                "%1\$d titres seront retirés. Les films et les séries recommenceront au début.",
                candidates.size,
            ))
            .setPositiveButton(t("Tout effacer")) { _, _ ->
                toutes.removeAll(candidates.toSet())
                // Removals still waiting for their undo delay are deleted from the stores along
                // with the confirmed rows.
                val enAttente = retraits.tous().map { it.element }
                effacer(candidates + enAttente)
                message.fermer()
                dessiner()
                barre.focusFiltre()
            }
            .setNegativeButton(t("Annuler"), null)
            .show()
    }

    /**
     * For each row, the saved resume position is forgotten first and then the history entry is
     * removed. A failure on one row is logged and does not stop the others. An empty list does
     * nothing.
     */
    private fun effacer(elements: List<LigneHisto>) {
        if (elements.isEmpty()) return
        val tache = Runnable {
            elements.forEach { element ->
                val resultat = runCatching {
                    val kind = when (element.type) {
                        // Replay rows are stored as TV history, so they share the TV kind.
                        RegleHistorique.Type.TV, RegleHistorique.Type.REPLAY ->
                            HistoryDetailRepository.Kind.TV
                        RegleHistorique.Type.FILM -> HistoryDetailRepository.Kind.MOVIE
                        RegleHistorique.Type.SERIE -> HistoryDetailRepository.Kind.SERIES
                    }
                    details.oublierPosition(kind, element.entree)
                    when (kind) {
                        // Only TV removals fall back to the page provider key; films and series
                        // pass the entry's key as it is, possibly null.
                        HistoryDetailRepository.Kind.TV -> store.removeTv(
                            element.entree.id,
                            element.entree.providerKey ?: fournisseur,
                        )
                        HistoryDetailRepository.Kind.MOVIE -> store.removeFilm(
                            element.entree.id,
                            element.entree.providerKey,
                        )
                        HistoryDetailRepository.Kind.SERIES -> store.removeSeries(
                            element.entree.id,
                            element.entree.providerKey,
                        )
                    }
                }
                resultat.exceptionOrNull()?.let { erreur ->
                    Erreurs.noter("marvin", "retirer de l'historique", erreur)
                }
            }
        }
        try {
            worker.execute(tache)
        } catch (_: RejectedExecutionException) {
            // When the worker refuses work, the deletions run on the calling thread instead, so
            // finalised removals are not lost on release.
            tache.run()
        }
    }

    /**
     * Merges the three history sources after hiding parentally locked items, then sorts them by
     * watch time, newest first. TV rows carry no progress: their position, duration and watched
     * flag are 0, 0 and false.
     */
    private fun lire(): List<LigneHisto> {
        val noms = NomsChoisis.lire(activity, fournisseur)
        val tv = store.tvHistory(fournisseur)
            .filterNot { ParentalLock.isItemHidden(activity, it.providerKey ?: fournisseur, "LIVE", it.id) }
            .map { entry ->
                LigneHisto(
                    RegleHistorique.Type.TV,
                    entry,
                    NomChaine.nettoyerChoix(noms[entry.id])
                        ?: MediaTitles.withoutProviderPrefix(entry.title),
                    entry.imageUrl,
                    0L,
                    0L,
                    false,
                )
            }
        val films = store.films(fournisseur)
            .filterNot { ParentalLock.isItemHidden(activity, it.providerKey ?: fournisseur, "MOVIE", it.id) }
            .map { entry ->
                val movieId = reprise.lastChild("MOVIE", entry.id) ?: entry.id
                LigneHisto(
                    RegleHistorique.Type.FILM,
                    entry,
                    TitreAffiche.film(entry.id, entry.title),
                    entry.imageUrl,
                    reprise.position("MOVIE", movieId),
                    reprise.duration("MOVIE", movieId),
                    reprise.isWatched("MOVIE", movieId),
                )
            }
        val series = store.series(fournisseur)
            .filterNot { ParentalLock.isItemHidden(activity, it.providerKey ?: fournisseur, "SERIES", it.id) }
            .map { entry ->
                val episodeId = entry.episodeId ?: reprise.lastChild("SERIES", entry.id)
                val titre = TitreAffiche.serie(entry.id, entry.title).let { nom ->
                    RegleHistorique.episode(entry.episodeLabel)
                        ?.let { f("%1\$s · saison %2\$d, épisode %3\$d", nom, it.first, it.second) }
                        ?: nom
                }
                LigneHisto(
                    RegleHistorique.Type.SERIE,
                    entry,
                    titre,
                    entry.imageUrl,
                    episodeId?.let { reprise.position("EPISODE", it) } ?: 0L,
                    episodeId?.let { reprise.duration("EPISODE", it) } ?: 0L,
                    episodeId?.let { reprise.isWatched("EPISODE", it) } == true,
                )
            }
        return (tv + films + series).sortedByDescending { it.entree.watchedAt }
    }

    /**
     * Runs only if the marker reports corrections and some film or series row needs rereading. It
     * rereads the whole history in the background but passes along only the keys of rows whose
     * sheets were corrected.
     */
    private fun relireApresCorrection() {
        if (!repereCorrections.aVoir()) return
        val cles = toutes.mapNotNull(::cleCrayon)
        if (!ListesApresCorrection.aRelire(repereCorrections, cles)) return
        // Seules les lignes dont la fiche a été corrigée sont remplacées.
        val lignes = toutes
            .filter { cleCrayon(it)?.let { cle ->
                ListesApresCorrection.corrigees(setOf(cle)).isNotEmpty() } == true }
            .map { it.cle }
            .toSet()
        try {
            worker.execute {
                val resultat = runCatching { lire() }
                resultat.exceptionOrNull()?.let { erreur ->
                    Erreurs.noter("marvin", "relire l'historique corrigé", erreur)
                }
                // On failure the current rows stay as they are.
                val relues = resultat.getOrNull() ?: return@execute
                activity.runOnUiThread { appliquerRelecture(relues, lignes) }
            }
        } catch (_: RejectedExecutionException) { /* page détachée */ }
    }

    /**
     * TV and replay rows have no correction key, so a reread never replaces them.
     */
    private fun cleCrayon(ligne: LigneHisto): String? = when (ligne.type) {
        RegleHistorique.Type.FILM -> ListesApresCorrection.cle("MOVIE", ligne.entree.id)
        RegleHistorique.Type.SERIE -> ListesApresCorrection.cle("SERIES", ligne.entree.id)
        else -> null
    }

    /**
     * Rows missing from `relues` keep their old value, and new rows found in `relues` are not
     * added. The focused index and side are captured before `dessiner` recreates every view, then
     * focus is restored to the same index.
     */
    private fun appliquerRelecture(relues: List<LigneHisto>, cles: Set<String>) {
        if (liberee) return
        val par = relues.associateBy { it.cle }
        for (i in toutes.indices) {
            val rue = par[toutes[i].cle] ?: continue
            if (toutes[i].cle in cles) toutes[i] = rue
        }
        val focusCle = boutons.indexOfFirst { it.first.hasFocus() }.takeIf { it >= 0 }
        val focusFin = boutons.indexOfFirst { it.second.hasFocus() }.takeIf { it >= 0 }
        dessiner()
        when {
            focusCle != null -> focusLigne(focusCle, true)
            focusFin != null -> focusLigne(focusFin, false)
        }
    }

    private fun appliquerRetraitsEchus() {
        // Only entries whose delay has passed are deleted; ones still undoable stay pending.
        effacer(retraits.echus(System.currentTimeMillis()).map { it.element })
        rafraichirAide()
    }

    /**
     * Returns false when nothing is undoable. Otherwise the row goes back at its former index,
     * clamped because `toutes` may have shrunk since: a row removed at index 7 from a list now
     * holding 5 goes back at index 5, the end.
     */
    internal fun annuler(): Boolean {
        val retire = retraits.annulerDernier(System.currentTimeMillis()) ?: return false
        toutes.add(retire.position.coerceIn(0, toutes.size), retire.element)
        message.fermer()
        dessiner()
        // The restored row may be hidden by the current filter, in which case focus goes to the
        // first row.
        val focus = affichees.indexOf(retire.element).takeIf { it >= 0 } ?: 0
        focusLigne(focus, true)
        return true
    }

    /**
     * Rebuilds every view on each call. `boutons.size` is passed as the row index so that indexes
     * run on across day headers and match `affichees`.
     */
    internal fun dessiner() {
        liste.removeAllViews()
        boutons.clear()
        val selection = RegleHistorique.filtrer(toutes, filtre) { it.type }
        val jours = RegleHistorique.parJour(selection, System.currentTimeMillis(), TimeZone.getDefault()) {
            it.entree.watchedAt
        }
        affichees = jours.flatMap { it.lignes }
        if (affichees.isEmpty()) {
            liste.addView(v.texte(28, MarvinCouleurs.texteGris, false, 3).apply {
                // The replay filter has its own empty message; every other filter shares the
                // generic one.
                text = if (filtre == RegleHistorique.Filtre.REPLAY) {
                    t("Aucun replay dans l’historique pour l’instant.")
                } else {
                    t("Rien ici pour l’instant : ce que vous regardez apparaîtra dans cette liste.")
                }
                setPadding(0, v.px(40), 0, 0)
            })
            return
        }
        jours.forEach { medias ->
            liste.addView(v.texte(28, MarvinCouleurs.texte, true).apply {
                text = titreJour(medias.jour, medias.debutJour)
                setPadding(0, v.px(26), 0, v.px(14))
            })
            medias.lignes.forEach { ligne ->
                val (vue, paire) = ligneVue(ligne, boutons.size)
                boutons += paire
                liste.addView(vue, LinearLayout.LayoutParams(MATCH_PARENT, v.px(112)).apply { bottomMargin = v.px(12) })
            }
        }
    }

    /**
     * An index with no row, including any index on an empty list, moves focus to the filter bar
     * instead.
     */
    internal fun focusLigne(index: Int, regarder: Boolean): Boolean {
        val bouton = boutons.getOrNull(index) ?: return barre.focusFiltre()
        return (if (regarder) bouton.first else bouton.second).requestFocus()
    }

    override val view: View? get() = gabarit.view
    override var keepWhileDetached: Boolean = false
    /**
     * Back on any view other than the first row or the filter bar scrolls to the top and focuses
     * the first row, consuming the key. In every other case the host handles it.
     */
    override fun handleKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            val focused = activity.currentFocus ?: return false
            val premier = boutons.firstOrNull()?.first ?: return false
            if (focused != premier && !barre.contient(focused)) {
                // Retour ramène d'abord au début de la liste.
                defile.scrollTo(0, 0)
                return premier.requestFocus()
            }
        }
        return false
    }
    override fun lecteurOuvert(): Boolean = false
    /**
     * The undo message closes here, so pending removals are finalised now rather than waiting for
     * the timer.
     */
    override fun onHostPause() {
        handler.removeCallbacks(appliquerEchus)
        effacer(retraits.tous().map { it.element })
        message.fermer()
    }

    internal fun ouvrir(ligne: LigneHisto) {
        // Remembered so that `restoreLastContentFocus` can return to this row.
        derniereCle = ligne.cle
        when (ligne.type) {
            RegleHistorique.Type.TV, RegleHistorique.Type.REPLAY -> actions.chaine(ligne.entree.id)
            RegleHistorique.Type.FILM -> actions.film(ligne.entree.id)
            RegleHistorique.Type.SERIE -> actions.serie(ligne.entree.id, ligne.entree.episodeId)
        }
    }

    override fun release() {
        // Repeated calls do nothing, since the detach listener and the host may both release the
        // page.
        if (liberee) return
        liberee = true
        handler.removeCallbacksAndMessages(null)
        // Les retraits encore annulables deviennent définitifs.
        effacer(retraits.tous().map { it.element })
        images.release()
        worker.shutdown()
    }

    override fun requestInitialFocus() {
        // Posted so it runs after layout; with no row to focus, the filter bar takes focus.
        gabarit.view.post {
            if (!liberee && !focusLigne(0, true)) barre.focusFiltre()
        }
    }

    override fun restoreLastContentFocus(): Boolean {
        relireApresCorrection()
        // If the last opened row is no longer drawn, for example after a filter change, the first
        // row is focused.
        val index = affichees.indexOfFirst { it.cle == derniereCle }.takeIf { it >= 0 }
        return if (index != null) focusLigne(index, true) else focusLigne(0, true)
    }

    /**
     * The screen index decides where focus goes next, and the index in `toutes` is saved so an
     * undo can restore the row to its place. A row already gone from `toutes` is ignored.
     */
    internal fun retirer(ligne: LigneHisto, regarder: Boolean) {
        val indexAffiche = affichees.indexOf(ligne)
        val indexToutes = toutes.indexOf(ligne)
        if (indexToutes < 0) return
        toutes.removeAt(indexToutes)
        retraits.retirer(ligne, indexToutes, System.currentTimeMillis())
        dessiner()
        val suivant = RetraitsEnAttente.indexApresRetrait(affichees.size, indexAffiche)
        // A null result from `indexApresRetrait` sends focus to the filter bar.
        if (suivant == null) {
            barre.focusFiltre()
        } else {
            focusLigne(suivant, regarder)
        }
        message.montrer(ligne.titre, 5000L) { annuler() }
        // Le retrait devient définitif juste après la fermeture du message.
        handler.removeCallbacks(appliquerEchus)
        // The 5050 ms delay outlasts the 5000 ms message. Each removal restarts the timer, so
        // rapid removals are all finalised together once the last message has closed.
        handler.postDelayed(appliquerEchus, 5050L)
    }
}

internal fun aidesFiltres(index: Int, options: List<String>) = listOf(
    Aide(Touche.GAUCHE_DROITE, t("Choisir un filtre")),
    Aide(Touche.OK, f("Afficher « %1\$s »", options[index])),
    Aide(Touche.BAS, t("La liste")),
    Aide(Touche.RETOUR, t("Accueil")),
)
