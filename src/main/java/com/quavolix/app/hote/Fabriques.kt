/*
 * Extension functions on MainActivity that route remote-control keys and build two helpers tied to
 * the activity's state. toucheTraitee is the main key filter: the overlay, Back, repeat throttling
 * and page jumps come first, then the current screen's page gets the event. boucleListes and
 * railTouche move focus to the footer or the rail when focus search finds nothing further. The
 * lambdas passed to the helpers read and write activity fields each time they are called.
 */
package com.quavolix.app.hote

import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

import com.quavolix.app.MainActivity
import com.quavolix.app.MainActivity.Screen
import com.quavolix.app.backup.BackupFlow
import com.quavolix.app.i18n.Restart
import com.quavolix.app.i18n.Tr
import com.quavolix.app.listes.BoucleListes
import com.quavolix.app.metadata.TmdbCatalogCompleter
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.KeyRepeat
import com.quavolix.app.ui.common.PageJump
import com.quavolix.app.ui.tv.handleKeyEvent
import com.quavolix.app.ui.tv.hasOpenPlayer

fun MainActivity.boucleListes(keyCode: Int, event: KeyEvent): Boolean {
    if (startupBlocking || keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false
    val focused = currentFocus ?: return false
    val footer = menu.arc
    if (footer != null && footer.visibility == View.VISIBLE && !menu.view.hasFocus()
        && NavigationKt.isInside(this, focused, pageHost)
    ) {
        // A focus search that throws counts as finding nothing, so DOWN can still reach the
        // footer.
        val next = runCatching {
            FocusFinder.getInstance().findNextFocus(pageHost, focused, View.FOCUS_DOWN)
        }.getOrNull()
        // At the last row the key is always consumed, but only the first press focuses the footer,
        // so holding DOWN stops there.
        if (next == null || next === focused) {
            if (event.repeatCount == 0) footer.requestFocus()
            return true
        }
    }
    // A menu view that is not a ViewGroup makes the whole function return false.
    return when {
        menu.view.hasFocus() ->
            BoucleListes.surTouche(
                menu.view as? ViewGroup ?: return false,
                focused,
                keyCode,
                event.repeatCount,
                true
            )
        NavigationKt.isInside(this, focused, pageHost) -> BoucleListes.surTouche(pageHost, focused, keyCode, event.repeatCount)
        else -> false
    }
}

fun MainActivity.creerBackupFlow() = BackupFlow(
    this,
    // Pendant un transfert de configuration, la maintenance et le réseau fournisseur sont coupés.
    { busy ->
        configurationTransferBusy = busy
        // Only entering the busy state cancels pending work and disconnects; leaving it just
        // clears the flag.
        if (busy) {
            pendingTvAfterResume = false
            cancelProviderMaintenance()
            disconnectProviderNetwork(true)
        }
    },
    // Après restauration, le profil enregistré est relu hors du thread UI puis la page de connexion est rouverte.
    { _ ->
        disconnectProviderNetwork(true)
        if (assistant.ouvert) {
            Restart.now(this)
        } else {
            // If providerSession changes during the background load, or the activity is finishing
            // or destroyed, the loaded profile is dropped.
            val session = providerSession
            worker.execute {
                val profile = connectionController.loadSavedProfile()
                runOnUiThread {
                    if (session != providerSession || isFinishing || isDestroyed) return@runOnUiThread
                    activeProfile = profile
                    activeProfile?.let { startupSafety.pause(catalogStore.providerKey(it)) }
                    activeProfile?.let {
                        connectionPage.bindProfile(it)
                    } ?: connectionPage.prepareNewProvider()
                    menu.setProviderName(activeProfile?.name)
                    menu.refreshHighlightColor()
                    connectionPage.refreshHighlightColor()
                    appReady = true
                    startupBlocking = false
                    showConnectionPage(true)
                    connectionPage.setBusy(false, Tr.t("Configuration restaurée. Vérifiez puis validez Connexion."))
                    clearOrigin()
                    ouvrirDestination(Screen.HOME)
                }
            }
        }
    }
)

fun MainActivity.creerTmdbCompleter() = TmdbCatalogCompleter(
    this,
    { activeProfile },
    {
        // maintenanceFuture?.isDone != false holds when there is no future or it has finished.
        hostResumed && appReady && !startupBlocking && !configurationTransferBusy &&
            !providerSwitchInProgress && maintenanceFuture?.isDone != false && !backgroundMediaBusy
    }
)

fun MainActivity.railTouche(keyCode: Int, event: KeyEvent): Boolean {
    // Only the first press of LEFT or MENU counts.
    if (!AppTheme.rail || startupBlocking || menu.view.hasFocus() || event.repeatCount != 0 ||
        (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_MENU)
    ) return false
    val focused = currentFocus ?: return false
    if (!NavigationKt.isInside(this, focused, pageHost)) return false
    // MENU skips focus search and always tries the rail, while LEFT does so only when nothing lies
    // to its left. The key is consumed only if focusRail() returns true.
    val next = if (keyCode == KeyEvent.KEYCODE_MENU) null else runCatching {
        FocusFinder.getInstance().findNextFocus(pageHost, focused, View.FOCUS_LEFT)
    }.getOrNull()
    return (next == null || next === focused) && menu.focusRail()
}

fun MainActivity.toucheTraitee(event: KeyEvent): Boolean {
    // Back is consumed on both down and up but acts only on the first down.
    if (ecranEteintCouche?.surTouche(event) == true) return true
    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) handleBackNavigation()
        return true
    }
    // Dropped repeats count as handled, so they never reach the pages. While startup blocks, other
    // keys go back to the system.
    if (KeyRepeat.shouldDrop(event)) return true
    if (startupBlocking) return false
    // Page keys jump only when no player is open. ?.not() != false treats a missing page as having
    // none: a null tvPage gives null, which is != false.
    if (event.action == KeyEvent.ACTION_DOWN && PageJump.isPageKey(event.keyCode) &&
        !menu.view.hasFocus() && tvPage?.hasOpenPlayer()?.not() != false &&
        filmPage?.hasOpenPlayer()?.not() != false && seriesPage?.hasOpenPlayer()?.not() != false &&
        replayCoordinator.hasOpenPlayer().not() && epgPage?.hasOpenPlayer()?.not() != false &&
        marvinPage?.lecteurOuvert()?.not() != false &&
        searchPage?.hasOpenPlayer()?.not() != false &&
        PageJump.handle(currentFocus, event.keyCode)
    ) return true
    if (!menu.view.hasFocus()) {
        if (screen == Screen.CONNECTION && connectionPage.handleKeyEvent(event)) return true
        if (screen == Screen.FILMS && filmPage?.handleKeyEvent(event) == true) return true
        if (screen == Screen.TV && tvPage?.handleKeyEvent(event) == true) return true
        if (screen == Screen.SERIES && seriesPage?.handleKeyEvent(event) == true) return true
        // REPLAY, EPG and SEARCH get keys only while their player is open.
        if (screen == Screen.REPLAY && replayCoordinator.hasOpenPlayer() &&
            replayCoordinator.handleKeyEvent(event)
        ) return true
        if (screen == Screen.EPG && epgPage?.hasOpenPlayer() == true &&
            epgPage?.handleKeyEvent(event) == true
        ) return true
        if (screen == Screen.SEARCH && searchPage?.hasOpenPlayer() == true &&
            searchPage?.handleKeyEvent(event) == true
        ) return true
        // marvinPage gets the key on any screen whenever the menu lacks focus.
        if (marvinPage?.handleKeyEvent(event) == true) return true
    }
    return false
}
