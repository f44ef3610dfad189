/*
 * Keeps D-pad focus inside a modal view. targets collects the visible, focusable and enabled leaf
 * views under a root. wire gives each of those views explicit next-focus ids for the four
 * directions. Each id points at the neighbour FocusFinder picks when that neighbour is one of the
 * targets, and at the view itself otherwise. The links are fixed when wire runs, so views added or
 * shown later are not covered until it runs again.
 */
package com.quavolix.app.ui.common;

import android.view.FocusFinder;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import unnamed.EmptyList;
import kotlin.ranges.IntRange;
import unnamed.CollectionUtils;
import unnamed.MathUtils;
import unnamed.ArrayUtils;

public final class ModalFocus {
    public static final ModalFocus INSTANCE = new ModalFocus();

    // Voisine dans le sens donné si elle fait partie des cibles, sinon la vue elle-même
    private static final int destinationFocus(FocusFinder recherche, ViewGroup racine, View vue, List<? extends View> cibles, int sens) {
        View voisine = recherche.findNextFocus(racine, vue, sens);
        if (voisine != null) {
            if (!cibles.contains(voisine)) {
                voisine = null;
            }
            if (voisine != null) {
                return voisine.getId();
            }
        }
        return vue.getId();
    }

    public static List<View> targets(View vue) {
        List resultat;
        List<View> targets;
        vue.getClass();
        ArrayList liste;
        // An invisible or gone view drops its whole subtree.
        if (vue.getVisibility() == View.VISIBLE) {
            // A ViewGroup contributes only its descendants, never itself, even when it is
            // focusable.
            if (vue instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) vue;
                IntRange plageEntiers = MathUtils.until(0, group.getChildCount());
                liste = new ArrayList();
                for (Object element : plageEntiers) {
                    int it = ((Number) element).intValue();
                    View childAt = group.getChildAt(it);
                    childAt.getClass();
                    CollectionUtils.addAll(liste, INSTANCE.targets(childAt));
                }
                return liste;
            }
            if (vue.isFocusable() && vue.isEnabled()) {
                resultat = ArrayUtils.listOf(vue);
            } else {
                resultat = EmptyList.INSTANCE;
            }
            targets = resultat;
        } else {
            targets = EmptyList.INSTANCE;
        }
        return targets;
    }

    // Limite la navigation au clavier aux cibles contenues dans la vue
    public static void wire(View vue) {
        View view;
        vue.getClass();
        if (vue instanceof ViewGroup) {
            view = (ViewGroup) vue;
        } else {
            view = null;
        }
        if (view != null) {
            List<View> list = targets(vue);
            FocusFinder recherce = FocusFinder.getInstance();
            for (View it : list) {
                // Views with NO_ID (-1) get a generated id first, because the next-focus links are
                // ids and destinationFocus reads neighbour ids in the loop below.
                if (it.getId() == -1) {
                    it.setId(View.generateViewId());
                }
            }
            for (View cible : list) {
                // 17, 66, 33 and 130 are View.FOCUS_LEFT, FOCUS_RIGHT, FOCUS_UP and FOCUS_DOWN,
                // and the search stays within the root passed here.
                cible.setNextFocusLeftId(destinationFocus(recherce, (ViewGroup) view, cible, list, 17));
                cible.setNextFocusRightId(destinationFocus(recherce, (ViewGroup) view, cible, list, 66));
                cible.setNextFocusUpId(destinationFocus(recherce, (ViewGroup) view, cible, list, 33));
                cible.setNextFocusDownId(destinationFocus(recherce, (ViewGroup) view, cible, list, 130));
            }
        }
    }

    private ModalFocus() {
    }
}
