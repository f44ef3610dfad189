/*
 * Builds the Favourites screen: a title and one tile grid holding a TV section, a Films section
 * and a Series section. The init block reads the favourites on a background worker and fills the
 * grid back on the UI thread. The page remembers which lists it is showing. When focus returns
 * from elsewhere and a correction affects a shown film or series, it rereads the lists and
 * rebuilds the grid. The released flag stops every late callback from touching views once
 * release() has run.
 */
package com.quavolix.app.ui.favorites

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.favorites.FavoriteStore
import com.quavolix.app.fiche.ListesApresCorrection
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.search.MediaBadges
import com.quavolix.app.ui.search.MediaHit
import com.quavolix.app.ui.search.MediaTileGrid
import com.quavolix.app.ui.search.PageTuiles
/**
 * Page « Favoris » : une section « TV  (N) », une section « Films  (N) » et
 * une section « Séries  (N) » dans une même grille.
 */
class FavoritesPage(
    activity: Activity,
    private val catalogStore: CatalogStore,
    private val providerKey: String,
    private val onOpenTv: (CatalogItem) -> Unit,
    private val onRequestMenuFocus: () -> Boolean,
    private val onOpenFilm: (CatalogItem) -> Unit = {},
    private val onOpenSeries: (CatalogItem) -> Unit = {},
    tmdbKey: String? = null,
) : PageTuiles(activity, tmdbKey, POSTER_COLUMNS, false) {
    /** Repère des corrections déjà vues ; les favoris ne sont relus que si
     *  une correction touche un film ou une série montrés. */
    private val repereCorrections = ListesApresCorrection.Repere()
    /** Les favoris actuellement montrés. */
    private var montres: FavorisCharges? = null

    init {
        poser(titre(Tr.t("Favoris"), onRequestMenuFocus), 0.05f)
        // The first load runs off the UI thread. Its result is applied through runOnUiThread, so
        // remplir always runs on the UI thread and is skipped if the page was released meanwhile.
        fond.executer {
            val charges = FavorisCharges.Companion.lire(catalogStore, FavoriteStore(activity, providerKey), providerKey)
            activity.runOnUiThread { if (!released) remplir(charges, providerKey) }
        }
    }

    // Records that initial focus was asked for, possibly before any tile exists. remplir then
    // repeats the request once tiles appear, unless the user has moved focus away from
    // focusAuDepart.
    private var focusAuDepart: View? = null

    override fun requestInitialFocus(): Boolean {
        // Only the first request captures the starting focus, so repeated calls keep comparing
        // against the focus held before the page asked for it.
        if (!focusInitialVoulu) focusAuDepart = activity.currentFocus
        return super.requestInitialFocus()
    }

    override fun restoreLastContentFocus(): Boolean {
        // When the grid has no remembered tile to refocus, the title gets focus. Then the page
        // checks whether corrections require a reload.
        if (!grid.restoreFocus()) titleView?.requestFocus()
        relireApresCorrection()
        return true
    }

    private fun hit(item: CatalogItem) = MediaHit(
        kind = item.kind,
        externalId = item.externalId,
        title = item.name.trim(),
        year = item.year,
        imageUrl = item.imageUrl,
    )

    companion object {
        private const val TV_COLUMNS = 6
        private const val POSTER_COLUMNS = 6
    }

    /**
     * Après une correction touchant un film ou une série montrés, relit les
     * favoris en tâche de fond et reconstruit la grille en gardant le focus.
     */
    private fun relireApresCorrection() {
        // Nothing to do until a correction is pending and a first load has filled montres.
        if (!repereCorrections.aVoir()) return
        val connus = montres ?: return
        // Only films and series are checked, so a correction touching TV items never triggers a
        // reload.
        val revus = connus.films.map { ListesApresCorrection.cle("MOVIE", it.externalId) } +
            connus.series.map { ListesApresCorrection.cle("SERIES", it.externalId) }
        if (!ListesApresCorrection.aRelire(repereCorrections, revus)) return
        fond.executer {
            val charges = runCatching {
                FavorisCharges.Companion.lire(catalogStore, FavoriteStore(activity, providerKey), providerKey)
            }.onFailure { Erreurs.noter("favoris", "relire les favoris corrigés", it) }.getOrNull() ?: return@executer Unit
            activity.runOnUiThread { if (!released) refaire(charges) }
        }
    }

    private fun refaire(charges: FavorisCharges) {
        // Index and focus ownership must be read before clear() destroys the tiles.
        val ligne = grid.focusedIndex()
        val focusDedans = grid.isInside(activity.currentFocus)
        // Prevents remplir from replaying the initial-focus logic during a rebuild.
        focusInitialVoulu = false
        grid.clear()
        remplir(charges, providerKey)
        // Example: tile 7 had focus but the new lists hold only 5 tiles. tileAt returns null, so
        // the first tile is focused.
        if (focusDedans) (grid.tileAt(ligne) ?: grid.firstTile())?.requestFocus()
    }

    private fun remplir(charges: FavorisCharges, properContentKey: String) {
        montres = charges
        val tvItems = charges.tv
        val films = charges.films
        val series = charges.series

        val badges = MediaBadges(activity, properContentKey)
        val posterH = MediaTileGrid.posterHeight(ui, POSTER_COLUMNS, 0.89f)
        // Tuiles TV : 62 % de la largeur d'une colonne.
        val tvTileH = (ui.vw(0.89f) / TV_COLUMNS * 0.62f).toInt()

        // All three sections are always added. An empty list shows its placeholder text and a
        // count of zero.
        grid.addSection(
            Tr.f("TV  (%1\$d)", tvItems.size),
            tvItems.map { item ->
                MediaTileGrid.Entry(
                    title = NomChaine.afficheBrut(item),
                    imageUrl = item.imageUrl,
                ) { onOpenTv(item) }
            },
            tvTileH,
            Tr.t("Aucune chaîne favorite"),
            true,
        )
        grid.addSection(
            Tr.f("Films  (%1\$d)", films.size),
            films.map { item ->
                badges.entry(hit(item)) { onOpenFilm(item) }
            },
            posterH,
            Tr.t("Aucun film favori"),
            true,
        )
        grid.addSection(
            Tr.f("Séries  (%1\$d)", series.size),
            series.map { item ->
                badges.entry(hit(item)) { onOpenSeries(item) }
            },
            posterH,
            Tr.t("Aucune série favorite"),
            true,
        )
        // Pressing Up from the top row hands focus to the menu instead of leaving it at the grid
        // edge.
        grid.topUpOpensMenu = true
        grid.onTopUp = {
            onRequestMenuFocus()
            true
        }
        grid.wireFocus()
        // Le relevage en tâche de fond peut se clore après que l'on a déjà
        // bougé : on ne replace le focus que s'il n'a pas été touché.
        val focusActuel = activity.currentFocus
        if (focusInitialVoulu && (focusActuel == null || focusActuel === focusAuDepart)) requestInitialFocus()
    }
}
