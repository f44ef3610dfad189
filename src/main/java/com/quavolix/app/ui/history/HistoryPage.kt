/*
 * Stacks three rounded layers into a single drawable, and the insets decide how much ink shows
 * around them.
 *
 * Also the History screen: a title and one tile grid with a TV section, a Films section and a
 * Series section, newest first, each tile with its progress. The entries and their details are read
 * on a background worker and the grid is filled back on the UI thread; released stops every late
 * callback once release() has run.
 */
package com.quavolix.app.ui.history

import android.app.Activity
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.catalog.MediaDetailsStore
import com.quavolix.app.history.HistoryDetailRepository
import com.quavolix.app.history.HistoryStore
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.search.MediaTileGrid
import com.quavolix.app.ui.search.PageTuiles

/**
 * Cerné « toon » en trois couches : un fond d'encre, le cadre remonté de
 * [decalage] pour laisser voir l'encre en bas comme une ombre dure, et le
 * centre cerné d'encre, en retrait de 4dp.
 */
fun cerneToon(
    kit: UiKit,
    couleurCentre: Int,
    couleurCadre: Int,
    rayon: Float,
    decalage: Int,
): Drawable {
    val ombre = kit.roundedBackground(Toon.ENCRE, rayon)
    val fond = kit.roundedBackground(couleurCadre, rayon)
    val cerne = kit.roundedBackground(couleurCentre, rayon, Toon.ENCRE, 3)
    val recul = kit.dp(decalage.toFloat())
    val marge = kit.dp(4f)
    return LayerDrawable(arrayOf(ombre, fond, cerne)).apply {
        // The frame stops recul pixels above the bottom, so a decalage of 6 leaves a 6dp strip of
        // the ink layer visible below it.
        setLayerInset(1, 0, 0, 0, recul)
        // The centre is inset by marge on every side, plus recul at the bottom, so it stays inside
        // the lifted frame.
        setLayerInset(2, marge, marge, marge, recul + marge)
    }
}

/** Page « Historique » : les chaînes, films et séries regardés, avec leur avancement. */
class HistoryPage(
    activity: Activity,
    private val historyStore: HistoryStore,
    private val catalogStore: CatalogStore,
    private val detailsStore: MediaDetailsStore,
    serverUrl: String?,
    private val providerKey: String?,
    private val onOpenTv: (HistoryStore.Entry) -> Unit,
    private val onRequestMenuFocus: () -> Boolean,
    private val onOpenFilm: (HistoryStore.Entry) -> Unit,
    private val onOpenSeries: (HistoryStore.Entry) -> Unit,
) : PageTuiles(activity, serverUrl, POSTER_COLUMNS, true) {
    /** Les entrées lues et leur détail, par section. */
    private class Lues(
        val tv: List<Pair<HistoryStore.Entry, HistoryDetailRepository.Detail>>,
        val films: List<Pair<HistoryStore.Entry, HistoryDetailRepository.Detail>>,
        val series: List<Pair<HistoryStore.Entry, HistoryDetailRepository.Detail>>,
    )

    init {
        poser(titre(Tr.t("Historique"), onRequestMenuFocus), 0.05f)
        fond.executer {
            val lues = runCatching { lire() }
                .onFailure { Erreurs.noter("historique", "lire l'historique", it) }
                .getOrNull()
            if (lues != null) activity.runOnUiThread { if (!released) remplir(lues) }
        }
    }

    private fun lire(): Lues {
        val details = HistoryDetailRepository(activity, catalogStore, detailsStore, providerKey)
        fun avec(kind: HistoryDetailRepository.Kind, entries: List<HistoryStore.Entry>) =
            entries.sortedByDescending { it.watchedAt }.map { it to details.detail(kind, it) }
        return Lues(
            avec(HistoryDetailRepository.Kind.TV, historyStore.tvHistory(providerKey)),
            avec(HistoryDetailRepository.Kind.MOVIE, historyStore.films(providerKey)),
            avec(HistoryDetailRepository.Kind.SERIES, historyStore.series(providerKey)),
        )
    }

    private fun tuile(
        entree: Pair<HistoryStore.Entry, HistoryDetailRepository.Detail>,
        ouvrir: (HistoryStore.Entry) -> Unit,
    ): MediaTileGrid.Entry {
        val (entry, detail) = entree
        val progres = detail.progressPercent?.let { it / 100f }
        return MediaTileGrid.Entry(
            detail.title,
            detail.imageUrl,
            detail.progressPercent != null && detail.progressPercent >= 100,
            progres,
            false,
            detail.progressLabel ?: detail.meta.takeIf { it.isNotBlank() },
        ) { ouvrir(entry) }
    }

    private fun remplir(lues: Lues) {
        val posterH = MediaTileGrid.posterHeight(ui, POSTER_COLUMNS, 0.89f)
        val tvTileH = (ui.vw(0.89f) / POSTER_COLUMNS * 0.62f).toInt()
        grid.addSection(Tr.f("TV  (%1\$d)", lues.tv.size), lues.tv.map { tuile(it, onOpenTv) },
            tvTileH, Tr.t("Aucune chaîne regardée"), true)
        grid.addSection(Tr.f("Films  (%1\$d)", lues.films.size), lues.films.map { tuile(it, onOpenFilm) },
            posterH, Tr.t("Aucun film regardé"), true)
        grid.addSection(Tr.f("Séries  (%1\$d)", lues.series.size), lues.series.map { tuile(it, onOpenSeries) },
            posterH, Tr.t("Aucune série regardée"), true)
        grid.wireFocus()
        if (focusInitialVoulu) requestInitialFocus()
    }

    companion object {
        private const val POSTER_COLUMNS = 6
    }
}
