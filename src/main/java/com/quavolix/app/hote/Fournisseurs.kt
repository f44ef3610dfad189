/*
 * Extension functions on MainActivity that switch, edit and delete saved providers, and import a
 * provider from a file. Any change that touches the active provider first stops a blocking startup
 * update and cuts provider traffic and dependent pages through disconnectProviderNetwork. Store
 * work then runs on a background worker and comes back to the UI thread, where the result is
 * dropped if the activity is finishing or destroyed. The shared flags providerSwitchInProgress and
 * appReady mark a switch in progress, and deletion and editing check the first one to refuse while
 * it is set.
 */
package com.quavolix.app.hote

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.SystemClock
import android.widget.Toast

import com.quavolix.app.MainActivity
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.connection.RegleChangementAbonnement
import com.quavolix.app.data.ProfileStore
import com.quavolix.app.epgcore.effacerFichiersGuideAbonnement
import com.quavolix.app.film.FilmBootstrap
import com.quavolix.app.fournisseur.Saisie
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.ProviderPlaybackGuard
import com.quavolix.app.provider.ProviderSessionModule
import com.quavolix.app.series.SeriesBootstrap
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.connection.SuppressionFournisseur
import com.quavolix.app.ui.tv.TvPage
import com.quavolix.app.ui.tv.release

/**
 * Does nothing for an unknown id or a provider that is already active. The start time comes from
 * elapsedRealtime, a monotonic clock, and is passed on so the completion log can record how long
 * the switch took.
 */
internal fun MainActivity.activateProvider(providerId: Long) {
    val entry = connectionController.savedProviders().firstOrNull { it.id == providerId }
    if (entry == null || entry.active) return
    val debutMs = SystemClock.elapsedRealtime()
    // Must run first because it reports whether a blocking startup update was interrupted, and
    // that value goes into the start log event.
    val miseAJourArretee = arreterMiseAJourEnCours()
    activityLog.record(ActivityLog.Event.LOCAL, RegleChangementAbonnement.debut(miseAJourArretee))
    // Coupe le réseau du fournisseur précédent avant le chargement du nouveau.
    providerSwitchInProgress = true
    appReady = false
    disconnectProviderNetwork(resetProviderGate = true)
    // The store activation runs off the UI thread. A thrown error is logged and becomes a null
    // profile, which suiteActivation treats as a failure.
    worker.execute {
        val result = runCatching { connectionController.activateProvider(providerId) }
        result.onFailure { error ->
            Erreurs.noter("hote", "activer le fournisseur", error)
        }
        val profile = result.getOrNull()
        runOnUiThread {
            // The activity may have closed while the worker ran, so the UI is left untouched in
            // that case.
            if (!isFinishing && !isDestroyed) {
                suiteActivation(profile, debutMs)
            }
        }
    }
}

/**
 * On a null profile it only clears the switch flags so the app becomes usable again. Otherwise it
 * binds the new profile to the menu and connection page and hands off to
 * openLocalProfileOrBootstrap as a provider switch.
 */
private fun MainActivity.suiteActivation(profile: ConnectionProfile?, debutMs: Long) {
    if (profile == null) {
        providerSwitchInProgress = false
        appReady = true
        return
    }
    activeProfile = profile
    menu.setProviderName(profile.name)
    connectionPage.bindProfile(profile)
    connectionPage.setBusy(false, Tr.f("Fournisseur actif : %1\$s", profile.name))
    openLocalProfileOrBootstrap(
            profile,
            "Activation du fournisseur",
            MainActivity.Screen.SETTINGS,
            movePlaybackServiceToForeground = true
    )
    // Logged after openLocalProfileOrBootstrap returns, so the recorded flags show the state it
    // left behind, for example whether the switch is still marked in progress.
    activityLog.record(
            ActivityLog.Event.LOCAL,
            RegleChangementAbonnement.fin(
                    SystemClock.elapsedRealtime() - debutMs,
                    appReady,
                    startupBlocking,
                    providerSwitchInProgress
            )
    )
}

/**
 * Annule la mise à jour bloquante du démarrage si elle est en cours et masque
 * sa page de maintenance.
 *
 * @return `true` si une mise à jour de démarrage bloquait l'application.
 */
internal fun MainActivity.arreterMiseAJourEnCours(): Boolean {
    // Without a blocking startup update nothing is cancelled, so a second call simply returns
    // false.
    if (!startupBlocking) return false
    // The callback is cleared right after it is invoked so it cannot run twice.
    cancelStartupUpdate?.invoke()
    cancelStartupUpdate = null
    startupBlocking = false
    startupMaintenancePage.hide()
    return true
}

/**
 * Coupe tout trafic dépendant du fournisseur courant et libère les pages qui
 * en dépendent. Avec [resetProviderGate], les requêtes sont aussi suspendues
 * et une nouvelle session fournisseur commence.
 */
