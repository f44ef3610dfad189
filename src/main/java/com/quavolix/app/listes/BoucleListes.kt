/*
 * Handles a DPAD_DOWN press that has no visible focus target below it, and wraps focus back to the
 * top. surTouche asks FocusFinder for a successor and lets doitBoucler decide whether to act. It
 * then walks up from the focused view with conteneurDe. Inside a list, bouclerListe reselects item
 * 0 after a delay. Inside a ScrollView, bouclerPage scrolls to the top and focuses the first view
 * returned by premierFocalisable. Outside both, that first view of ctx gets focus only when
 * ceciPeutNaviguer is true.
 */
package com.quavolix.app.listes

import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ScrollView

/**
 * Fait boucler la navigation : depuis le dernier élément, DPAD_DOWN ramène au premier
 * quand aucune vue visible ne suit vers le bas.
 *
 * Une liste d'un seul élément ne boucle pas.
 */
object BoucleListes {
    /** Délai avant de ramener la liste à son premier élément. */
    const val DELAI_LISTE_MS = 400L

    /**
     * Ramène la liste au premier élément après [DELAI_LISTE_MS], sauf si la liste ou sa
     * sélection ont changé entre-temps ; le focus va ensuite au premier enfant affiché.
     */
    private fun bouclerListe(list: AbsListView): Boolean {
        // Count and selection are captured now so the delayed block can tell whether the selection
        // moved or the item count changed during the 400 ms; if either did, the wrap is dropped.
        if (list.count <= 1) return false
        val count = list.count
        val pos = list.selectedItemPosition
        list.postDelayed({
            if (list.isAttachedToWindow &&
                list.count == count &&
                list.selectedItemPosition == pos
            ) {
                list.setSelection(0)
                // Focus is requested on a later pass of the message queue, after setSelection(0)
                // has taken effect; the list itself is the fallback when it has no child.
                list.post {
                    val first = list.getChildAt(0) ?: list
                    first.requestFocus()
                }
            }
        }, DELAI_LISTE_MS)
        // True is returned at once, so the key is consumed even if the delayed check later cancels
        // the wrap.
        return true
    }

    /**
     * Remonte la page en haut et donne le focus à sa première vue focalisable, sauf si
     * c'est déjà elle qui l'a.
     */
    private fun bouclerPage(scroll: ScrollView, focusedView: View): Boolean {
        val first = premierFocalisable(scroll) ?: return false
        // When the first focusable view already has focus, false leaves the key to the default
        // handling.
        if (first == focusedView) return false
        scroll.scrollTo(0, 0)
        first.requestFocus()
        return true
    }

    /**
     * Remonte les ancêtres depuis la vue qui a le focus jusqu'au premier conteneur de
     * défilement (liste ou page), sans dépasser [root].
     */
    private fun conteneurDe(from: View, root: ViewGroup): View? {
        // A focused list is its own container; any other view is checked from its parent upward,
        // and root itself is never returned.
        if (from is AbsListView) return from
        var v: View? = from.parent as? View
        while (v != null && v !== root) {
            if (v is AbsListView || v is ScrollView) return v
            v = v.parent as? View
        }
        return null
    }

    /**
     * Première vue visible, focalisable et active, en profondeur d'abord : un groupe qui
     * prend le focus avant ses descendants compte lui-même.
     */
    private fun premierFocalisable(v: View): View? {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (v.visibility != View.VISIBLE) return null
        if (v !is ViewGroup) {
            return if (v.isFocusable && v.isEnabled) v else null
        }
        if (v.isFocusable && v.isEnabled &&
            v.descendantFocusability == ViewGroup.FOCUS_BEFORE_DESCENDANTS
        ) return v
        // Children are tried in index order, so a focusable group with any other descendant
        // focusability is never returned itself, only its first matching descendant.
        for (i in 0 until v.childCount) {
            premierFocalisable(v.getChildAt(i))?.let { return it }
        }
        return null
    }

    /**
     * Vrai pour un appui sur DPAD_DOWN hors d'un champ de saisie, quand rien de visible
     * ne suit vers le bas.
     */
    fun doitBoucler(
        keyCode: Int,
        action: Int,
        focusIsEditText: Boolean,
        hasVisibleSuccessor: Boolean
    ): Boolean =
        keyCode == KeyEvent.KEYCODE_DPAD_DOWN && action == KeyEvent.ACTION_DOWN &&
            !focusIsEditText && !hasVisibleSuccessor

    fun surTouche(
        ctx: ViewGroup,
        focusedView: View?,
        keyCode: Int,
        action: Int,
        ceciPeutNaviguer: Boolean = false
    ): Boolean {
        if (focusedView == null) return false

        // Un échec de la recherche de focus compte comme l'absence de successeur.
        val nextFocus = runCatching {
            FocusFinder.getInstance().findNextFocus(ctx, focusedView, View.FOCUS_DOWN)
        }.getOrNull()
        // A successor that is the focused view again, or that is not VISIBLE, counts as none.
        val hasVisibleSuccessor = nextFocus != null &&
            nextFocus != focusedView && nextFocus.visibility == View.VISIBLE
        if (!doitBoucler(
                keyCode, action, focusedView is EditText, hasVisibleSuccessor)
        ) return false

        val scrollContainer = conteneurDe(focusedView, ctx)
        return when (scrollContainer) {
            is AbsListView -> bouclerListe(scrollContainer)
            is ScrollView -> bouclerPage(scrollContainer, focusedView)
            null ->
                // Hors de tout conteneur de défilement : si c'est permis, le focus va à la
                // première vue focalisable de l'écran.
                if (ceciPeutNaviguer) {
                    premierFocalisable(ctx)
                        ?.takeIf { it !== focusedView }
                        ?.also { it.requestFocus() } != null
                } else {
                    false
                }
            else -> false
        }
    }
}
