/*
 * Maps French labels and help texts for the clear-voices and equaliser sound settings to English.
 * The map is built once at class load and returned unchanged by the getter, and its keys must
 * equal the French strings the app displays.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/** Traductions anglaises des actions et textes voix claires / égaliseur. */
public final class EnVoixClaires0291Kt {
    private static final Map<String, String> EN_VOIX_CLAIRES_0291 = Ranges.mapOf(
        new Pair("Son d\u2019origine", "Original sound"),
        new Pair("Voix claires", "Clear voices"),
        new Pair("Moyen", "Medium"),
        new Pair("Fort", "Strong"),
        new Pair("Les voix passent devant la musique et les bruits."
                + " Pour mieux comprendre les dialogues.",
            "Voices come forward over the music and the noises."
                + " To understand dialogue better."),
        new Pair("Le son part tel quel à l\u2019ampli : utilisez la"
                + " fonction voix de votre ampli ou de votre barre"
                + " de son.",
            "The sound goes to the amplifier as it is: use the voice"
                + " function of your amplifier or sound bar."),
        new Pair("Voix claires : Oui", "Clear voices: On"),
        new Pair("Voix claires : Non", "Clear voices: Off"),
        new Pair("Actuellement : Voix claires, Moyen", "Currently: Clear voices, Medium"),
        new Pair("Actuellement : Voix claires, Fort", "Currently: Clear voices, Strong"),
        new Pair("Actuellement : Égaliseur", "Currently: Equaliser"),
        new Pair("Actuellement : Son d\u2019origine", "Currently: Original sound"),
        new Pair("Son : voix claires ou égaliseur", "Sound: clear voices or equaliser"),
        new Pair("Voix plus claires pour mieux comprendre les"
                + " dialogues, ou réglage des graves et des aigus.",
            "Clearer voices to understand dialogue better, or"
                + " adjustment of the bass and treble."),
        new Pair("Voix claires ou égaliseur", "Clear voices or equaliser"),
        new Pair("Voix claires : pour mieux comprendre les dialogues. Réglages ›"
                + " Lecture et son › Son, ou le bouton 🗣 Voix claires (Oui / Non)"
                + " dans la barre de lecture. Deux niveaux, Moyen et Fort, à choisir"
                + " dans la fenêtre Son.",
            "Clear voices: to understand dialogue better. Settings ›"
                + " Playback and sound › Sound, or the 🗣 Clear voices button (On"
                + " / Off) in the playback bar. Two levels, Medium and Strong,"
                + " to choose in the Sound window."));

    /**
     * Returns the shared map, not a copy.
     */
    public static final Map<String, String> getEN_VOIX_CLAIRES_0291() {
        return EN_VOIX_CLAIRES_0291;
    }
}
