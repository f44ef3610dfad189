/*
 * Pre-downloads each active source's guide in the background and lets callers wait for it through
 * a CountDownLatch kept on the importer. The latch is stored before the work is handed to lancer
 * and is counted down in a finally block, so waiters are released even after an error or an early
 * stop. The loop stops when arreter returns true, when the network is reserved for playback or
 * when the session leaves the foreground.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.download.ResumableDownload
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.provider.ProviderSessionModule
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Télécharge à l'avance les guides des sources actives.
 *
 * Un seul préchargement à la fois : rien ne part tant que le précédent n'est pas terminé.
 */
internal fun prechargerGuidesDesPays(
    importer: EpgImporter,
    lancer: (() -> Unit) -> Unit,
    arreter: () -> Boolean,
    quand: (Int, Int, String) -> Unit,
) {
    val telechargeur = importer.downloader ?: return
    val termine = importer.prechargement
    // A latch still above zero means a run is in progress, so the call returns without starting
    // another; without a downloader nothing starts and the old latch stays.
    if (termine != null && termine.count > 0) return
    val arrivee = CountDownLatch(1)
    importer.prechargement = arrivee
    val arret = { conditionArret(arreter) }
    lancer { lancerPrechargement(importer, arrivee, arret, quand, telechargeur) }
}

/** Attend la fin du préchargement en cours, par tranches de 500 ms, sauf si [atteindre] demande de ne plus attendre. */
internal fun attendrePrechargement(importer: EpgImporter, atteindre: () -> Boolean) {
    val prechargement = importer.prechargement ?: return
    while (!prechargement.await(500L, TimeUnit.MILLISECONDS) && !atteindre()) {
    }
}

/** Arrêt demandé, ou réseau réservé à la lecture. */
private fun conditionArret(atteindre: () -> Boolean): Boolean =
    atteindre() || ProviderNetworkGate.isPlaybackReserved()

private fun lancerPrechargement(
    importer: EpgImporter,
    termine: CountDownLatch,
    arreter: () -> Boolean,
    quand: (Int, Int, String) -> Unit,
    telechargeur: ResumableDownload,
) {
    try {
        val sources = importer.activeSources()
        sources.forEachIndexed { i, source ->
            if (arreter()) return
            if (!ProviderSessionModule.snapshot().foreground) return
            // A source with no URL is skipped but still counted in the total passed to quand, so
            // progress can jump, for example from 1/3 to 3/3.
            val url = source.urls.firstOrNull() ?: return@forEachIndexed
            quand(i + 1, sources.size, source.key)
            telechargeur.fetch(importer.downloadKey(url), url, arreter, allowImportedConditional = true)
        }
    } catch (t: Throwable) {
        // Jamais fatal : l'erreur est seulement notée.
        Erreurs.noter("epgcore", "télécharger à l'avance les guides des pays", t)
    } finally {
        termine.countDown()
    }
}
