/*
 * Maps French interface text about live TV start-up failures, the live TV engine choice and volume
 * levelling to English, keyed by the exact French string. The map is exposed through one static
 * getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0227Kt {

    /**
     * The engine names GERSHWIN and LOFA and the › separators in the settings path are the same in
     * both strings, so only the words around them change. Lookup needs the French key exactly,
     * accents included.
     */
    private static final Map<String, String> EN_REFERENCE_0227 = Ranges.mapOf(new Pair("pas de première image après 10 s", "no first picture after 10 s"), new Pair("position figée 6 s", "position frozen for 6 s"), new Pair("un saut qui ne repart pas", "a jump that does not resume"), new Pair("Comparaison des moteurs", "Engine comparison"), new Pair("synchrone", "synchronous"), new Pair("asynchrone", "asynchronous"), new Pair("automatique", "automatic"), new Pair("Moteur du direct", "Live TV engine"), new Pair("Évite les sauts de volume entre les chaînes et pendant les pubs. Sans effet quand le son est décodé par votre ampli.", "Avoids volume jumps between channels and during ads. No effect when the sound is decoded by your amplifier."), new Pair("Nouveau moteur du direct à essayer : GERSHWIN. Il rattrape les coupures de votre fournisseur pendant les silences, sans ralentir l'image. Réglages avancés › Lecture › Moteur du direct. LOFA reste le moteur par défaut.", "New live TV engine to try: GERSHWIN. It makes up for your provider's cuts during silences, without slowing down the picture. Advanced settings › Playback › Live TV engine. LOFA remains the default engine."), new Pair("câble", "cable"));

    public static final Map<String, String> getEN_REFERENCE_0227() {
        return EN_REFERENCE_0227;
    }
}
