package com.quavolix.app.cast;

/**
 * Quand un envoi vers la télé est permis : depuis le téléphone, et la télé pas déjà prise.
 */
public final class RegleEnvoiPermis {

    public static final RegleEnvoiPermis INSTANCE = new RegleEnvoiPermis();

    private RegleEnvoiPermis() {
    }

    public boolean permis(boolean telePrise, boolean depuisLeTelephone) {
        return depuisLeTelephone && !telePrise;
    }
}
