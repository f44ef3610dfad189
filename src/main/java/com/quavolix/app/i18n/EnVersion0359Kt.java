/*
 * Provides the single English translation for a file the device cannot send to a TV, held in a
 * one-entry map.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

/**
 * Textes anglais du lot de version 0359 : un seul texte, pour un
 * fichier que l'appareil ne peut pas envoyer sur la télé.
 */
public final class EnVersion0359Kt {
    /**
     * Collections.singletonMap gives a map that rejects changes.
     */
    private static final Map<String, String> EN_VERSION_0359 = Collections.singletonMap(
        "Ce fichier ne peut pas être envoyé sur la télé par votre appareil. Choisissez une autre version.",
        "This file cannot be sent to the TV by your device. Choose another version."
    );

    public static final Map<String, String> getEN_VERSION_0359() {
        return EN_VERSION_0359;
    }
}
