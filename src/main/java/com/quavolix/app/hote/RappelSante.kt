/*
 * Shows, at most once and 30 s after programmerRappelSante, a dialog naming favourite live
 * channels of the active profile that have failed for at least 47 h. The worker thread reads the
 * favourites, the dead-channel records and the channel names. Each read falls back to an empty
 * result and logs through Erreurs on failure. The dialog is then built on the UI thread after the
 * state is checked again.
 */
package com.quavolix.app.hote

import com.quavolix.app.MainActivity
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.favorites.FavoriteStore
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.sante.SanteStore
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.marvin.lancerSurFil

private const val RAPPEL_APRES_MS = 30_000L

/**
 * Rappel santé : signale les chaînes favorites du profil actif qui ne
 * fonctionnent plus. La lecture se fait sur le fil de fond, la fenêtre
 * s'affiche sur le fil principal.
 */
private fun MainActivity.montrerRappelSante() {
        // Skipped when the activity is finishing or the dead-channel reminder setting is off.
        if (this.isFinishing || !SettingsStore(this).rappelChaineMorte()) return
        // Also skipped while start-up blocks or playback holds the network gate. Since
        // programmerRappelSante posts only once, the reminder is then lost for this activity.
        if (this.startupBlocking || ProviderNetworkGate.isPlaybackReserved()) return
        val pf = this.activeProfile ?: return
        // Favourites, health records and catalog items are all looked up with this one provider
        // key.
        val providerKey = FilmRepository.providerKeyOf(pf)
        this.worker.lancerSurFil({
            // A failed read yields an empty set of favourites, and so no channel to report.
            val favoriteIds =
                runCatching { FavoriteStore(this, providerKey).ids(CatalogKind.LIVE) }
                    .onFailure { Erreurs.noter("sante", "lire les favoris", it) }
                    .getOrDefault(emptySet())
            val mortes =
                runCatching {
                    // Chaînes en échec depuis au moins 47 h.
                    SanteStore(this).chainesMortes(providerKey, favoriteIds).filter {
                        // Each pair holds a channel id and a millisecond timestamp; 169,200,000 ms
                        // is 47 h, so a timestamp 46 h old is dropped and one 48 h old is kept.
                        System.currentTimeMillis() - it.second >= 169_200_000L
                    }
                }
                    .onFailure { Erreurs.noter("sante", "lire les chaînes mortes", it) }
                    .getOrDefault(emptyList())
            // With nothing to report, no dialog is shown at all.
            if (mortes.isEmpty()) return@lancerSurFil

            val noms =
                runCatching {
                    // Names serve only for display; the fallback count in the message comes from
                    // mortes.
                    catalogStore.liveItemsByIds(providerKey, mortes.map { it.first }).map { NomChaine.affiche(it) }
                }
                    .onFailure { Erreurs.noter("sante", "lire les noms des chaînes", it) }
                    .getOrDefault(emptyList())
            runOnUiThread {
                // State is checked again because the activity may have started finishing, or
                // playback may have reserved the gate, during the background reads.
                if (!isFinishing && !ProviderNetworkGate.isPlaybackReserved()) {
                    val builder = DialogButtons.builder(this)
                        .setTitle(Tr.t("Une chaîne favorite ne marche plus"))
                    // At most six names are listed; with none, for example after a failed name
                    // lookup, the message shows the count instead, such as "3 chaîne(s)".
                    val liste = noms.take(6).joinToString(", ")
                    builder
                        .setMessage(
                            Tr.f(
                                "Ces chaînes favorites n’ont pas fonctionné depuis au moins 2 jours : %1\$s. Messages › Santé donne le détail.",
                                if (liste.isBlank()) Tr.f("%1\$d chaîne(s)", mortes.size) else liste,
                            ),
                        )
                        .setPositiveButton(Tr.t("OK"), null)
                        .show()
                }
            }
        })
    }

    /**
     * Programme le rappel santé une seule fois, 30 s après l'appel.
     */
internal fun MainActivity.programmerRappelSante() {
        // The flag is set before posting, so repeated calls schedule one reminder only.
        if (this.rappelSanteFait) return
        this.rappelSanteFait = true
        // Posted on mainHandler, so montrerRappelSante begins on that handler's thread and moves
        // its reads to the worker.
        this.mainHandler.postDelayed({ montrerRappelSante() }, RAPPEL_APRES_MS)
    }
