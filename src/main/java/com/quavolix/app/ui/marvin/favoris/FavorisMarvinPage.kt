/*
 * Builds and drives the favourites screen: a filter bar above a scrolling list of favourite
 * channels, movies and series, whose data is read on a worker thread and drawn on the main thread.
 * charger and relireApresCorrection run lire on the worker and copy its result into the chaines,
 * films and series lists, which dessiner turns into focusable views registered in cases. In edit
 * mode a favourite is picked, moved with deplacer and dropped, and the drop saves the new order. A
 * removal leaves the lists at once but is written to FavoriteStore only when its undo window ends,
 * the host pauses or the page is released. List and view state change on the main thread, while
 * store writes go through tache.
 */
package com.quavolix.app.ui.marvin.favoris

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.favorites.FavoriteStore
import com.quavolix.app.fiche.ListesApresCorrection
import com.quavolix.app.history.HistoryStore
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ResumeStore
import com.quavolix.app.profils.Profils
import com.quavolix.app.titres.TitreAffiche
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.tv.TvListOrder
import com.quavolix.app.tv.TvOrganizationStore
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.marvin.Aide
import com.quavolix.app.ui.marvin.IconeMarvin
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinGabarit
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.PageMarvin
import com.quavolix.app.ui.marvin.RegleAccueil
import com.quavolix.app.ui.marvin.Touche
import com.quavolix.app.ui.marvin.filPageMarvin
import com.quavolix.app.ui.marvin.historique.RegleHistorique
import com.quavolix.app.ui.marvin.listes.ActionsListesMarvin
import com.quavolix.app.ui.marvin.listes.BarreFiltres
import com.quavolix.app.ui.marvin.listes.MessageRetrait
import com.quavolix.app.ui.marvin.listes.RetraitsEnAttente
import org.json.JSONArray
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.RejectedExecutionException

/**
 * La page Favoris : les chaînes, films et séries favoris, filtrables, que le
 * mode modification permet de retirer ou de réordonner.
 */
