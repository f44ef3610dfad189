/*
 * On a tablet, recomputes the display zone from the current display metrics and recreates the
 * activity when that zone differs from the sizes Viewport holds.
 */
package com.quavolix.app.hote;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.quavolix.app.ui.common.Viewport;

import kotlin.Triple;

public final class RotationTablette {
    public static final RotationTablette INSTANCE = new RotationTablette();

    private RotationTablette() {}

    public static void surChangement(Activity activite) {
        activite.getClass();
        Viewport vue = Viewport.INSTANCE;
        // Phones are never recreated here.
        if (!vue.getTablette()) return;
        DisplayMetrics metriques = activite.getResources().getDisplayMetrics();
        Triple zone = vue.zone$app(metriques.widthPixels, metriques.heightPixels);
        // first and second are taken as width and height, matching the argument order of
        // redessiner.
        if (RegleRotationTablette.INSTANCE.redessiner(vue.getLargeur(), vue.getHauteur(), ((Number) zone.getFirst()).intValue(), ((Number) zone.getSecond()).intValue()))
            activite.recreate();
    }
}