internal fun MainActivity.disconnectProviderNetwork(resetProviderGate: Boolean) {
    // Requests are suspended and the session counter is incremented, for example from 3 to 4. If
    // the host is resumed, the gate is put back into foreground mode right away.
    if (resetProviderGate) {
        ProviderNetworkGate.suspendRequests()
        ProviderSessionModule.oublierFormats()
        if (hostResumed) ProviderNetworkGate.enterForeground()
        providerSession += 1
        pendingTvAfterResume = false
    }
    // The remaining steps run in both modes. Maintenance, catalog updates, guide requests and
    // playback are stopped, and each page is released and its field set to null so no page tied to
    // the old provider stays referenced.
    cancelProviderMaintenance()
    providerCatalogUpdateCoordinator.cancel()
    epgManager.cancelActiveRequests()
    ProviderPlaybackGuard.forceClose()
    epgPage?.release()
    epgPage = null
    tvPage?.let(TvPage::release)
    tvPage = null
    filmPage?.release()
    filmPage = null
    seriesPage?.release()
    seriesPage = null
    FilmBootstrap.cancel()
    SeriesBootstrap.cancel()
    favoritesPage?.release()
    favoritesPage = null
    releaseSearchPages()
    clearOrigin()
    // The futures are cancelled with interruption allowed, then dropped.
    catalogSyncFuture?.cancel(true)
    catalogSyncFuture = null
    connectionFuture?.cancel(true)
    connectionFuture = null
    loadingController.cancelActiveSync()
    connectionController.cancelActiveRequest()
}

/**
 * Receives whether the deleted provider was the active one. If it was and another profile remains,
 * that profile is opened as a provider switch. If none remains, the connection page is shown with
 * the app marked ready. Deleting an inactive provider just returns to settings, and
 * effaceurFournisseur.demarrer() runs in every case.
 */
internal fun MainActivity.apresSuppressionFournisseur(
    etaitActif: Boolean,
    nextProfile: ConnectionProfile?
) {
    if (etaitActif) {
        if (nextProfile != null) {
            providerSwitchInProgress = true
            appReady = false
            activeProfile = nextProfile
            menu.setProviderName(nextProfile.name)
            connectionPage.bindProfile(nextProfile)
            openLocalProfileOrBootstrap(
                    nextProfile,
                    "Activation du fournisseur",
                    MainActivity.Screen.SETTINGS,
                    movePlaybackServiceToForeground = true
            )
        } else {
            activeProfile = null
            appReady = true
            showConnectionPage(true)
        }
    } else {
        showSettingsPage()
    }
    effaceurFournisseur.demarrer()
}

/**
 * With no id, the active provider is chosen, and with no match nothing happens. The refusal is
 * computed rather than returned early, so SuppressionFournisseur still receives the entry together
 * with the reason.
 */
internal fun MainActivity.requestProviderDeletion(providerId: Long? = null) {
    val entry =
            connectionController.savedProviders().firstOrNull { saved ->
                if (providerId != null) saved.id == providerId else saved.active
            }
                    ?: return
    val refus = if (ProviderNetworkGate.isPlaybackReserved()) {
        Tr.t("Une lecture est en cours. Arrêtez-la, puis recommencez.")
    } else if (connectionPage.isBusy() || providerSwitchInProgress) {
        Tr.t("Une opération est en cours (connexion, chargement ou mise à jour). Attendez qu'elle soit finie, puis recommencez.")
    } else null
    SuppressionFournisseur(this).demarrer(
        entry,
        refus,
        effaceurFournisseur,
        { nextProfile -> apresSuppressionFournisseur(entry.active, nextProfile) },
        {
            // entry.active was captured when the request started. Teardown only applies if the
            // deleted provider was active, but the subscription's guide files are erased either
            // way, and a failure there is logged instead of thrown.
            if (entry.active) {
                arreterMiseAJourEnCours()
                cancelProviderMaintenance()
                disconnectProviderNetwork(resetProviderGate = true)
                FilmBootstrap.cancel()
                SeriesBootstrap.cancel()
                mediaCatalogBridge.cancel()
            }
            runCatching {
                        effacerFichiersGuideAbonnement(epgManager, entry.profile)
                    }
                    .onFailure {
                        Erreurs.noter(
                                "epg",
                                "effacer les fichiers du guide de l'abonnement supprimé",
                                it
                        )
                    }
        }
    )
}

/**
 * Refused with a toast during playback or while another operation runs. The duplicate check
 * compares the new source with every other saved profile. It uses the new username, or the stored
 * one when the new one is blank, and takes the server URL for Xtream profiles and the playlist URL
 * otherwise, with empty text for a missing URL.
 */
