/*
 * Keeps the latest help page so that keys and focus restores reach it; before any show call, both
 * forwarding methods return false.
 */
package com.quavolix.app.aide

import android.app.Activity
import android.view.KeyEvent
import android.widget.FrameLayout

/** Points d'entrée de l'aide : remplace le contenu du cadre par AidePage. */
class AideCoordinator(private val activity: Activity, private val onMenu: () -> Unit) {
    private var page: AidePage? = null

    /** Transmet la touche à la page affichée (false s'il n'y en a pas). */
    fun handleKeyEvent(event: KeyEvent): Boolean =
        page?.handleKeyEvent(event) == true

    /** Retour par la télécommande : reprendre la navigation au bon endroit. */
    fun restoreLastContentFocus(): Boolean =
        page?.restoreLastContentFocus() == true

    fun show(host: FrameLayout, categorieCible: String? = null) {
        val nouvelle = AidePage(activity, onMenu, categorieCible)
        // The page is stored before it is attached, so key events already reach the new page.
        page = nouvelle
        host.removeAllViews()
        // -1 fills the host in both directions. Attaching here starts the page's demo timer, and
        // focus is requested only after the view is in the host.
        host.addView(nouvelle.view, FrameLayout.LayoutParams(-1, -1))
        nouvelle.requestInitialFocus()
    }
}
