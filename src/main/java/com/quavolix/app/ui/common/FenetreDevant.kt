/*
 * Tracks which noted dialogs are still showing, holding them through weak references so the
 * registry never keeps a dialog alive. It reports whether the screen is free of those dialogs and
 * of full-screen views tagged ECRAN_DEVANT, and quandLibre uses that test to delay an action until
 * nothing is in front.
 */
package com.quavolix.app.ui.common

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup

import java.lang.ref.WeakReference

/** Registre global des boîtes de dialogue affichées au-dessus de l'écran. */
object FenetreDevant {

    /** Marqueur posé sur une vue plein écran placée au-dessus du contenu. */
    const val ECRAN_DEVANT = "quavolix_ecran_devant"

    private const val PAS_MS = 2000L
    private const val ESSAIS_MAX = 900

    private val boites = ArrayList<WeakReference<Dialog>>()

    private fun ecranPleinDevant(activity: Activity): Boolean {
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return false
        // Only direct children of the content root are checked.
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child.tag == ECRAN_DEVANT &&
                child.visibility == View.VISIBLE && child.isAttachedToWindow
            ) return true
        }
        return false
    }

    fun devant(): Dialog? {
        // Drops cleared or hidden dialogs first, so the last entry left is the most recently noted
        // dialog that is still showing.
        boites.removeAll { it.get()?.isShowing != true }
        return boites.lastOrNull()?.get()
    }

    fun libre(activity: Activity): Boolean = devant() == null && !ecranPleinDevant(activity)

    fun noter(dialog: Dialog) {
        // Removes an earlier entry for the same dialog, so it moves to the end and becomes the
        // front one.
        boites.removeAll { it.get() == null || it.get() === dialog }
        boites.add(WeakReference(dialog))
    }

    fun quandLibre(activity: Activity, action: () -> Unit, essai: Int = 0) {
        // Retries every 2000 ms for at most 900 tries, about 30 minutes; after that, or once the
        // activity is finishing or destroyed, the action is dropped without running.
        if (activity.isFinishing || activity.isDestroyed || essai >= ESSAIS_MAX) return
        if (libre(activity)) {
            action()
        } else {
            activity.window?.decorView?.postDelayed({ quandLibre(activity, action, essai + 1) }, PAS_MS)
        }
    }
}
