/*
 * Converts between RGB colours and HSL triples (hue in degrees, saturation and lightness 0..1)
 * with the usual chroma-and-sector formulas.
 */
package com.quavolix.app.ui.looping;

import android.graphics.Color;

import unnamed.MathUtils;

public final class StyleLoopingKt {

    /** Teinte (degrés), saturation et luminosité (0..1) → couleur opaque. */
    static final int depuisTsl(float h, float s, float l) {
        // Chroma. For example, with l = 0.5, s = 1 and h = 120: c = 1, hp = 2, x = 0 and m = 0, so
        // case 2 yields pure green (0, 255, 0).
        final float c = (1f - Math.abs(2f * l - 1f)) * s;
        final float hp = h / 60f;
        final float x = c * (1f - Math.abs(hp % 2f - 1f));
        final float m = l - c / 2f;
        float r, g, b;
        // The 60° sector is the integer part of hp, modulo 6, so a hue of 360 falls back into
        // sector 0.
        switch ((int) hp % 6) {
            case 0: r = c; g = x; b = 0f; break;
            case 1: r = x; g = c; b = 0f; break;
            case 2: r = 0f; g = c; b = x; break;
            case 3: r = 0f; g = x; b = c; break;
            case 4: r = x; g = 0f; b = c; break;
            default: r = c; g = 0f; b = x;
        }
        return Color.rgb(MathUtils.clamp((int) ((r + m) * 255f), 0, 255),
                MathUtils.clamp((int) ((g + m) * 255f), 0, 255), MathUtils.clamp((int) ((b + m) * 255f), 0, 255));
    }

    /** Couleur opaque → (teinte en degrés, saturation, luminosité 0..1). */
    static final float[] versTsl(int argb) {
        final float r = Color.red(argb) / 255f;
        final float g = Color.green(argb) / 255f;
        final float b = Color.blue(argb) / 255f;
        final float max = Math.max(r, Math.max(g, b));
        final float min = Math.min(r, Math.min(g, b));
        final float l = (max + min) / 2f;
        final float d = max - min;
        // Grey (max equals min) returns hue and saturation 0, which also avoids dividing by zero
        // below.
        if (d == 0f) return new float[]{0f, 0f, l};
        final float s = d / (1f - Math.abs(2f * l - 1f));
        float h;
        // Java's % keeps the sign, so this can go negative. For example, (1, 0, 0.5) gives −0.5,
        // then −30°, which becomes 330° after the correction below.
        if (max == r) h = ((g - b) / d) % 6f;
        else if (max == g) h = (b - r) / d + 2f;
        else h = (r - g) / d + 4f;
        h *= 60f;
        if (h < 0f) h += 360f;
        return new float[]{h, s, l};
    }
}
