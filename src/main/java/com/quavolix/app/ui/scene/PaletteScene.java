/*
 * Shared ARGB colour constants for the scene, read as static fields; the INSTANCE singleton with
 * its private constructor holds no state. ENCRE inks the notepad lines, and TRAIT_CARTE and CARTE
 * are partly transparent.
 */
package com.quavolix.app.ui.scene;

/**
 * Couleurs de la scène.
 */
public final class PaletteScene {

    public static final PaletteScene INSTANCE = new PaletteScene();
    private PaletteScene() {}

    public static final int NUIT = 0xFF121735;
    public static final int SOL = 0xFF2A3166;
    public static final int BLEU = 0xFF60A5FA;
    public static final int ROSE = 0xFFF472B6;
    public static final int ROSE_FORT = 0xFFE0409A;
    public static final int LAVANDE = 0xFFC7D2FE;
    public static final int BORD_CASE = 0xFF7C86C9;
    public static final int TRAIT_CARTE = 0x2EC7D2FE;
    public static final int ENCRE = 0xFF1E1B4B;
    public static final int CARTE = 0x0FFFFFFF;
}
