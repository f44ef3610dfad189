/*
 * Runs a provider catalog update through a ProviderSyncCoordinator and shows its progress on the
 * connection page. start registers a callback that sends every page change to the UI thread
 * through ui. On success, a TV catalog step runs next, and its counts replace the provider counts.
 * The catalog rebuild is marked complete for backups only after that step, and only on success.
 * release, cancel and enCours pass straight through to the sync coordinator.
 */
package com.quavolix.app.ui.connection

import android.app.Activity
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.catalog.CatalogCounts
import com.quavolix.app.catalog.CatalogSyncResult
import com.quavolix.app.catalog.SyncProgress
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.i18n.Tr
import com.quavolix.app.loading.LoadingController
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.provider.ProviderSyncCoordinator

/**
 * onTvCatalogUpdated receives a status callback and returns the counts to show; each status
 * message it emits is forwarded to the busy banner.
 */
internal class ProviderCatalogUpdateCoordinator(
    private val activity: Activity,
    controller: LoadingController,
    private val connectionPage: ConnectionPage,
    private val onCountsChanged: (ConnectionProfile, CatalogCounts) -> Unit,
    private val onTvCatalogUpdated: (ConnectionProfile, (String) -> Unit) -> CatalogCounts
) {
    private val syncCoordinator = ProviderSyncCoordinator(controller)

    fun release() = syncCoordinator.release()

    fun cancel() = syncCoordinator.cancel()

    fun enCours(): Boolean = syncCoordinator.enCours()

    /**
     * Returns whether the sync actually started; when it did not, the page leaves the busy state
     * with its third setBusy argument set to true.
     */
    fun start(profile: ConnectionProfile): Boolean {
        val lancé = syncCoordinator.start(
            profile,
            object : ProviderSyncCoordinator.Callback {
                override fun onStarted() = ui {
                    connectionPage.setBusy(true, Tr.t("Mise à jour du catalogue en arrière-plan…"))
                    connectionPage.loadingPanel.showPreparing()
                }

                override fun onProgress(progress: SyncProgress) = ui {
                    connectionPage.loadingPanel.showProgress(progress)
                }

                override fun onPausedForPlayback() = ui {
                    connectionPage.setBusy(true, Tr.t("Mise à jour en pause • priorité à la lecture"))
                }

                override fun onResumedAfterPlayback() = ui {
                    connectionPage.setBusy(true, Tr.t("Lecture terminée • reprise de la mise à jour…"))
                    connectionPage.loadingPanel.showPreparing()
                }

                // Failure and Cancelled stop after updating the page. Failure shows the previous
                // counts in the loading panel, while Cancelled pushes them back through
                // onCountsChanged.
                override fun onFinished(result: CatalogSyncResult) {
                    when (result) {
                        is CatalogSyncResult.Success -> ui {
                            onCountsChanged(profile, result.counts)
                            connectionPage.setBusy(true, Tr.t("TV mise à jour • vérification Films / Séries…"))
                        }
                        is CatalogSyncResult.Failure -> ui {
                            connectionPage.loadingPanel.showFailure(result.message, result.previousCounts)
                            connectionPage.setBusy(false, Tr.t("Mise à jour interrompue • ancienne base conservée"), true)
                        }
                        is CatalogSyncResult.Cancelled -> ui {
                            onCountsChanged(profile, result.previousCounts)
                            connectionPage.setBusy(false, Tr.t("Mise à jour annulée • ancienne base conservée"))
                        }
                    }
                    if (result !is CatalogSyncResult.Success) return

                    // The TV step runs on the thread that delivered onFinished, not inside ui, so
                    // only its status messages move to the UI thread. If it throws, the error is
                    // logged and the Success counts are used instead.
                    val tvCounts = runCatching {
                        onTvCatalogUpdated(profile) { message ->
                            ui { connectionPage.setBusy(true, message) }
                        }
                    }
                        .getOrElse { error ->
                            // Une erreur côté TV est seulement notée ; les compteurs du fournisseur sont conservés.
                            Erreurs.noter("connexion", "vérifier films et séries après la mise à jour de la TV", error)
                            result.counts
                        }

                    ui {
                        // Marqué seulement une fois la propagation TV terminée.
                        BackupCoordinator.markCatalogRebuildCompleted(activity)
                        onCountsChanged(profile, tvCounts)
                        // For an Xtream profile, zero movies or zero series marks the result
                        // incomplete; for example, 1200 movies and 0 series gives the incomplete
                        // message. Any other connection type always gets the plain success text.
                        val séries1ContenuIncomplet = profile.type == ConnectionType.XTREAM &&
                            (tvCounts.movies <= 0 || tvCounts.series <= 0)
                        connectionPage.setBusy(
                            false,
                            Tr.t(if (séries1ContenuIncomplet) "TV mise à jour • Films/Séries incomplets" else "Catalogue local mis à jour")
                        )
                    }
                }
            }
        )
        if (!lancé) {
            ui { connectionPage.setBusy(false, Tr.t("Mise à jour impossible pour le moment"), true) }
        }
        return lancé
    }

    /**
     * runOnUiThread runs the action at once when already on the UI thread; otherwise it posts the
     * action, so blocks sent from background callbacks run in the order they were posted.
     */
    private fun ui(action: () -> Unit) = activity.runOnUiThread(action)
}
