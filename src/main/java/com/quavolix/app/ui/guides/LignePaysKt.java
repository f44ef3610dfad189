/*
 * Holds the opacity constant shared by greyed country rows.
 */
package com.quavolix.app.ui.guides;

public final class LignePaysKt {
    // Opacité d'une ligne grisée.
    public static final float ALPHA_GRISEE = 0.35f;
}
