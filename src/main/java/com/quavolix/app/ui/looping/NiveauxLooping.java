/*
 * Moves D-pad focus between stacked levels, each a root view with an optional supplier of its
 * preferred entry view. touche finds the level containing the focused view, remembers that view
 * per level index in derniers, then walks up or down to the first neighbouring level that can
 * offer a target. entreeDe picks that target: the remembered view if still usable, else the
 * supplier's view, else the first focusable view found by premierFocalisable.
 */
package com.quavolix.app.ui.looping;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.HashMap;
import java.util.List;

import kotlin.jvm.functions.Function0;

public final class NiveauxLooping {
    public static final class Niveau {
        private final View vue;

        private final Function0 entree;

        public Niveau(View vue, Function0 entree) {
            this.vue = vue;
            this.entree = entree;
        }

        public final Function0 getEntree() {
            return entree;
        }

        public final View getVue() {
            return vue;
        }
    }

    private final List<Niveau> niveaux;
    // Dernière vue focalisée dans chaque niveau, par indice.
    private final HashMap<Integer, View> derniers;

    public NiveauxLooping(List<Niveau> niveaux) {
        this.niveaux = niveaux;
        this.derniers = new HashMap<Integer, View>();
    }

    private final boolean contient(View conteneur, View vue) {
        // Walks up the parent chain, so a view counts as inside itself; the walk stops at the
        // first parent that is not a View.
        while (vue != null) {
            if (vue == conteneur) {
                return true;
            }
            ViewParent parent = vue.getParent();
            vue = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    private final View entreeDe(int indice) {
        Niveau niveau = niveaux.get(indice);
        if (!visible(niveau.getVue())) {
            return null;
        }
        View memorise = derniers.get(indice);
        // The remembered view is reused only while it is still attached, visible, focusable and
        // inside this level, since it may have been removed or moved elsewhere.
        if (memorise != null
                && memorise.isAttachedToWindow()
                && visible(memorise)
                && memorise.isFocusable()
                && contient(niveau.getVue(), memorise)) {
            return memorise;
        }
        Function0 initiale;
        View classique;
        if ((initiale = niveau.getEntree()) != null
                && (classique = (View) initiale.invoke()) != null) {
            if (visible(classique) && classique.isFocusable()) {
                return classique;
            }
        }

        return premierFocalisable(niveau.getVue());
    }

    private final View premierFocalisable(View vue) {
        // A view that is INVISIBLE or GONE prunes its whole subtree.
        if (vue.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (vue instanceof ViewGroup) {
            ViewGroup vueGroup = (ViewGroup) vue;
            if (vueGroup.isFocusable() && vueGroup.isEnabled()) {
                // A focusable, enabled group that takes focus before its descendants is returned
                // itself; otherwise its children are searched depth-first in order.
                if (vueGroup.getDescendantFocusability() == ViewGroup.FOCUS_BEFORE_DESCENDANTS) {
                    return vue;
                }
            }
            int i = 0;
            for (int max = vueGroup.getChildCount(); i < max; i++) {
                View child = vueGroup.getChildAt(i);
                View challengerView = premierFocalisable(child);
                if (challengerView != null) {
                    return challengerView;
                }
            }
            return null;
        } else {
            if (vue.isFocusable() && vue.isEnabled()) {
                return vue;
            }
            return null;
        }
    }

    private final boolean visible(View view) {
        // Only the view's own visibility is checked, not its ancestors'.
        return view.getVisibility() == View.VISIBLE && view.isAttachedToWindow();
    }

    /**
     * Fait passer le focus d'un niveau au précédent ou au suivant avec les touches haut et bas.
     */
    public final boolean touche(KeyEvent evenement, View courante) {
        if (evenement.getKeyCode() != KeyEvent.KEYCODE_DPAD_UP
                && evenement.getKeyCode() != KeyEvent.KEYCODE_DPAD_DOWN) {
            return false;
        }
        if (courante == null) {
            return false;
        }

        int index = -1;
        int i = 0;
        for (Niveau niveau : niveaux) {
            if (contient(niveau.getVue(), courante)) {
                index = i;
                break;
            }
            i++;
        }
        if (index < 0) {
            return false;
        }

        boolean descente = evenement.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN;
        // Key-up for a level-switching key is consumed too, matching the consumed key-down.
        if (evenement.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }

        // The current view is remembered before the repeat check, so a later return to this level
        // restores it.
        derniers.put(index, courante);
        // Held keys are consumed without moving, so auto-repeat cannot skip several levels.
        if (evenement.getRepeatCount() > 0) {
            return true;
        }
        if (!descente) {
            for (int j = index - 1; j >= 0 && j < niveaux.size(); j--) {
                View cible = entreeDe(j);
                if (cible != null) {
                    cible.requestFocus();
                    return true;
                }
            }
            // Going up with no reachable level still consumes the key, keeping focus where it is.
            return !descente;
        }

        int j2 = index + 1;
        while (j2 >= 0 && j2 < niveaux.size()) {
            View cible2 = entreeDe(j2);
            if (cible2 != null) {
                cible2.requestFocus();
                return true;
            }
            j2++;
        }
        // Going down with no reachable level returns false, leaving the key to the default focus
        // handling.
        return !descente;
    }
}
