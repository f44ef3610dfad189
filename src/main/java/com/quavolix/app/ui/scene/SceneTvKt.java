/*
 * Builds the scene background as a LayerDrawable whose layers stack in insertion order: a solid
 * base, a pink radial glow, and a blue one on top when flots is true.
 */
package com.quavolix.app.ui.scene;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import com.quavolix.app.ui.common.UiKit;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Fond de scène : un aplat de nuit, une lueur rose radiale en haut à gauche et, en option, une
 * lueur bleue en bas à droite.
 */
public final class SceneTvKt {

    public static final Drawable fondScene(UiKit uiKit, boolean flots) {
        Collection<Drawable> calques = new ArrayList<>();

        GradientDrawable base = new GradientDrawable();
        base.setColor(PaletteScene.NUIT);
        calques.add(base);

        // Glow centres are fractions of the drawable's bounds, so -0.10 lies above the top edge
        // and 1.1 below the bottom; the radius comes from uiKit.vw.
        calques.add(lueur(0.15F, -0.10F, uiKit.vw(0.60F), PaletteScene.ROSE_FORT));
        if (flots) calques.add(lueur(1F, 1.1F, uiKit.vw(0.5F), PaletteScene.BLEU));

        return new LayerDrawable(calques.toArray(new Drawable[0]));
    }

    // Dégradé radial de la couleur (alpha 0x59) vers sa version transparente.
    private static GradientDrawable lueur(float x, float y, int rayon, int couleur) {
        GradientDrawable dégradé = new GradientDrawable();
        dégradé.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        dégradé.setGradientCenter(x, y);
        dégradé.setGradientRadius(rayon);
        // Masking with 0x00FFFFFF drops any alpha the input had, so ROSE_FORT becomes 0x59E0409A
        // fading to 0x00E0409A.
        dégradé.setColors(new int[] { (couleur & 0x00FFFFFF) | 0x59000000, couleur & 0x00FFFFFF });
        return dégradé;
    }
}
