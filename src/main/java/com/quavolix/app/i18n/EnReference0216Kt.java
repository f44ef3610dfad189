/*
 * Pairs six French lines about the equalizer, the audio delay and tunnel mode with their English
 * wording. The pairs are built once into a static map through Ranges.mapOf and read through the
 * getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0216Kt {
    /**
     * The two delay lines use %1$d, an integer shown in milliseconds: with 40 they read audio
     * delay: 40 ms. The on and off variants differ only in their wording before the placeholder,
     * so both take the same argument.
     */
    private static final Map<String, String> EN_REFERENCE_0216 = Ranges.mapOf(new Pair("Égaliseur : en marche · décalage du son : %1$d ms", "Equalizer: on · audio delay: %1$d ms"), new Pair("Égaliseur : arrêté · décalage du son : %1$d ms", "Equalizer: off · audio delay: %1$d ms"), new Pair("Égaliseur et décalage du son : non appliqués, le son est laissé à l’ampli (Réglages › Son)", "Equalizer and audio delay: not applied, the sound is left to the amplifier (Settings › Sound)"), new Pair("tunnel actif", "tunnel on"), new Pair("Films et séries : le mode tunnel se met aussi avec l’égaliseur ou le décalage du son, qui continuent de marcher.", "Movies and series: tunnel mode now also starts with the equalizer or audio delay on, and they keep working."), new Pair("Barre du lecteur : « tunnel actif » s’affiche derrière le cache quand la TV cale l’image et le son.", "Player bar: “tunnel on” shows after the cache when the TV syncs picture and sound."));

    public static final Map<String, String> getEN_REFERENCE_0216() {
        return EN_REFERENCE_0216;
    }
}
