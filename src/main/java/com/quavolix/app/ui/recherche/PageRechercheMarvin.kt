/*
 * Wraps a search page in the Marvin template: it builds a PageRechercheLoupe whose callbacks send
 * film, series and channel picks to the list actions and send actor picks back into an actor
 * search, then places the page's view in the template's content area. Recent search terms are kept
 * per provider key in preferences as a JSON array, updated through the page's surRecherche hook
 * and redrawn as clickable chips handed to page.sousAvant. A global focus listener, added while
 * the template view is attached, shows key help for whatever gains focus. Detaching the view also
 * releases the page unless keepWhileDetached is set.
 */
package com.quavolix.app.ui.recherche

import android.app.Activity
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.profils.Profils
import com.quavolix.app.recherche.Partie
import com.quavolix.app.recherche.Personne
import com.quavolix.app.recherche.RegleEmission
import com.quavolix.app.recherche.Resultat
import com.quavolix.app.recherche.SessionRecherche
import com.quavolix.app.recherche.Trouve
import com.quavolix.app.ui.marvin.Aide
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinGabarit
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.PageMarvin
import com.quavolix.app.ui.marvin.Touche
import com.quavolix.app.ui.marvin.listes.ActionsListesMarvin
import org.json.JSONArray
import unnamed.ThemeColors

/**
 * La recherche façon Marvin : [PageRechercheLoupe] placée dans le gabarit,
 * avec l'aide des touches selon le focus et des pastilles « Dernières
 * recherches » gardées par fournisseur.
 */