internal fun MainActivity.modifierFournisseur(
        providerId: Long,
        source: String,
        username: String?,
        password: String?
) {
    val entry = connectionController.savedProviders().firstOrNull { it.id == providerId } ?: return
    val bloquant =
            when {
                ProviderNetworkGate.isPlaybackReserved() ->
                        Tr.t("Une lecture est en cours. Arrêtez-la, puis recommencez.")
                connectionPage.isBusy() || providerSwitchInProgress ->
                        Tr.t("Une opération est en cours (connexion, chargement ou mise à jour). Attendez qu'elle soit finie, puis recommencez.")
                else -> null
            }
    if (bloquant != null) {
        Toast.makeText(this, bloquant, Toast.LENGTH_LONG).show()
        return
    }
    // Refuse une source et un identifiant déjà utilisés par un autre abonnement.
    val autres =
            connectionController.savedProviders()
                    .filter { it.id != providerId }
                    .map(ProfileStore.ProviderEntry::profile)
    if (RegleChangementAbonnement.dejaUtilise(
                    entry.profile.type == ConnectionType.XTREAM,
                    source,
                    username?.takeIf(String::isNotBlank)
                            ?: entry.profile.username,
                    autres.map { profil ->
                        Triple(
                                profil.type == ConnectionType.XTREAM,
                                if (profil.type == ConnectionType.XTREAM)
                                        (profil.serverUrl ?: "")
                                else (profil.playlistUrl ?: ""),
                                profil.username
                        )
                    }
            )
    ) {
        Toast.makeText(
                this,
                Tr.t("Un autre abonnement a déjà cette adresse et cet identifiant."),
                Toast.LENGTH_LONG
        ).show()
        return
    }

    // Only the active provider's traffic is cut before saving, so nothing keeps using the old
    // settings while the store is written.
    if (entry.active) {
        arreterMiseAJourEnCours()
        disconnectProviderNetwork(resetProviderGate = true)
    }

    Toast.makeText(this, Tr.t("Enregistrement de l’abonnement…"), Toast.LENGTH_SHORT).show()
    cancellationWorker.execute {
        // The save runs on cancellationWorker. A failure is logged and reported to the UI as a
        // null result.
        val result = runCatching { ProfileStore(this).modifier(providerId, source, username, password) }
        result.onFailure { error ->
            Erreurs.noter("data", "enregistrer l'abonnement modifié", error)
        }
        val updated = result.getOrNull()
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            if (updated == null) {
                Toast.makeText(
                        this,
                        Tr.t("Abonnement non enregistré : réessayez."),
                        Toast.LENGTH_LONG
                ).show()
                return@runOnUiThread
            }
            // Only an active entry replaces the in-memory profile and labels. Catalogs are not
            // reloaded, which the following toast tells the user.
            if (entry.active) {
                activeProfile = updated
                menu.setProviderName(updated.name)
                connectionPage.bindProfile(updated)
            }
            Toast.makeText(
                    this,
                    Tr.t("Abonnement enregistré. Utilisez « Mettre à jour » pour recharger les catalogues."),
                    Toast.LENGTH_LONG
            ).show()
            showSettingsPage()
        }
    }
}

/**
 * Ouvre le sélecteur de documents pour choisir le fichier du fournisseur.
 */
internal fun MainActivity.choisirFichierFournisseur() {
    // Requests any openable document, and the extra MIME list points the picker toward text and
    // generic binary files.
    val requete = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("text/plain", "text/*", "application/octet-stream")
            )
    try {
        // A device without a document picker throws ActivityNotFoundException, which is shown as
        // an import error dialog.
        startActivityForResult(requete, 931)
    } catch (e: ActivityNotFoundException) {
        showImportError(Tr.t("Aucun gestionnaire de fichiers n'est installé sur cette TV pour choisir le fichier."))
    }
}

internal fun MainActivity.onProviderFileChosen(data: Intent?) {
    // A cancelled picker yields no URI and is ignored silently.
    val uri = data?.data ?: return
    val texte =
            runCatching {
                        // Only the first 20,000 bytes are kept and decoded as UTF-8. A null stream
                        // or a read error leaves texte null, which leads to the unreadable-file
                        // dialog.
                        contentResolver.openInputStream(uri)?.use { flux ->
                            flux.readBytes().take(20_000).toByteArray().toString(Charsets.UTF_8)
                        }
                    }
                    .onFailure { Erreurs.noter("hote", "lire le fichier du fournisseur", it) }
                    .getOrNull()
    if (texte == null) {
        showImportError(Tr.t("Le fichier n'a pas pu être lu."))
        return
    }
    // On success the form is filled and a connection starts at once from the form's current data.
    // On failure the parser's message is shown, or a generic one when it has none.
    Saisie.lireFichier(texte).fold({ fichier ->
            connectionPage.fillImported(fichier)
            // Lance directement la connexion avec les champs importés.
            startConnection(connectionPage.currentFormData())
        }, { error ->
            showImportError(error.message ?: Tr.t("Fichier non valide."))
        })
}

/**
 * Affiche l'échec d'un import dans une boîte de dialogue.
 */
internal fun MainActivity.showImportError(message: String) {
    val dialog =
            DialogButtons.builder(this)
                    .setTitle(Tr.t("Import impossible"))
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show()
    // Styling is applied after show(), once the dialog exists.
    DialogButtons.style(this, dialog)
}
