/*
 * The contract every Marvin page offers its host: the view to place, key handling, pause, focus on
 * arrival and on return, the keep-while-detached flag used when the page is set aside as a return
 * origin, and release.
 */
package com.quavolix.app.ui.marvin

import android.view.KeyEvent
import android.view.View

/**
 * Page de l'interface Marvin, posée seule dans l'hôte.
 */
interface PageMarvin {
    val view: View?

    /** Vrai tant que la page, mise de côté, doit survivre à son détachement. */
    var keepWhileDetached: Boolean

    fun handleKeyEvent(event: KeyEvent): Boolean

    /** Un lecteur est-il ouvert sur la page ? Aucun par défaut. */
    fun lecteurOuvert(): Boolean = false

    fun onHostPause()

    fun release()

    fun requestInitialFocus()

    fun restoreLastContentFocus(): Boolean
}
