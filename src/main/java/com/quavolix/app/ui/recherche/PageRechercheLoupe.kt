/*
 * The search page: the header (EnteteRecherche: field, search, new search, dictation) above one
 * tile grid with the guide's programmes and replays, the channels, the people, the films and the
 * series found. A search runs on the page's worker through a SessionRecherche and fills the grid
 * back on the UI thread; a newer search makes the answer of an older one stale. A tile opens its
 * channel, film or series, a programme goes to ActionsEmission (its channel, its replay, a
 * reminder), and a person opens the actor's page (with the titles already found when
 * detailActeurs is set). The released flag stops every late callback once release() has run.
 */
package com.quavolix.app.ui.recherche

import android.app.Activity
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.recherche.EmissionTrouvee
import com.quavolix.app.recherche.EmissionsGuide
import com.quavolix.app.recherche.Partie
import com.quavolix.app.recherche.Resultat
import com.quavolix.app.recherche.SessionRecherche
import com.quavolix.app.recherche.Trouve
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.search.MediaTileGrid
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PageRechercheLoupe(
    private val activity: Activity,
    private val profile: ConnectionProfile,
    catalogStore: CatalogStore,
    epgManager: EpgManager,
    private val actions: Actions,
    marvin: Boolean = false,
    launchIndex: (String) -> Unit = {},
) {
    /** Ce que la page fait d'un résultat choisi. */
    class Actions(
        val onFilm: (String) -> Unit,
        val onSeries: (String) -> Unit,
        val onChannel: (String) -> Unit,
        val onActor: (String, String?, List<Trouve>?) -> Unit,
        val onMenu: () -> Unit,
    )

    private val ui = UiKit(activity)
    private val fournisseur = catalogStore.providerKey(profile)
    private val imageLoader = RemoteImageLoader(profile.serverUrl)
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val grid = MediaTileGrid(activity, ui, imageLoader, COLUMNS, true, 1.2f)
    private var released = false
    private var generation = 0
    private var dernier: String? = null
    private val emissions = ActionsEmission(
        activity, profile, catalogStore, epgManager, fournisseur, imageLoader, { worker.execute(it) }, { restoreLastContentFocus() },
    )

    internal val teintes = Teintes(
        AppTheme.ink(Color.rgb(17, 28, 55)),
        AppTheme.ink(Color.rgb(102, 118, 150)),
        ui.highlightColor(),
        !AppTheme.dark,
    )

    /** Vrai : une personne ouvre la page de l'acteur avec les titres déjà trouvés. */
    var detailActeurs = false

    /** Appelé à chaque recherche lancée, avec son terme. */
    var surRecherche: ((String) -> Unit)? = null

    internal val entete: EnteteRecherche = EnteteRecherche(
        activity, ui, teintes, marvin,
        { chercher(entete.texte()) },
        { nouvelle() },
        null,
        { actions.onMenu() },
        { grid.firstTile()?.requestFocus() },
        {},
    )

    private val sous = FrameLayout(activity)

    /** Une vue posée entre l'en-tête et les résultats (les recherches récentes), ou null. */
    var sousAvant: View? = null
        set(valeur) {
            field = valeur
            sous.removeAllViews()
            valeur?.let { sous.addView(it) }
        }

    private val root = LinearLayout(activity)
    val view: View = root

    init {
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(ui.vw(0.04f), ui.vh(0.012f), ui.vw(0.04f), 0)
        root.addView(entete.vue, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(sous, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(grid.view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // The index of this provider is (re)built in the background if it is not ready yet.
        launchIndex(fournisseur)
    }

    /**
     * Cherche [requete] ; [acteur] (nom, photo) marque une recherche de personne, et [lire] remplace
     * la recherche du catalogue (les titres d'un acteur, par exemple).
     */
    fun chercher(
        requete: String,
        acteur: Pair<String, String?>? = null,
        lire: ((SessionRecherche, (Partie) -> Unit) -> Resultat)? = null,
    ) {
        if (released) return
        val terme = requete.trim()
        if (terme.isEmpty() && lire == null) return
        dernier = terme
        surRecherche?.invoke(terme)
        entete.cacherClavier()
        val tour = ++generation
        grid.clear()
        worker.execute {
            val complet = runCatching {
                SessionRecherche(activity).use { session ->
                    lire?.let { SessionRecherche.Complet(it(session) {}, null) }
                        ?: session.chercher(fournisseur, terme, { base -> emissions.guide.chercher(base, terme, System.currentTimeMillis()) })
                }
            }.onFailure { Erreurs.noter("recherche", "chercher", it) }.getOrNull()
            activity.runOnUiThread {
                if (!released && tour == generation) remplir(complet?.resultat ?: Resultat.RIEN, complet?.emissions, acteur != null)
            }
        }
    }

    /** Reprend la dernière recherche, ou met le focus dans le champ s'il n'y en a pas. */
    fun reprendre(focus: Boolean = true) {
        val terme = dernier
        if (terme.isNullOrEmpty()) {
            if (focus) entete.champ.requestFocus()
            return
        }
        entete.ecrire(terme)
        chercher(terme)
    }

    private fun nouvelle() {
        generation++
        dernier = null
        grid.clear()
        entete.ecrire("")
        entete.champ.requestFocus()
        entete.montrerClavier()
    }

    private fun remplir(resultat: Resultat, guide: EmissionsGuide.Trouvees?, parActeur: Boolean) {
        val posterH = MediaTileGrid.posterHeight(ui, COLUMNS, 0.89f)
        val tvH = (ui.vw(0.89f) / COLUMNS * 0.62f).toInt()
        fun tuiles(liste: List<Trouve>, ouvrir: (String) -> Unit) =
            liste.map { MediaTileGrid.Entry(it.titre, it.image, false, null, false, it.annee) { ouvrir(it.id) } }
        val programmes = guide?.programmes.orEmpty()
        val replays = guide?.replays.orEmpty()
        fun emissionsTuiles(liste: List<EmissionTrouvee>) = liste.map { e ->
            MediaTileGrid.Entry(e.titre, e.chaine.imageUrl, false, null, false, ActionsEmission.sousTitre(e, System.currentTimeMillis(), emissions.rappel(e))) {
                emissions.ouvrir(e, actions.onChannel).takeIf { it.isNotEmpty() }?.let { Toast.makeText(activity, it, Toast.LENGTH_LONG).show() }
            }
        }
        if (!parActeur) {
            grid.addSection(Tr.f("Programme TV  (%1\$d)", programmes.size), emissionsTuiles(programmes), tvH)
            grid.addSection(Tr.f("Replay  (%1\$d)", replays.size), emissionsTuiles(replays), tvH)
            grid.addSection(Tr.f("Chaînes  (%1\$d)", resultat.chaines.size), tuiles(resultat.chaines, actions.onChannel), tvH)
            grid.addSection(
                Tr.f("Personnes  (%1\$d)", resultat.personnes.size),
                resultat.personnes.map { personne ->
                    MediaTileGrid.Entry(personne.nom, personne.photo, false, null, false, null) {
                        actions.onActor(personne.nom, personne.photo, if (detailActeurs) resultat.titresDe(personne.nom) else null)
                    }
                },
                posterH,
            )
        }
        grid.addSection(Tr.f("Films  (%1\$d)", resultat.films.size), tuiles(resultat.films, actions.onFilm), posterH)
        grid.addSection(Tr.f("Séries  (%1\$d)", resultat.series.size), tuiles(resultat.series, actions.onSeries), posterH)
        if (resultat.vide && programmes.isEmpty() && replays.isEmpty()) grid.addSection(Tr.t("Aucun résultat"), emptyList(), posterH, Tr.t("Essayez un autre mot."))
        grid.onTopUp = { entete.champ.requestFocus() }
        grid.wireFocus()
    }

    /** Vrai si [vue] est l'une des tuiles de résultats. */
    fun dansLesResultats(vue: View?): Boolean = grid.isInside(vue)

    fun hasOpenPlayer(): Boolean = emissions.lecteurOuvert()

    /** Retour depuis les résultats remonte au champ ; depuis le champ, le menu s'en charge. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (emissions.touche(event)) return true
        if (event.keyCode != KeyEvent.KEYCODE_BACK) return false
        if (!dansLesResultats(activity.currentFocus)) return false
        if (event.action == KeyEvent.ACTION_DOWN) entete.champ.requestFocus()
        return true
    }

    fun onHostPause() {
        entete.cacherClavier()
    }

    fun requestInitialFocus() {
        root.post {
            if (released) return@post
            (grid.firstTile() ?: entete.champ).requestFocus()
        }
    }

    fun restoreLastContentFocus(): Boolean {
        if (grid.restoreFocus()) return true
        return entete.champ.requestFocus()
    }

    fun release() {
        if (released) return
        released = true
        entete.cacherClavier()
        worker.shutdownNow()
        emissions.release()
        imageLoader.release()
        grid.clear()
    }

    companion object {
        private const val COLUMNS = 6
    }
}
