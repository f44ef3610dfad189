/*
 * Keeps at most one Marvin home page for the activity and forwards host events (keys, pause,
 * focus restore) to it, answering false or doing nothing when there is none. show releases the
 * current page and puts a new one full-size into the given container. takePage and restorePage let
 * the page be set aside as a return origin and brought back without being released.
 */
package com.quavolix.app.ui.marvin

import android.app.Activity
import android.view.KeyEvent
import android.widget.FrameLayout
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.EpgManager

/**
 * Tient l'accueil Marvin de l'activité.
 */
class MarvinCoordinator(
    private val activity: Activity,
    private val catalog: CatalogStore,
    private val epg: EpgManager,
    private val actions: ActionsMarvin,
) {
    private var page: AccueilPage? = null

    fun show(hote: FrameLayout, profile: ConnectionProfile) {
        release()
        val nouvelle = AccueilPage(activity, profile, catalog, epg, actions)
        page = nouvelle
        hote.removeAllViews()
        hote.addView(nouvelle.view, FrameLayout.LayoutParams(-1, -1))
        nouvelle.requestInitialFocus()
    }

    fun handleKeyEvent(event: KeyEvent): Boolean = page?.handleKeyEvent(event) ?: false

    fun onHostPause() {
        page?.onHostPause()
    }

    fun restoreLastContentFocus(): Boolean = page?.restoreLastContentFocus() ?: false

    fun release() {
        page?.release()
        page = null
    }

    /** Rend la page sans la libérer, pour la remettre plus tard ; null sans page. */
    fun takePage(): AccueilPage? {
        val prise = page ?: return null
        prise.keepWhileDetached = true
        page = null
        return prise
    }

    /** Remet une page prise par takePage ; une page tenue est remplacée sans être libérée. */
    fun restorePage(remise: AccueilPage) {
        remise.keepWhileDetached = false
        page = remise
    }
}
