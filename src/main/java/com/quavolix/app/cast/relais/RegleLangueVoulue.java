/*
 * Resolves the wanted language through RegleSonRelais.INSTANCE.langue, trying the preference first
 * and the active track second; if both give null, the result is null.
 */
package com.quavolix.app.cast.relais;

/**
 * Langue voulue : celle de la préférence si elle est reconnue, sinon celle de la
 * piste active.
 */
public final class RegleLangueVoulue {

    public String voulue(String prefere, String active) {
        String langue = RegleSonRelais.INSTANCE.langue(prefere);
        return langue != null
                ? langue
                : RegleSonRelais.INSTANCE.langue(active);
    }

    public static final RegleLangueVoulue INSTANCE = new RegleLangueVoulue();

    private RegleLangueVoulue() {
    }
}
