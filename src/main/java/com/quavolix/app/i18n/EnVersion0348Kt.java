/*
 * Supplies English for French messages shown when the device itself prepares a film's picture and
 * sound before sending it to a TV. They cover the progress display, battery and Wi-Fi warnings,
 * and the reasons that preparation or sending fails. The map is created once when the class loads
 * and returned as is by the getter.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/**
 * Textes anglais du lot de version 0348.
 */
public final class EnVersion0348Kt {
    /**
     * The progress text pairs a placeholder with %%, which a Java format call turns into a single
     * percent sign. Formatting with 42 gives Préparation du film pour la télé… 42 % and Preparing
     * the film for the TV… 42 %. Keys are compared as exact strings, so apostrophes must match the
     * displayed text: most entries use the typographic ’, while the original-sound entry uses a
     * straight one. Near-identical sound messages, one ending with a period and one with a colon,
     * are distinct keys.
     */
    private static final Map<String, String> EN_VERSION_0348 = Ranges.mapOf(
        new Pair(
            "Pour ce film, votre appareil prépare l’image et le son pour la télé : gardez-le allumé et sur le Wi-Fi"
                + " pendant le film.",
            "For this film, your device prepares the picture and sound for the TV: keep it on and on Wi-Fi"
                + " during the film."),
        new Pair("Préparation du film pour la télé… %1$d %%", "Preparing the film for the TV… %1$d %%"),
        new Pair(
            "Le fournisseur est trop lent, le film reprend dans un instant.",
            "The provider is too slow, the film will resume in a moment."),
        new Pair(
            "Batterie faible : branchez l’appareil pour que le film continue sur la télé.",
            "Low battery: plug in the device so the film keeps playing on the TV."),
        new Pair("L’image de cette version ne passe pas sur cette télé.",
            "The picture of this version cannot play on this TV."),
        new Pair("L’image de ce film ne peut pas être préparée pour la télé.",
            "The picture of this film cannot be prepared for the TV."),
        new Pair("Le son de ce film ne peut pas être préparé pour la télé.",
            "The sound of this film cannot be prepared for the TV."),
        new Pair("Le son de cette version ne passe pas sur une télé.",
            "The sound of this version cannot play on a TV."),
        new Pair(
            "Le son de cette version ne passe pas sur une télé. Choisissez-en une autre :",
            "The sound of this version cannot play on a TV. Choose another one:"),
        new Pair("Cet appareil ne peut pas préparer ce film pour la télé.",
            "This device cannot prepare this film for the TV."),
        new Pair(
            "Votre fournisseur a refusé le film. Réessayez plus tard.",
            "Your provider refused the film. Try again later."),
        new Pair(
            "Le fournisseur est trop lent pour envoyer ce film sur la télé.",
            "The provider is too slow to send this film to the TV."),
        new Pair(
            "Ce film ne peut pas être préparé pour la télé.",
            "This film cannot be prepared for the TV."),
        new Pair(
            "La télé ne donne pas son adresse sur le Wi-Fi : ce film ne peut pas lui être envoyé.",
            "The TV does not give its Wi-Fi address: this film cannot be sent to it."),
        new Pair(
            "Le film s’est arrêté sur la télé."
                + " Gardez l’appareil allumé et sur le Wi-Fi, puis reprenez sur la télé.",
            "The film stopped on the TV. Keep the device on and on Wi-Fi, then resume on the TV."),
        new Pair("Reprendre sur la télé", "Resume on the TV"),
        new Pair("Film envoyé sur %1$s", "Film sent to %1$s"),
        new Pair("Gardez l’appareil allumé et sur le Wi-Fi",
            "Keep the device on and on Wi-Fi"),
        new Pair("La télé jouera le son d'origine du fichier.",
            "The TV will play the file's original sound."),
        new Pair("Arrêter la lecture sur la télé ?", "Stop playback on the TV?"));

    /**
     * Hands back the shared map built at class load rather than a new one.
     */
    public static final Map<String, String> getEN_VERSION_0348() {
        return EN_VERSION_0348;
    }
}
