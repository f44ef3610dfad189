/*
 * Keeps a colour's RGB and replaces its alpha, clamped to 0..255 first, so an alpha of 300 becomes
 * 255 and −5 becomes 0.
 */
package com.quavolix.app.ui.marvin;

import android.graphics.Color;

import unnamed.MathUtils;

/** Couleur avec alpha (ARGB). */
public final class AccueilDessinsKt {
    static final int avecAlpha(int rgb, int alpha) {
        return Color.argb(MathUtils.clamp(alpha, 0, 255),
                Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }
}
