/*
 * Maps French texts about sending playback from the phone to a TV to their English wording: remote
 * actions, failure messages, trailers and diagnostic descriptions. The table is built once at
 * class load through Ranges.mapOf and handed out unchanged by the getter, so every caller sees the
 * same entries.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

/** Textes anglais du lot de version 0338. */
public final class EnVersion0338Kt {
    /**
     * Keys are looked up by exact text, so French sentences that differ only slightly stay
     * separate entries with their own English. One ends with a period and names this TV, one ends
     * with a colon and names a TV in general, and a third points to the phone. Most apostrophes
     * are the typographic ’, as in n’a or d’envoyer, and a lookup has to use that same character.
     * Formatting Épisode suivant dans %1$d s with 5 gives Next episode in 5 s on the English side.
     * The two long diagnostic rows are each one key built from concatenated literals.
     */
    private static final Map<String, String> EN_VERSION_0338 = Ranges.mapOf(
        new Pair("Envoyer vers une télé", "Send to a TV"),
        new Pair("Sur %1$s", "On %1$s"),
        new Pair("la télé", "the TV"),
        new Pair("Reprendre sur le téléphone", "Resume on this device"),
        new Pair("Reculer de 10 s", "Back 10 s"),
        new Pair("Avancer de 10 s", "Forward 10 s"),
        new Pair("En pause", "Paused"),
        new Pair("Préparation de la télé…", "Preparing the TV…"),
        new Pair("Épisode suivant dans %1$d s", "Next episode in %1$d s"),
        new Pair(
            "La télé lit en ce moment. Arrêtez-la ou reprenez sur le téléphone.",
            "The TV is playing right now. Stop it or resume on this device."),
        new Pair(
            "La télé n’a pas répondu. Réessayez dans un moment.",
            "The TV did not respond. Try again in a moment."),
        new Pair(
            "Votre abonnement est encore occupé. Réessayez dans un moment.",
            "Your subscription is still busy. Try again in a moment."),
        new Pair(
            "Cette version ne passe pas sur cette télé. Choisissez-en une autre.",
            "This version cannot play on this TV. Choose another one."),
        new Pair(
            "Cette version ne passe pas sur une télé. Choisissez-en une autre :",
            "This version cannot play on a TV. Choose another one:"),
        new Pair("La télé n’arrive pas à ouvrir cette chaîne.", "The TV cannot open this channel."),
        new Pair("La télé n’arrive pas à ouvrir cette vidéo.", "The TV cannot open this video."),
        new Pair(
            "La lecture s’est arrêtée sur la télé : la connexion a été coupée trop souvent.",
            "Playback stopped on the TV: the connection was cut too often."),
        new Pair("Votre fournisseur a arrêté la lecture sur la télé.",
            "Your provider stopped playback on the TV."),
        new Pair(
            "Votre fournisseur %1$s ne permet pas d’envoyer le direct vers une télé. Les films restent possibles.",
            "Your provider %1$s does not allow sending live TV to a TV. Movies are still possible."),
        new Pair(
            "Votre fournisseur %1$s ne permet pas d’envoyer les films vers une télé.",
            "Your provider %1$s does not allow sending movies to a TV."),
        new Pair("Réception de l’image…", "Receiving the picture…"),
        new Pair("Reprise…", "Resuming…"),
        new Pair(
            "Cette version ne passe pas sur cette télé. Choisissez-en une autre sur le téléphone.",
            "This version cannot play on this TV. Choose another one on your device."),
        new Pair("Impossible d’ouvrir cette vidéo sur la télé.", "This video cannot be opened on the TV."),
        new Pair(
            "La connexion a été coupée trop souvent. La lecture est arrêtée.",
            "The connection was cut too often. Playback has stopped."),
        new Pair("Votre fournisseur a arrêté la lecture.", "Your provider stopped playback."),
        new Pair("Bande-annonce", "Trailer"),
        new Pair("Titres similaires", "Similar titles"),
        new Pair("Bande-annonce non lue", "Trailer not played"),
        new Pair(
            "La bande-annonce d’une fiche n’a pas pu être lue (vidéo refusée par son propriétaire ou supprimée,"
                + " lecteur absent, pas de réseau) : l’emplacement a disparu. Diagnostic seulement.",
            "A title's trailer could not be played (video refused by its owner or deleted, player missing,"
                + " no network): the slot was removed. Diagnostics only."),
        new Pair("Envoi vers une télé", "Sending to a TV"),
        new Pair(
            "Une lecture envoyée du téléphone vers une télé : réussite ou échec, étape, format, temps avant"
                + " la première image, coupures. Diagnostic seulement.",
            "A playback sent from the phone to a TV: success or failure, step, format, time to first"
                + " picture, interruptions. Diagnostics only."));

    /**
     * Returns the one map built at class load without copying it, so all callers share it.
     */
    public static final Map<String, String> getEN_VERSION_0338() {
        return EN_VERSION_0338;
    }
}
