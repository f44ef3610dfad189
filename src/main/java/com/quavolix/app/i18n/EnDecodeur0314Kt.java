/*
 * Maps the French decoder-choice and playback warning messages to English through one static map,
 * which is built at class initialisation and returned unchanged by its getter. Keys must match the
 * French text exactly, including the plain apostrophe in "n'arrive" and the typographic one in
 * "d’image".
 */
package com.quavolix.app.i18n;

import unnamed.Ranges;
import kotlin.Pair;

/**
 * English translations of the decoder choice messages, keyed by the French source text.
 */
public final class EnDecodeur0314Kt {

    // ENGLISH (en)
    private static final java.util.Map<String, String> EN_DECODEUR_0314 = Ranges.mapOf(
            new kotlin.Pair("Autre version", "Other version"),
            new kotlin.Pair("Cet appareil n'arrive pas à afficher l'image de cette version. Choisissez une autre version :", "This device cannot display the picture of this version. Choose another version:"),
            new kotlin.Pair("Cet appareil a du mal à afficher cette version de façon fluide. Choisissez une version plus légère, ou continuez :", "This device struggles to display this version smoothly. Choose a lighter version, or continue:"),
            new kotlin.Pair("Cet appareil n'arrive pas à afficher l'image de cette vidéo, et aucune autre version n'est disponible.", "This device cannot display the picture of this video, and no other version is available."),
            new kotlin.Pair("Cet appareil n'arrive pas à afficher l'image de cette chaîne.", "This device cannot display the picture of this channel."),
            new kotlin.Pair("Lecture : choix du décodeur", "Playback: decoder choice"),
            new kotlin.Pair("Le décodeur d’image choisi pour une lecture, les replis vers un autre décodeur et leur cause, le décodeur final. Diagnostic seulement.", "The picture decoder chosen for a playback, the switches to another decoder and their cause, the final decoder. Diagnostics only."));

    /**
     * None of these messages carry format specifiers, so a value can be shown as it is without
     * formatting arguments.
     */
    public static final java.util.Map<String, String> getEN_DECODEUR_0314() {
        // Every call returns the same map instance held in the static field.
        return EN_DECODEUR_0314;
    }
}