class PageRechercheMarvin(
    activity: Activity,
    profile: ConnectionProfile,
    store: CatalogStore,
    manager: EpgManager,
    private val actions: ActionsListesMarvin,
    query: String? = null,
    acteur: Pair<String, String?>? = null,
    rappel: (String) -> Unit = {},
) : PageMarvin {

    private val vues = MarvinVues(activity)
    // The provider key is used both as the preference key for recent terms and for the actor title
    // lookup.
    private val fournisseur = store.providerKey(profile)

    private val gabarit = MarvinGabarit(vues, listOf(Tr.t("Accueil"), Tr.t("Rechercher")), fournisseur)

    // Les dernières recherches, en JSON, une entrée par fournisseur.
    private val prefs = Profils.prefs(activity, PREFS)
    // Chip container, emptied and rebuilt by dessinerPastilles; it is given to the page only when
    // there is at least one term.
    private val pastilles = ThemeColors.linearLayout(activity, 1)
    // In-memory copy of the saved terms; it is replaced whole on each search and written back
    // after each change.
    private var dernieres: List<String> = emptyList()
    // The actor callback passes along titles the page already has, so titresActeur can skip
    // reading them again.
    private val page = PageRechercheLoupe(
        activity,
        profile,
        store,
        manager,
        PageRechercheLoupe.Actions(
            { id -> actions.film(id) },
            { id -> actions.serie(id, null) },
            { id -> actions.chaine(id) },
            { nom, photo, titres -> chercherActeur(nom, photo, titres) },
            {},
        ),
        true,
        rappel,
    )

    // Held in a field so that the same listener instance can be removed on detach.
    private val surFocus = ViewTreeObserver.OnGlobalFocusChangeListener { _, view -> aide(view) }

    // While false, detaching the template view releases the page.
    override var keepWhileDetached = false
    private var libere = false

    override val view: View get() = gabarit.view

    // The page hooks are set and the chips drawn before the entry search below runs.
    init {
        page.detailActeurs = true
        page.surRecherche = { terme -> retenir(terme) }

        dernieres = lireDernieres()
        dessinerPastilles()

        // -1, -1 is MATCH_PARENT in both directions.
        gabarit.contenu.addView(page.view, FrameLayout.LayoutParams(-1, -1).apply {
            topMargin = vues.px(4)
        })

        gabarit.view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = v.viewTreeObserver.addOnGlobalFocusChangeListener(surFocus)
            override fun onViewDetachedFromWindow(v: View) {
                v.viewTreeObserver.removeOnGlobalFocusChangeListener(surFocus)
                if (!keepWhileDetached) release()
            }
        })

        // Entrée : un acteur lance la recherche de ses titres ; une saisie non
        // vide est écrite dans le champ puis cherchée ; sinon on reprend la page.
        when {
            // No titles are passed here, so titresActeur reads them from the search session.
            acteur != null -> chercherActeur(acteur.first, acteur.second)
            !query.isNullOrBlank() -> {
                page.entete.ecrire(query)
                page.chercher(query)
            }
            else -> page.reprendre(false)
        }
    }

    /** Montre l'aide des touches selon la vue qui vient de prendre le focus. */
    private fun aide(view: View?) {
        // A null view leaves the current help unchanged, as does any view that matches no case
        // below.
        if (view == null) return
        val e = page.entete
        when {
            view === e.champ -> gabarit.aide.montrer(
                Aide(Touche.OK, Tr.t("Ouvrir le clavier")),
                Aide(Touche.DROITE, Tr.t("Rechercher")),
                Aide(Touche.RETOUR, Tr.t("Accueil")),
            )
            view === e.bouton -> gabarit.aide.montrer(
                Aide(Touche.OK, Tr.t("Lancer la recherche")),
                Aide(Touche.BAS, Tr.t("Les résultats")),
                Aide(Touche.RETOUR, Tr.t("Accueil")),
            )
            view === e.nouvelleRecherche || view === e.micro -> gabarit.aide.montrer(
                Aide(Touche.OK, Tr.t("Choisir")),
                Aide(Touche.RETOUR, Tr.t("Accueil")),
            )
            // Header controls are matched first by identity; any other focused view inside the
            // results gets the result help.
            page.dansLesResultats(view) -> gabarit.aide.montrer(
                Aide(Touche.CROIX, Tr.t("Choisir un résultat")),
                Aide(Touche.GAUCHE, Tr.t("Tout à gauche : nouvelle recherche")),
                Aide(Touche.OK, Tr.t("Ouvrir")),
                Aide(Touche.RETOUR, Tr.t("Le champ")),
            )
        }
    }

    /** Cherche les titres d'un acteur ; [titres] déjà connus évitent de les relire. */
    private fun chercherActeur(nom: String, photo: String?, titres: List<Trouve>? = null) {
        // The page receives the actor's name and photo, and calls back with a session and a
        // progress callback to get the result.
        page.chercher(nom, Pair(nom, photo)) { recherche, avancer ->
            titresActeur(recherche, nom, photo, titres, avancer)
        }
    }

    private fun titresActeur(
        recherche: SessionRecherche,
        nom: String,
        photo: String?,
        titres: List<Trouve>?,
        avancer: (Partie) -> Unit,
    ): Resultat {
        // Given titles skip the session read; a failed read is logged and gives an empty list, so
        // the actor still shows with a count of zero.
        val trouves = titres ?: runCatching { recherche.titresActeur(fournisseur, nom) }
            .onFailure { Erreurs.noter("marvin", "lire les titres de l'acteur", it) }
            .getOrDefault(emptyList())
        // Progress is reported as channels, films, then series; no channels are ever returned for
        // an actor.
        avancer(Partie.CHAINES)
        avancer(Partie.FILMS)
        // A blank photo counts as missing; a failed photo lookup gives a null image.
        val image = photo?.takeIf { it.isNotBlank() } ?: runCatching { recherche.photo(nom) }.getOrNull()
        avancer(Partie.SERIES)
        val films = trouves.filter { it.genre == CatalogKind.MOVIE }
        val series = trouves.filter { it.genre == CatalogKind.SERIES }
        // The count covers only films and series: 3 movies, 2 series and 1 title of another kind
        // give 5, and the other title is dropped.
        return Resultat(emptyList(), listOf(Personne(nom, image, films.size + series.size)), films, series, 0L)
    }

    // A missing entry defaults to "[]"; unreadable JSON is logged and gives an empty list; blank
    // terms are dropped.
    private fun lireDernieres(): List<String> = runCatching {
        val arr = JSONArray(prefs.getString(fournisseur, "[]"))
        (0 until arr.length()).map { arr.getString(it) }.filter { !it.isBlank() }
    }.onFailure { Erreurs.noter("marvin", "lire les dernières recherches", it) }
        .getOrDefault(emptyList())

    // A failed save is only logged; the in-memory list and the chips are still updated.
    private fun retenir(terme: String) {
        dernieres = RegleEmission.dernieres(dernieres, terme)
        runCatching {
            prefs.edit().putString(fournisseur, JSONArray(dernieres).toString()).apply()
        }.onFailure { Erreurs.noter("marvin", "garder les dernières recherches", it) }
        dessinerPastilles()
    }

    private fun dessinerPastilles() {
        pastilles.removeAllViews()
        // With no terms the page gets a null block, so no heading or empty rows are shown.
        if (dernieres.isEmpty()) {
            page.sousAvant = null
            return
        }
        pastilles.addView(vues.texte(26, page.teintes.texte, true).apply {
            text = Tr.t("Dernières recherches")
        })
        // Rows are filled left to right up to this width; each chip is estimated as its text width
        // plus px(52). With px as identity, chips of 400, 300 and 250 give 400 then 700 in one
        // row, while 950 exceeds 900 and starts a second row.
        val largeur = vues.px(900)
        var rangee: LinearLayout? = null
        var restant = 0
        for (terme in dernieres) {
            val bouton = vues.texte(24, MarvinCouleurs.texte, true).apply {
                text = terme
                setPadding(vues.px(20), 0, vues.px(20), 0)
                gravity = Gravity.CENTER
                maxWidth = largeur
            }
            val largeurBouton = bouton.paint.measureText(terme).toInt() + vues.px(52)
            // Nouvelle rangée quand la largeur disponible est dépassée.
            if (rangee == null || restant + largeurBouton > largeur) {
                rangee = LinearLayout(vues.activity).apply { orientation = LinearLayout.HORIZONTAL; clipChildren = false; clipToPadding = false }
                pastilles.addView(rangee, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, vues.px(52),
                ).apply { topMargin = vues.px(12) })
                // A new row starts empty, so its first chip gets no start margin.
                restant = 0
            }
            vues.caseChoix(
                bouton,
                26,
                textes = listOf(Pair(bouton, { MarvinCouleurs.texte })),
                agrandissement = 1.08f,
                quandSurvol = { focus ->
                    if (focus) {
                        // The help names the term, so each chip shows its own search.
                        gabarit.aide.montrer(
                            Aide(Touche.OK, Tr.f("Chercher « %1\$s »", terme)),
                            Aide(Touche.CROIX, Tr.t("Choisir")),
                            Aide(Touche.RETOUR, Tr.t("Accueil")),
                        )
                    }
                },
            )
            // Same steps as an entry query: the term is written into the field, then searched.
            bouton.setOnClickListener {
                page.entete.ecrire(terme)
                page.chercher(terme)
            }
            rangee.addView(bouton, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT,
            ).apply { if (restant > 0) marginStart = vues.px(12) })
            // Only chip widths are counted here; the 12 px start margins are not included in the
            // fit test.
            restant += largeurBouton
        }
        page.sousAvant = pastilles
    }

    /**
     * Gauche sur le premier élément d'une rangée de résultats ramène au champ ;
     * Retour est confié à la page. Un lecteur ouvert reçoit toutes les touches.
     */
    override fun handleKeyEvent(event: KeyEvent): Boolean {
        // An open player gets every key before any handling here.
        if (page.hasOpenPlayer()) return page.handleKeyEvent(event)
        val courant = vues.activity.currentFocus
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
            courant != null && page.dansLesResultats(courant)
        ) {
            val parent = courant.parent as? ViewGroup
            // Left moves to the field only from the first child of its parent row; the result of
            // requestFocus is returned as the handled flag.
            if (parent != null && parent.getChildAt(0) === courant) {
                return page.entete.champ.requestFocus()
            }
        }
        // Only Back key-down is forwarded to the page; every other key returns false and is left
        // to default handling.
        return if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            page.handleKeyEvent(event)
        } else {
            false
        }
    }

    override fun lecteurOuvert(): Boolean = page.hasOpenPlayer()

    override fun restoreLastContentFocus(): Boolean = page.restoreLastContentFocus()

    override fun onHostPause() {
        page.onHostPause()
        // The on-screen keyboard is hidden whenever the host pauses.
        page.entete.cacherClavier()
    }

    override fun requestInitialFocus() {
        page.requestInitialFocus()
    }

    /** Idempotent. */
    override fun release() {
        // Detach and direct calls may both arrive here; the flag makes the page release only once.
        if (libere) return
        libere = true
        page.release()
    }

    private companion object {
        /**
         * Preference file that holds the recent terms for every provider.
         */
        const val PREFS = "quavolix_marvin_recherches"
    }
}
