/*
 * Stores the French lines of this set about the A/V info panel for movies and series, each paired
 * with its English text in an Pair. They cover who decodes the picture and sound, who syncs
 * them, and the screen frame rate. Ranges.mapOf builds them once into the static map the getter
 * returns.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0215Kt {
    /**
     * The frame-rate lines take up to three string arguments in order. With 23.976, measured and
     * 24, the switched line reads Screen frame rate: movie at 23.976 fps (measured) · screen
     * switched to 24 Hz. The French i/s becomes fps, but the placeholder numbers stay the same, so
     * the argument order does not change between languages. Back to normal mode: %1$s takes one
     * string, and the short reason lines after it carry no placeholder.
     */
    private static final Map<String, String> EN_REFERENCE_0215 = Ranges.mapOf(new Pair("Synchronisation par la TV : l’écran se règle maintenant aussi sur la cadence des films MKV, comme avant.", "Synchronisation by the TV: the screen now also matches the frame rate of MKV movies, as before."), new Pair("Image : décodée et affichée par la TV", "Picture: decoded and displayed by the TV"), new Pair("Image : décodée par la TV, affichée par quavoLix", "Picture: decoded by the TV, displayed by quavoLix"), new Pair("Image : décodée et affichée par quavoLix (décodage logiciel)", "Picture: decoded and displayed by quavoLix (software decoding)"), new Pair("Son : décodé par la TV", "Sound: decoded by the TV"), new Pair("Son : décodé par quavoLix", "Sound: decoded by quavoLix"), new Pair("Son : envoyé tel quel à l’ampli ou à la TV", "Sound: sent as is to the amplifier or the TV"), new Pair("Calage de l’image et du son : par la TV", "Picture and sound sync: by the TV"), new Pair("Calage de l’image et du son : par quavoLix", "Picture and sound sync: by quavoLix"), new Pair("Cadence de l’écran : mesure en cours…", "Screen frame rate: measuring…"), new Pair("Cadence de l’écran : inconnue · écran gardé à %1$s Hz", "Screen frame rate: unknown · screen kept at %1$s Hz"), new Pair("mesurée", "measured"), new Pair("annoncée", "announced"), new Pair("Cadence de l’écran : film à %1$s i/s (%2$s) · écran passé à %3$s Hz", "Screen frame rate: movie at %1$s fps (%2$s) · screen switched to %3$s Hz"), new Pair("Cadence de l’écran : film à %1$s i/s (%2$s) · écran gardé à %3$s Hz", "Screen frame rate: movie at %1$s fps (%2$s) · screen kept at %3$s Hz"), new Pair("Égaliseur et décalage du son : non appliqués en mode tunnel", "Equalizer and audio delay: not applied in tunnel mode"), new Pair("Retour au mode normal : %1$s", "Back to normal mode: %1$s"), new Pair("pas d’image après 10 s", "no picture after 10 s"), new Pair("image figée 6 s", "picture frozen for 6 s"), new Pair("saut qui ne repart pas", "jump that does not resume"), new Pair("erreur du décodeur", "decoder error"), new Pair("ⓘ Infos A/V des films et séries : on voit qui fait quoi (image, son, calage, cadence de l’écran).", "ⓘ A/V info for movies and series: you can see who does what (picture, sound, sync, screen frame rate)."));

    public static final Map<String, String> getEN_REFERENCE_0215() {
        return EN_REFERENCE_0215;
    }
}
