/*
 * Remembers one view and later gives it focus once, only if it still sits under a given menu
 * group.
 */
package com.quavolix.app.hote;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;

/** Mémorise une vue pour lui rendre le focus plus tard, si elle se trouve encore dans le groupe donné. */
public final class RetourMenu {
    public static final RetourMenu INSTANCE = new RetourMenu();

    /**
     * Weak, so a remembered view that leaves the screen can be collected. It is static, so the
     * whole process shares it.
     */
    private static WeakReference<View> vue;

    private RetourMenu() {}

    public final void noter(View vue) {
        vue.getClass();
        this.vue = new WeakReference<>(vue);
    }

    /** Rend le focus à la vue notée (une seule fois) si elle est affichée, focalisable, active et dans le groupe. */
    public final boolean rendre(ViewGroup menu) {
        menu.getClass();
        View cible = vue != null ? vue.get() : null;
        // Cleared before the checks, so each noter allows at most one rendre attempt, even when
        // that attempt fails.
        vue = null;
        if (cible == null || !cible.isAttachedToWindow() || !cible.isFocusable() || !cible.isShown() || !cible.isEnabled()) return false;
        ViewParent parent = cible.getParent();
        // Walks up the ancestors; focus is requested only when menu is one of them, at any depth.
        while (parent != null) {
            if (parent == menu) return cible.requestFocus();
            parent = parent.getParent();
        }
        return false;
    }
}
