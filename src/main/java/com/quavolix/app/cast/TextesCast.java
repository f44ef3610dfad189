/*
 * Supplies the French source texts for Cast screens and dialogs, each passed through Tr.INSTANCE
 * before it is returned. Fixed texts go through t; texts with a %1$ placeholder go through f along
 * with the value to insert. recepteur bundles the receiver texts under short keys, and every other
 * method returns one text. A single stateless INSTANCE serves all callers.
 */
package com.quavolix.app.cast;

import com.quavolix.app.i18n.Tr;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

/** Les textes du Cast, tous passés par la traduction. */
public final class TextesCast {

    /**
     * The private constructor leaves INSTANCE as the only object, and it holds no fields.
     */
    private TextesCast() { }

    public static final TextesCast INSTANCE = new TextesCast();

    /**
     * s fills %1$d as a whole number, so with s = 5 the pattern reads "Épisode suivant dans 5 s".
     */
    public static String suivantDans(final int s) {
        return Tr.INSTANCE.f("Épisode suivant dans %1$d s", Integer.valueOf(s));
    }

    public static String surLaTele(final String nom) {
        return Tr.INSTANCE.f("Sur %1$s", nom);
    }

    // Les textes du récepteur, par clé.
    public static Map<String, String> recepteur() {
        Tr tr = Tr.INSTANCE;
        // Each call translates all eleven texts again and hands them to Ranges.mapOf as key/text Pair
        // pairs. The suivant entry goes through t, not f, so its %1$d is left unfilled, unlike
        // suivantDans. The pause, version and chargement entries use exactly the same source
        // strings as enPause, versionRefusee and chargement, so editing one without the other
        // makes them drift apart.
        return Ranges.mapOf(
                new Pair("chargement", tr.t("Chargement\u2026")),
                new Pair("connexion", tr.t("Connexion au fournisseur\u2026")),
                new Pair("image", tr.t("R\u00e9ception de l\u2019image\u2026")),
                new Pair("pause", tr.t("En pause")),
                new Pair("reprise", tr.t("Reprise\u2026")),
                new Pair("direct", tr.t("En direct")),
                new Pair("version", tr.t(
                        "Cette version ne passe pas sur cette t\u00e9l\u00e9. "
                                + "Choisissez-en une autre sur le t\u00e9l\u00e9phone.")),
                new Pair("ouverture", tr.t("Impossible d\u2019ouvrir cette vid\u00e9o sur la t\u00e9l\u00e9.")),
                new Pair("coupures", tr.t(
                        "La connexion a \u00e9t\u00e9 coup\u00e9e trop souvent. La lecture est arr\u00eat\u00e9e.")),
                new Pair("fournisseur", tr.t("Votre fournisseur a arr\u00eat\u00e9 la lecture.")),
                new Pair("suivant", tr.t("Épisode suivant dans %1$d s")));
    }

    /**
     * true selects the channel wording and false the video wording; neither has a placeholder.
     */
    public static String ouvertureImpossible(final boolean direct) {
        return Tr.INSTANCE.t(direct
                ? "La t\u00e9l\u00e9 n\u2019arrive pas \u00e0 ouvrir cette cha\u00eene."
                : "La t\u00e9l\u00e9 n\u2019arrive pas \u00e0 ouvrir cette vid\u00e9o.");
    }

    public static String laTele() {
        return Tr.INSTANCE.t("la t\u00e9l\u00e9");
    }

    public static String arreterLaLecture() {
        return Tr.INSTANCE.t("Arr\u00eater la lecture sur la t\u00e9l\u00e9 ?");
    }

    public static String annuler() {
        return Tr.INSTANCE.t("Annuler");
    }

    public static String arreter() {
        return Tr.INSTANCE.t("Arr\u00eater");
    }

    public static String envoyer() {
        return Tr.INSTANCE.t("Envoyer vers une t\u00e9l\u00e9");
    }

    public static String reprendreIci() {
        return Tr.INSTANCE.t("Reprendre sur le t\u00e9l\u00e9phone");
    }

    public static String coupures() {
        return Tr.INSTANCE.t("La lecture s\u2019est arr\u00eat\u00e9e sur la t\u00e9l\u00e9 : la connexion a \u00e9t\u00e9 coup\u00e9e trop souvent.");
    }

    public static String fournisseurArrete() {
        return Tr.INSTANCE.t("Votre fournisseur a arr\u00eat\u00e9 la lecture sur la t\u00e9l\u00e9.");
    }

    public static String teleOccupee() {
        return Tr.INSTANCE.t("La t\u00e9l\u00e9 lit en ce moment. Arr\u00eatez-la ou reprenez sur le t\u00e9l\u00e9phone.");
    }

    public static String pasDeReponse() {
        return Tr.INSTANCE.t("La t\u00e9l\u00e9 n\u2019a pas r\u00e9pondu. R\u00e9essayez dans un moment.");
    }

    public static String connexionOccupee() {
        return Tr.INSTANCE.t("Votre abonnement est encore occup\u00e9. R\u00e9essayez dans un moment.");
    }

    public static String filmsRetires(final String fournisseur) {
        return Tr.INSTANCE.f(
                "Votre fournisseur %1$s ne permet pas d\u2019envoyer les films vers une t\u00e9l\u00e9.",
                fournisseur);
    }

    /**
     * Unlike filmsRetires, this wording says films can still be sent, so only live sending is
     * refused.
     */
    public static String directRetire(final String fournisseur) {
        return Tr.INSTANCE.f(
                "Votre fournisseur %1$s ne permet pas d\u2019envoyer le direct vers une t\u00e9l\u00e9. "
                        + "Les films restent possibles.",
                fournisseur);
    }

    public static String versionAutre() {
        // This says "une télé" and ends with a colon, whereas versionRefusee says "cette télé" and
        // ends with a full stop.
        return Tr.INSTANCE.t("Cette version ne passe pas sur une t\u00e9l\u00e9. Choisissez-en une autre :");
    }

    public static String versionRefusee() {
        return Tr.INSTANCE.t("Cette version ne passe pas sur cette t\u00e9l\u00e9. Choisissez-en une autre.");
    }

    public static String lecture() {
        return Tr.INSTANCE.t("Lecture");
    }

    public static String chaines() {
        return Tr.INSTANCE.t("Chaînes");
    }

    public static String enPause() {
        return Tr.INSTANCE.t("En pause");
    }

    public static String reculer() {
        return Tr.INSTANCE.t("Reculer de 10 s");
    }

    public static String avancer() {
        return Tr.INSTANCE.t("Avancer de 10 s");
    }

    public static String preparation() {
        return Tr.INSTANCE.t("Préparation de la télé…");
    }

    public static String pause() {
        return Tr.INSTANCE.t("Pause");
    }

    public static String chargement() {
        return Tr.INSTANCE.t("Chargement…");
    }
}
