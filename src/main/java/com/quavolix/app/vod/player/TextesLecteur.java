/*
 * Builds the end-of-playback text. resumeReglage is invoked only when the memory is enabled, so
 * its summary line is computed only when it will be shown.
 */
package com.quavolix.app.vod.player;

import kotlin.jvm.functions.Function0;

/** Textes affichés par le lecteur, sans dépendance à Android. */
public final class TextesLecteur {
    public static final TextesLecteur INSTANCE = new TextesLecteur();

    private TextesLecteur() { }

    /** Le texte seul si la mémoire est désactivée, sinon suivi d'une ligne calculée à la demande. */
    public String finEtCache(boolean memoireDesactivee, String texteNeutre, Function0 resumeReglage) {
        if (memoireDesactivee) return texteNeutre;
        return texteNeutre + "\n" + resumeReglage.invoke();
    }
}
