/*
 * Turns page-up, page-down and channel keys into multi-row jumps for whatever view has focus.
 * handle is the single entry point. It lets through keys that are not page keys, text fields and
 * anything inside the guide grid, then walks up the parents to pick a strategy. Inside an
 * AbsListView it moves the selection by one screenful of rows, clamped to the list. Inside a
 * ScrollView or HorizontalScrollView it chains up to ROWS focus searches instead. No state is kept
 * between key presses.
 */
package com.quavolix.app.ui.common;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import unnamed.MathUtils;

/**
 * Saut de page dans les listes et les vues défilantes.
 *
 * Les touches sont testées par code numérique : 92/93 (PAGE_UP/PAGE_DOWN)
 * et 166/167 (CHANNEL_UP/CHANNEL_DOWN).
 */
public final class PageJump {

    /** Nombre de recherches de focus par pression dans une vue défilante. */
    public static final int ROWS = 5;

    public static final PageJump INSTANCE = new PageJump();

    private PageJump() {}

    public static boolean isPageKey(int keyCode) {
        return keyCode == 92 || keyCode == 93 || keyCode == 166 || keyCode == 167;
    }

    public static boolean isDown(int keyCode) {
        return keyCode == 93 || keyCode == 167;
    }

    /**
     * Cible bornée dans [0, total-1] pour un saut de {@code rows} positions
     * (au moins 1).
     */
    public static int target$app(int from, int rows, int total, boolean down) {
        // A rows value of 0 or less still moves one position. Example: from 8 with rows 5, total
        // 10 and down gives 13, clamped to 9. With total 0 the upper bound becomes 0, so the
        // result is always 0.
        int step = Math.max(1, rows);
        int dest = down ? from + step : from - step;
        return Math.min(Math.max(dest, 0), Math.max(total - 1, 0));
    }

    /**
     * Gère PAGE_UP/PAGE_DOWN pour {@code focused}. Retourne true si la touche a
     * été consommée. Touche non-page, champ texte ou guide EPG → false ;
     * ailleurs, liste ou vue défilante.
     */
    public static boolean handle(View focused, int keyCode) {
        // Returning false leaves the key to normal dispatch, so ordinary keys and a null focus
        // pass through untouched.
        if (focused == null || !isPageKey(keyCode)) return false;
        if (focused instanceof EditText) return false;
        // Checked before the list lookup, so views inside the guide keep their own handling of
        // these keys even when the guide contains a list.
        if (insideGuideGrid(focused)) return false;
        boolean down = isDown(keyCode);
        AbsListView list = ancestorList(focused);
        // A list ancestor wins over a scroll ancestor; the scroll check only runs when no
        // AbsListView is found.
        if (list != null) return jumpList(list, focused, down);
        if (!hasScrollAncestor(focused)) return false;
        return jumpByFocusSearch(focused, down ? View.FOCUS_DOWN : View.FOCUS_UP);
    }

    private static AbsListView ancestorList(View from) {
        View v = from;
        while (v != null) {
            if (v instanceof AbsListView) return (AbsListView) v;
            ViewParent p = v.getParent();
            v = (p instanceof View) ? (View) p : null;
        }
        return null;
    }

    private static boolean hasScrollAncestor(View from) {
        ViewParent p = from.getParent();
        while (p instanceof ViewGroup) {
            if (p instanceof ScrollView || p instanceof HorizontalScrollView) return true;
            p = ((ViewGroup) p).getParent();
        }
        return false;
    }

    /** Vrai si la vue est dans le guide EPG, détecté par nom de classe. */
    private static boolean insideGuideGrid(View from) {
        View v = from;
        while (v != null) {
            // This is an exact class-name match, so a subclass of the guide view, which has a
            // different name, is not detected.
            if (v.getClass().getName().equals("com.quavolix.app.epg.EpgGuideView")) return true;
            ViewParent p = v.getParent();
            v = (p instanceof View) ? (View) p : null;
        }
        return false;
    }

    /**
     * Saut dans une liste d'autant de positions que de lignes visibles (au
     * moins 1), depuis la sélection, sinon depuis la position de l'élément
     * focalisé.
     */
    private static boolean jumpList(AbsListView list, View focused, boolean down) {
        int total = list.getCount();
        if (total <= 0) return false;
        // The step is the last minus the first visible position; for example, with positions 10 to
        // 16 visible the step is 6.
        int step = Math.max(1, list.getLastVisiblePosition() - list.getFirstVisiblePosition());
        int sel = list.getSelectedItemPosition();
        // Without a selection, the focused row's position is used instead; positionSafe falls back
        // to 0 if that lookup throws.
        int current = sel >= 0 ? sel : positionSafe(list, focused);
        int dest = MathUtils.clamp(down ? step + current : current - step, 0, total - 1);
        // At either end the key is still reported as consumed, so it does not fall through to
        // other handlers.
        if (dest == current) return true;
        list.setSelection(dest);
        return true;
    }

    private static int positionSafe(AbsListView list, View focused) {
        try {
            return list.getPositionForView(focused);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Saut de page dans une vue défilante : {@link #ROWS} recherches de focus
     * dans {@code direction}, puis focus sur la dernière cible valide trouvée.
     */
    private static boolean jumpByFocusSearch(View focused, int direction) {
        View target = focused;
        boolean moved = false;
        for (int i = 0; i < ROWS; i++) {
            View next = target.focusSearch(direction);
            // A search that returns null, the same view or a view that is not visible leaves
            // target in place. Later iterations retry from that same target, so the jump stops at
            // the last view it could reach.
            if (next != null && next != target && next.getVisibility() == View.VISIBLE) {
                target = next;
                moved = true;
            }
        }
        if (moved) target.requestFocus();
        // The key is always consumed once a scroll ancestor exists, even when no focus move was
        // possible.
        return true;
    }

}
