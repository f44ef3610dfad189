/*
 * Builds the « Ce soir » screen: a title and one tile grid of tonight's programmes whose genre is
 * among the chosen genres, with their start time and channel. The guide is read on a background
 * worker and the grid is filled back on the UI thread; a tile switches to its channel. The released
 * flag stops every late callback once release() has run.
 */
package com.quavolix.app.ui.tonight

import android.app.Activity

import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tonight.TonightGuide
import com.quavolix.app.tonight.TvGenres
import com.quavolix.app.ui.search.MediaTileGrid
import com.quavolix.app.ui.search.PageTuiles
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Page « Ce soir » : les programmes de la soirée dans les genres choisis. */
class TonightPage(
    activity: Activity,
    private val profile: ConnectionProfile,
    private val catalogStore: CatalogStore,
    private val onOpenChannel: (String) -> Unit,
    private val onRequestMenuFocus: () -> Boolean,
) : PageTuiles(activity, profile.serverUrl, COLUMNS, true) {
    init {
        poser(titre(Tr.t("Ce soir"), onRequestMenuFocus), 0.05f)
        fond.executer {
            val guide = runCatching {
                TonightGuide(activity, catalogStore).compute(profile, TvGenres.Choice(activity).selected())
            }.onFailure { Erreurs.noter("tonight", "lire Ce soir", it) }.getOrNull()
            activity.runOnUiThread { if (!released) remplir(guide?.entries.orEmpty()) }
        }
    }

    private fun remplir(entrees: List<TonightGuide.Entry>) {
        val heure = SimpleDateFormat("HH:mm", Locale.ROOT)
        val tileH = (ui.vw(0.89f) / COLUMNS * 0.62f).toInt()
        grid.addSection(
            Tr.t("Ce soir"),
            entrees.map { entree ->
                MediaTileGrid.Entry(
                    heure.format(Date(entree.startMs)) + "  " + entree.title,
                    entree.logoUrl,
                    false,
                    null,
                    false,
                    entree.channelName,
                ) { onOpenChannel(entree.channelId) }
            },
            tileH,
            Tr.t("Le programme de ce soir arrive avec le guide."),
            true,
        )
        grid.wireFocus()
        if (focusInitialVoulu) requestInitialFocus()
    }

    companion object {
        private const val COLUMNS = 4
    }
}