class FavorisMarvinPage(
    internal val activity: Activity,
    internal val profile: ConnectionProfile,
    private val catalog: CatalogStore,
    manager: EpgManager,
    private val history: HistoryStore,
    internal val actions: ActionsListesMarvin,
) : PageMarvin {
    internal val v = MarvinVues(activity)
    /**
     * Provider key that scopes the favourites, resume positions, history and saved orders, and
     * labels the template's location.
     */
    internal val fournisseur = catalog.providerKey(profile)

    private val organisation = TvOrganizationStore(activity)
    private val tv = TvRepository(catalog, manager, organization = organisation)
    private val favoris = FavoriteStore(activity, fournisseur)

    /**
     * Preferences holding the saved movie and series orders, one JSON array of ids per key of the
     * form provider|KIND.
     */
    private val ordres = Profils.prefs(activity, PREFS)

    internal val images = RemoteImageLoader(profile.serverUrl)

    /**
     * Runs every read and store write off the main thread; once it stops accepting work, each
     * caller catches the rejection.
     */
    private val worker = filPageMarvin()
    private val repereCorrections = ListesApresCorrection.Repere()

    override val view: View get() = gabarit.view

    /**
     * When true, detaching the view from its window leaves the page alive instead of releasing it.
     */
    override var keepWhileDetached = false

    /**
     * Set once by release; posted callbacks and worker results check it and do nothing once the
     * page is gone.
     */
    @Volatile private var released = false

    private val handler = Handler(Looper.getMainLooper())

    internal val gabarit: MarvinGabarit

    internal val contenu: LinearLayout

    internal val defile: ScrollView

    internal val message: MessageRetrait

    /**
     * Removals not yet written to the store, each kept with its former list index and removal time
     * so annuler can put it back in place.
     */
    private val retraits = RetraitsEnAttente<Any>()

    /**
     * Writes only the removals whose undo window has passed at the time it runs, leaving newer
     * ones pending.
     */
    private val appliquerEchus = Runnable { effacer(retraits.echus(System.currentTimeMillis()).map { it.element }) }

    /**
     * Favourites per type in display order; deplacer, retirer and annuler change them in memory
     * and charger replaces them wholesale.
     */
    internal val chaines = ArrayList<ChaineFav>()

    internal val films = ArrayList<TitreFav>()

    internal val series = ArrayList<TitreFav>()

    internal var filtre = RegleFavoris.Filtre.TOUT

    internal lateinit var barre: BarreFiltres

    /**
     * Focusable view of each displayed favourite by cle; insertion order makes the first entry the
     * target of focusPremiere.
     */
    internal val cases = LinkedHashMap<String, View>()

    /**
     * Channel views indexed by channel position, so chiffre can focus the n-th channel directly.
     */
    internal val casesChaines = ArrayList<View>()

    internal val croix = HashMap<String, View>()

    internal var modifier = false

    /**
     * cle of the favourite picked for moving in edit mode, or null; OK on the same favourite again
     * drops it and saves the order.
     */
    internal var prise: String? = null

    /**
     * cle of the last favourite opened, picked or dropped, used to bring focus back to it after a
     * redraw or a return to the page.
     */
    internal var derniereCle: String? = null

    // Saisie directe d'une chaine par sa position (cf. chiffre). Les pauses
    // sont mesurees en SystemClock.uptimeMillis.
    private var tampon = ""

    /**
     * uptimeMillis of the previous digit; a gap of more than 1.5 s clears the digit buffer.
     */
    private var tamponA = 0L

    /**
     * Every view is built before charger runs, because its result draws into contenu and may hand
     * focus to barre.
     */
    init {
        gabarit =
            MarvinGabarit(
                v,
                onglets = listOf(Tr.t("Accueil"), Tr.t("Mes favoris")),
                emplacement = fournisseur,
            )

        contenu =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                clipChildren = false
                clipToPadding = false
            }
        defile =
            ScrollView(activity).apply {
                isVerticalScrollBarEnabled = false
                clipChildren = false
                clipToPadding = false
            }

        message = MessageRetrait(v)

        // Labels follow the declaration order of Filtre, since the selection callback maps index i
        // straight to Filtre.values()[i].
        val filtres = listOf(Tr.t("Tout"), Tr.t("Chaînes"), Tr.t("Films"), Tr.t("Séries"))
        barre =
            BarreFiltres(
                v,
                Tr.t("Vos favoris sur"),
                profile.name.ifBlank { Tr.t("votre abonnement") },
                filtres,
                Tr.t("Modifier mes favoris"),
                IconeMarvin.Forme.CRAYON,
                { i ->
                    filtre = RegleFavoris.Filtre.values()[i]
                    // A filter change drops any pending pick, redraws and moves focus to the first
                    // visible favourite.
                    prise = null
                    dessiner()
                    focusPremiere()
                },
                { basculerModifier() },
                { i -> aideFiltres(i, filtres) },
                {
                    // The OK hint on the edit button reflects the current mode, so it must be read
                    // when the hints are requested, not once at construction.
                    listOf(
                        Aide(Touche.OK, Tr.t(if (modifier) "Terminer" else "Retirer ou déplacer mes favoris")),
                        Aide(Touche.GAUCHE, Tr.t("Filtres")),
                        Aide(Touche.RETOUR, Tr.t("Accueil")),
                    )
                },
                { aides -> gabarit.aide.montrer(aides) },
                { focusPremiere() },
            )

        // The filter bar keeps a fixed 66 px height while the scroll view takes all remaining
        // height through its weight of 1.
        val page =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                clipChildren = false
                clipToPadding = false
                addView(barre.view, LinearLayout.LayoutParams(MATCH_PARENT, v.px(66)))
                defile.addView(
                    contenu,
                    ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
                )
                addView(
                    defile,
                    LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply {
                        topMargin = v.px(12)
                    },
                )
            }
        gabarit.contenu.addView(page, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The undo message is placed on the template content, above the scrolling list.
        message.poser(gabarit.contenu)

        // Placeholder shown until the first load has been drawn.
        contenu.addView(
            v.texte(28, MarvinCouleurs.texteGris).apply {
                text = Tr.t("Chargement…")
            },
        )

        // Detachee de la fenetre, la page se libere, sauf si keepWhileDetached
        // la garde.
        gabarit.view.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = Unit

                override fun onViewDetachedFromWindow(view: View) {
                    // Without keepWhileDetached, leaving the window releases the page for good:
                    // the worker stops and pending removals are written.
                    if (!keepWhileDetached) release()
                }
            },
        )
        // Loading starts last, once every view the result will use exists.
        charger()
    }

    override fun lecteurOuvert(): Boolean = false

    override fun requestInitialFocus() {
        // Posted so focus is requested after the pending layout; it tries the last used favourite,
        // then the first one, then the filter bar.
        view.post {
            if (released) return@post
            if (focusCle(derniereCle)) return@post
            if (focusPremiere()) return@post
            barre.focusFiltre()
        }
    }

    override fun restoreLastContentFocus(): Boolean {
        // The refresh of corrected titles is asynchronous; focus is restored at once on the
        // current views and kept by the refresh when it redraws.
        relireApresCorrection()
        return focusCle(derniereCle) || focusPremiere()
    }

    override fun onHostPause() {
        // Leaving the foreground writes every pending removal at once and cancels the timer, so
        // nothing stays undoable or unsaved while paused.
        handler.removeCallbacks(appliquerEchus)
        effacer(retraits.tous().map { it.element })
        message.fermer()
    }

    override fun release() {
        if (released) return
        released = true
        // Pending removals are handed to effacer before the worker is shut down, so their writes
        // are submitted while it still accepts tasks.
        handler.removeCallbacksAndMessages(null)
        effacer(retraits.tous().map { it.element })
        images.release()
        worker.shutdown()
    }

    private fun charger() {
        // If the worker is already stopped, execute throws and nothing is loaded.
        try {
            worker.execute {
                val donnees =
                    runCatching { lire() }
                        .onFailure { Erreurs.noter("marvin", "lire les favoris", it) }
                // On a read failure the lists keep their previous contents, yet the page is still
                // drawn and focused so the placeholder goes away.
                activity.runOnUiThread {
                    if (released) return@runOnUiThread
                    donnees.onSuccess { lues ->
                        chaines.clear()
                        chaines.addAll(lues.first)
                        films.clear()
                        films.addAll(lues.second)
                        series.clear()
                        series.addAll(lues.third)
                    }
                    dessiner()
                    requestInitialFocus()
                }
            }
        } catch (e: RejectedExecutionException) {
            // Page deja liberee : rien a charger.
        }
    }

    /** Relit le catalogue pour les titres changes par une correction appliquee. */
    private fun relireApresCorrection() {
        // Returns early when no correction has been applied since the last check, so most returns
        // to the page cost no read.
        if (!repereCorrections.aVoir()) return
        val touches =
            (films + series)
                .flatMap { fav ->
                    val type = if (fav.kind == CatalogKind.MOVIE) "MOVIE" else "SERIES"
                    fav.ids.map { ListesApresCorrection.cle(type, it) }
                }
        // Skips the read when no applied correction touches one of these favourites' ids.
        if (!ListesApresCorrection.aRelire(repereCorrections, touches)) return
        // Collects the cle of each movie or series favourite that has at least one corrected id;
        // only those are replaced after the read.
        val aRelire =
            (films + series)
                .filter { fav ->
                    val type = if (fav.kind == CatalogKind.MOVIE) "MOVIE" else "SERIES"
                    ListesApresCorrection.corrigees(fav.ids.map { ListesApresCorrection.cle(type, it) }).isNotEmpty()
                }.map { cle(it) }
                .toSet()
        try {
            worker.execute {
                val lues =
                    runCatching { lire() }
                        .onFailure { Erreurs.noter("marvin", "relire les favoris corrigés", it) }
                        .getOrNull() ?: return@execute
                activity.runOnUiThread {
                    if (released) return@runOnUiThread
                    // Entries are replaced in place, so user order and positions survive; a
                    // favourite missing from the new read keeps its old entry.
                    val favorisLus = (lues.second + lues.third).associateBy { cle(it) }
                    listOf(films, series).forEach { liste ->
                        for (i in liste.indices) {
                            val fav = liste[i]
                            val nouveau = favorisLus[cle(fav)]
                            if (cle(fav) in aRelire && nouveau != null) liste[i] = nouveau
                        }
                    }
                    // The focused favourite is remembered before the redraw, because dessiner
                    // rebuilds the views and focus would otherwise be lost.
                    val gardee = cases.entries.firstOrNull { (_, case) -> case.hasFocus() }?.key
                    dessiner()
                    if (gardee != null) focusCle(gardee)
                }
            }
        } catch (e: RejectedExecutionException) {
            // Page deja liberee : rien a relire.
        }
    }

    /**
     * Lit les chaines, films et series favoris. Ne touche pas a l'interface.
     */
    private fun lire(): Triple<List<ChaineFav>, List<TitreFav>, List<TitreFav>> {
        // Channel favourites are resolved by external id, then arranged by the organisation
        // store's channel order.
        val chaines = tv.organize(profile, favoris.items(CatalogKind.LIVE) { id: String -> tv.findByExternalId(profile, id) })
        // Une erreur de lecture des programmes ne doit pas vider la page :
        // les chaînes s'affichent alors sans programme.
        val programmes = runCatching { tv.currentProgramsFew(profile, chaines) }
            .onFailure { Erreurs.noter("marvin", "lire les programmes des favoris", it) }
            .getOrDefault(emptyMap())
        // A blank programme title becomes null, and a channel without a programme entry gets null
        // title and times.
        val entreesChaines =
            chaines.map { chaine ->
                ChaineFav(
                    chaine,
                    NomChaine.affiche(chaine),
                    programmes[chaine.externalId]?.title?.takeIf(String::isNotBlank),
                    programmes[chaine.externalId]?.startMillis,
                    programmes[chaine.externalId]?.endMillis,
                )
            }
        // Resume positions, durations and watched flags supply each title's progress.
        val riens = ResumeStore(activity, fournisseur)
        // Historique des séries, par identifiant de série.
        val dernieres = history.series(fournisseur).associateBy { it.id }
        val films = lireTitres(riens, dernieres, CatalogKind.MOVIE)
        val series = lireTitres(riens, dernieres, CatalogKind.SERIES)
        return Triple(entreesChaines, films, series)
    }

    /**
     * Lit les favoris d'un type regroupés par titre et année (une entrée pour
     * toutes les versions, d'après la première), avec leur avancement, dans
     * l'ordre gardé pour ce type.
     */
    private fun lireTitres(
        riens: ResumeStore,
        dernieres: Map<String, HistoryStore.Entry>,
        kind: CatalogKind,
    ): List<TitreFav> {
        // Versions are grouped by trimmed lowercase name plus year, e.g. "Dune " and "dune", both
        // 2021, give key "dune|2021" and one entry carrying both ids; the first version supplies
        // id, name and image.
        val versionsParTitre =
            favoris.items(kind) { id: String -> catalog.presentationItem(fournisseur, kind, id) }
                .groupBy { it.name.trim().lowercase(Locale.ROOT) + "|" + it.year.orEmpty() }
                .map { (_, versions) -> versions.first() to versions.map { it.externalId } }
        val lus =
            versionsParTitre.map { (item, ids) ->
                if (kind == CatalogKind.MOVIE) {
                    // Movie progress comes from the last child recorded for the first version when
                    // there is one, otherwise from that version itself.
                    val dernier = riens.lastChild("MOVIE", item.externalId)
                    val pos = riens.position("MOVIE", dernier ?: item.externalId)
                    val av = RegleHistorique.avancement(pos, riens.duration("MOVIE", dernier ?: item.externalId), riens.isWatched("MOVIE", dernier ?: item.externalId))
                    TitreFav(
                        kind,
                        item.externalId,
                        ids,
                        TitreAffiche.filmDeVersions(ids, item.name),
                        item.imageUrl,
                        RegleFavoris.etatFilm(pos, riens.isWatched("MOVIE", dernier ?: item.externalId)),
                        av.minutesRestantes,
                        av.fraction?.takeIf { pos > 0 },
                        null,
                        null,
                        false,
                    )
                } else {
                    // A series' episode comes from its history entry when present, otherwise from
                    // the last child in the resume store; with neither, position and duration are
                    // 0.
                    val reference = dernieres[item.externalId]
                    val episode = reference?.episodeId ?: riens.lastChild("SERIES", item.externalId)
                    val position = episode?.let { riens.position("EPISODE", it) } ?: 0L
                    val av =
                        RegleHistorique.avancement(
                            position,
                            episode?.let { riens.duration("EPISODE", it) } ?: 0L,
                            false,
                        )
                    TitreFav(
                        kind,
                        item.externalId,
                        ids,
                        TitreAffiche.serieDeVersions(ids, item.name),
                        item.imageUrl,
                        when {
                            // A series counts as in progress as soon as it has a history entry,
                            // whatever its episode's position.
                            reference != null -> RegleFavoris.EtatFilm.EN_COURS
                            else -> RegleFavoris.EtatFilm.PAS_VU
                        },
                        av.minutesRestantes,
                        av.fraction,
                        RegleHistorique.episode(reference?.episodeLabel),
                        episode,
                        RegleFavoris.nouvelEpisode(reference?.watchedAt, RegleAccueil.dateAjout(item.lastModified)),
                    )
                }
            }
        // The saved order for this type is applied to the titles by their id.
        return RegleFavoris.ordonner(lus, { it.id }, ordre(kind))
    }

    private fun ordre(kind: CatalogKind): List<String> =
        runCatching {
            // Key example: provider P and movies give "P|MOVIE". Missing data gives "[]" and an
            // empty list; unreadable JSON is logged and also yields an empty list.
            val tableau = JSONArray(ordres.getString("$fournisseur|${kind.name}", "[]"))
            (0 until tableau.length()).map(tableau::getString)
        }.onFailure { Erreurs.noter("marvin", "lire l'ordre des favoris", it) }
            .getOrDefault(emptyList())

    private fun garderOrdre(
        kind: CatalogKind,
        ordre: List<String>,
    ) {
        // The write uses apply, so it is asynchronous; a backup is scheduled after every order
        // change.
        ordres.edit().putString("$fournisseur|${kind.name}", JSONArray(ordre).toString()).apply()
        BackupCoordinator.schedule(activity)
    }

    private fun enregistrerOrdre(fav: Any) {
        // Movies and series save their whole in-memory id order in preferences; channels save
        // theirs in the organisation store.
        when (fav) {
            is TitreFav -> garderOrdre(fav.kind, (if (fav.kind == CatalogKind.MOVIE) films else series).map { it.id })
            is ChaineFav -> {
                // The channel order is copied on the calling thread so the worker never reads the
                // live list.
                val ordre = chaines.map { it.item.externalId }
                tache {
                    val rangement: TvListOrder = organisation.read(fournisseur, "channels")
                    // The current full channel order is rebuilt from the stored arrangement, so
                    // the favourites' new order is merged into it rather than replacing it.
                    val actuel =
                        rangement.apply(tv.channels(profile, null), { it.externalId }, true)
                            .map { it.externalId }
                    organisation.save(
                        fournisseur,
                        "channels",
                        RegleFavoris.ordreChaines(rangement, actuel, ordre),
                    )
                }
            }
        }
    }

    /**
     * Writes removals through tache, so the store is never touched on the main thread while the
     * worker runs.
     */
    private fun effacer(favoris: List<Any>) {
        if (favoris.isEmpty()) return
        tache {
            for (fav in favoris) {
                when (fav) {
                    is ChaineFav -> {
                        // toggle flips membership, so the contains check keeps an already removed
                        // favourite from being added back.
                        if (this.favoris.contains(CatalogKind.LIVE, fav.item.externalId)) {
                            this.favoris.toggle(CatalogKind.LIVE, listOf(fav.item.externalId))
                        }
                    }

                    is TitreFav -> {
                        // Only ids still stored are toggled, so every version of a title is
                        // removed without re-adding any; with none left, nothing is written.
                        val ids = fav.ids.filter { this.favoris.contains(fav.kind, it) }.ifEmpty { null }
                        if (ids != null) this.favoris.toggle(fav.kind, ids)
                    }
                }
            }
        }
    }

    /**
     * Each store write is wrapped so a failure is logged instead of killing the worker thread.
     */
    private fun tache(execution: () -> Unit) {
        val enregistrement =
            Runnable {
                runCatching { execution() }
                    .onFailure { Erreurs.noter("marvin", "enregistrer les favoris", it) }
            }
        try {
            worker.execute(enregistrement)
        } catch (e: RejectedExecutionException) {
            // After the worker has stopped, the write runs inline on the calling thread so
            // removals and orders are still saved.
            enregistrement.run()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun listeDe(fav: Any): MutableList<Any>? =
        when (fav) {
            is ChaineFav -> chaines as MutableList<Any>
            is TitreFav -> if (fav.kind == CatalogKind.MOVIE) films as MutableList<Any> else series as MutableList<Any>
            else -> null
        }

    /**
     * Builds the key used by cases, prise and derniereCle, e.g. "LIVE:42" for a channel or
     * "MOVIE:17" for a movie; any other object gives "".
     */
    internal fun cle(fav: Any): String =
        when (fav) {
            is ChaineFav -> "LIVE:${fav.item.externalId}"
            is TitreFav -> "${fav.kind.name}:${fav.id}"
            else -> ""
        }

    /**
     * Toggling edit mode drops any pick, renames the button and redraws, then keeps focus on the
     * last used favourite when it is still shown.
     */
    private fun basculerModifier() {
        modifier = !modifier
        prise = null
        barre.nomBouton(if (modifier) Tr.t("Terminer") else Tr.t("Modifier mes favoris"))
        dessiner()
        if (!focusCle(derniereCle)) focusPremiere()
    }

    internal fun deplacer(
        fav: Any,
        delta: Int,
    ): Boolean {
        // Always returns true so the key is consumed even when nothing can move, such as at either
        // end of the list; the new order stays in memory until the drop.
        val liste = listeDe(fav) ?: return true
        val ordre = liste.map(::cle)
        val nouvelOrdre = RegleFavoris.deplacer(ordre, cle(fav), delta)
        if (nouvelOrdre == ordre) return true
        // The list is rebuilt from the new key order, so its elements stay the same objects and
        // only their positions change.
        val parCle = liste.associateBy(::cle)
        liste.clear()
        nouvelOrdre.mapNotNull(parCle::get).forEach(liste::add)
        dessiner()
        focusCle(cle(fav))
        return true
    }

    internal fun retirer(fav: Any) {
        val liste = listeDe(fav) ?: return
        // A favourite no longer in its list, for instance one already removed, is ignored.
        val index = liste.indexOf(fav).takeIf { it >= 0 } ?: return
        // The screen order before removal gives the removed favourite's position, from which
        // indexApresRetrait picks the favourite that takes focus, or null for the filter bar.
        val ordreAvant = ordreEcran()
        val index1Apres = ordreAvant.indexOf(cle(fav))
        liste.removeAt(index)
        retraits.retirer(fav, index, System.currentTimeMillis())
        dessiner()
        val ordreApres = ordreEcran()
        RetraitsEnAttente.indexApresRetrait(ordreApres.size, index1Apres)?.let {
            focusCle(ordreApres[it.toInt()])
        } ?: barre.focusFiltre()
        // The undo message lasts 5 s and undoing runs annuler.
        message.montrer(if (fav is ChaineFav) fav.nom else (fav as TitreFav).titre, 5000L) { annuler() }
        handler.removeCallbacks(appliquerEchus)
        // The timer fires 50 ms after the message ends; cancelling it first keeps one pending run,
        // which commits every removal expired by then.
        handler.postDelayed(appliquerEchus, 5_050L)
    }

    internal fun annuler(): Boolean {
        // Returns false when no removal can still be undone, so the caller may handle the key
        // itself.
        val pris = retraits.annulerDernier(System.currentTimeMillis()) ?: return false
        val liste = listeDe(pris.element) ?: return false
        // The index is clamped because the list may have shrunk since, e.g. an entry removed at
        // index 3 from a list now holding 2 items goes back at index 2.
        liste.add(pris.position.coerceIn(0, liste.size), pris.element)
        message.fermer()
        dessiner()
        focusCle(cle(pris.element))
        return true
    }

    /**
     * The opened favourite's cle is recorded first so focus returns to it when the page is shown
     * again.
     */
    internal fun ouvrirChaine(fav: ChaineFav) {
        derniereCle = cle(fav)
        actions.chaine(fav.item.externalId)
    }

    internal fun ouvrirTitre(fav: TitreFav) {
        derniereCle = cle(fav)
        if (fav.kind == CatalogKind.MOVIE) {
            actions.film(fav.id)
        } else {
            actions.serie(fav.id, fav.episodeId)
        }
    }

    /** Prend un favori a deplacer, ou le pose et enregistre le nouvel ordre. */
    internal fun prendreOuPoser(fav: Any) {
        val cle = cle(fav)
        // OK on the picked favourite drops it and saves the order; OK on another favourite moves
        // the pick to it without saving anything.
        if (prise == cle) {
            prise = null
            enregistrerOrdre(fav)
        } else {
            prise = cle
        }
        derniereCle = cle
        dessiner()
        focusCle(cle)
    }

    /** Chiffres de telecommande (0 a 9) : saisie directe d'une chaine par position. */
    internal fun chiffre(chiffre: Int): Boolean {
        val now = SystemClock.uptimeMillis()
        // The buffer is cleared when more than 1.5 s passed since the previous digit, so a new
        // entry never extends a stale one.
        if (now - tamponA > 1_500L) tampon = ""
        tamponA = now
        val saisie = RegleFavoris.saisir(tampon, chiffre, chaines.size)
        tampon = saisie.tampon
        // A digit that selects no channel yet is still consumed and only updates the buffer.
        val cible = saisie.cible ?: return true
        // Saisir sur un filtre ou la chaine n'est pas affichee bascule sur
        // Chaines : sinon le focus sauterait sans que rien ne bouge a l'ecran.
        val rangeeVisible =
            filtre == RegleFavoris.Filtre.TOUT &&
                cible >= RegleFavoris.rangeeChaines(chaines.size).montrees
        if (rangeeVisible || filtre == RegleFavoris.Filtre.FILMS || filtre == RegleFavoris.Filtre.SERIES) {
            barre.choisir(RegleFavoris.Filtre.CHAINES.ordinal, false)
            filtre = RegleFavoris.Filtre.CHAINES
            dessiner()
        }
        // getOrNull leaves focus where it is when the target has no view.
        casesChaines.getOrNull(cible)?.requestFocus()
        return true
    }

    internal fun focusCle(cle: String?): Boolean {
        if (cle == null) return false
        val vue = cases[cle] ?: return false
        return vue.requestFocus()
    }

    /**
     * Falls back to the filter bar when no favourite is displayed.
     */
    internal fun focusPremiere(): Boolean = cases.values.firstOrNull()?.requestFocus() ?: barre.focusFiltre()

    override fun handleKeyEvent(event: KeyEvent): Boolean {
        // Digits are consumed on both press and release when channels exist, but act only on
        // press.
        if (event.keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 && chaines.isNotEmpty()) {
            if (event.action == KeyEvent.ACTION_DOWN) chiffre(event.keyCode - KeyEvent.KEYCODE_0)
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            // Back first drops a pick, which saves the order; next it leaves edit mode; next it
            // returns to the All filter.
            val enPrise = prise
            if (enPrise != null) {
                (chaines.firstOrNull { cle(it) == enPrise } ?: films.firstOrNull { cle(it) == enPrise }
                    ?: series.firstOrNull { cle(it) == enPrise })
                    ?.let { prendreOuPoser(it) }
                return true
            }
            if (modifier) {
                basculerModifier()
                return true
            }
            if (filtre != RegleFavoris.Filtre.TOUT) {
                barre.choisir(RegleFavoris.Filtre.TOUT.ordinal, true)
                return true
            }
        }
        // Unhandled keys, including Back on the All filter outside edit mode, go back to the host.
        return false
    }

    private companion object {
        const val PREFS = "quavolix_marvin_favoris"
    }
}

internal fun aideFiltres(i: Int, filtres: List<String>) =
    listOf(
        Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir un filtre")),
        Aide(Touche.OK, Tr.f("Afficher « %1\$s »", filtres[i])),
        Aide(Touche.BAS, Tr.t("Mes favoris")),
        Aide(Touche.RETOUR, Tr.t("Accueil")),
    )
