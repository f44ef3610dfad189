package com.quavolix.app.cast;

/**
 * Quand le bouton Cast apparaît : réglage Cast actif et appareil téléphone ou tablette.
 */
public final class RegleBoutonCast {

    public static final RegleBoutonCast INSTANCE = new RegleBoutonCast();

    private RegleBoutonCast() {
    }

    public static boolean visible(boolean reglageCast, boolean appareilTelephone) {
        return reglageCast && appareilTelephone;
    }
}
