/*
 * Builds the fixed help cards, one list for the tablet and one for the remote control. Each entry
 * is a Geste made through the masked constructor, which fills in defaults. Titles, texts and some
 * badges go through Tr.INSTANCE.t before being stored. DessinAide shows each remote card's frames
 * IMAGE_MS apart.
 */
package com.quavolix.app.aide;

import com.quavolix.app.i18n.Tr;

import java.util.List;

import unnamed.ArrayUtils;
import unnamed.EmptySet;
import kotlin.collections.SetsKt;

/**
 * Les gestes de l'aide, écrits une fois pour toutes.
 */
public final class GestesAide {

    public static final long DUREE_MS = 5000L;

    /**
     * Durée d'une image du dessin, en millisecondes.
     */
    public static final long IMAGE_MS = 700L;
    /**
     * The single shared instance; the private constructor keeps others from being made.
     */
    public static final GestesAide INSTANCE = new GestesAide();

    private GestesAide() {
    }

    /**
     * Les gestes de la version tablette.
     */
    public static final List<Geste> tactile() {
        // Mask 24 forces an empty frame list and no held OK but keeps the Doigt given, so these
        // cards are drawn only by the finger animation. A new list is built at each call.
        return ArrayUtils.listOf(
                new Geste(
                        "☝", Tr.INSTANCE.t("Choisir"),
                        Tr.INSTANCE.t("Touchez une affiche, une chaîne ou un bouton pour l’ouvrir."),
                        null, false, Doigt.TOUCHER, 24, null),
                new Geste(
                        "↔", Tr.INSTANCE.t("Faire défiler"),
                        Tr.INSTANCE.t("Faites glisser le doigt pour faire défiler les listes et les rangées."),
                        null, false, Doigt.GLISSER, 24, null),
                new Geste(
                        "☝ …", Tr.INSTANCE.t("Plus de choix"),
                        Tr.INSTANCE.t("Gardez le doigt sur une chaîne : favoris, mettre en tête, masquer."),
                        null, false, Doigt.APPUI_LONG, 24, null),
                new Geste(
                        "◁", Tr.INSTANCE.t("Revenir"),
                        Tr.INSTANCE.t("Le bouton Retour de la tablette ferme ce qui est ouvert et vous ramène où vous étiez."),
                        null, false, Doigt.RETOUR, 24, null),
                new Geste(
                        "▶", Tr.INSTANCE.t("Pendant un film"),
                        Tr.INSTANCE.t("Touchez l’écran pour afficher les boutons (pause, son, sous-titres)."),
                        null, false, Doigt.VIDEO, 24, null),
                new Geste(
                        "🔊", Tr.INSTANCE.t("Le son"),
                        Tr.INSTANCE.t("Les boutons du volume de la tablette règlent le son, comme d’habitude."),
                        null, false, Doigt.VOLUME, 24, null)
        );
    }

    /**
     * Les gestes de la télécommande.
     */
    public static final List<Geste> telecommande() {
        // Mask 48 keeps the frames, forces no held OK and sets Doigt to TOUCHER, which the remote
        // drawing does not read. Frames change every 700 ms: the arrows light up, right, down and
        // left over 2800 ms. A key followed by an empty set blinks on for 700 ms, then off for 700
        // ms. The held-OK card uses mask 32 and keeps okMaintenu true, so a ring fills around its
        // single OK_LONG frame.
        return ArrayUtils.listOf(
                new Geste(
                        "▲ ▼ ◀ ▶", Tr.INSTANCE.t("Se déplacer"),
                        Tr.INSTANCE.t("Les flèches déplacent le cadre de couleur d’une case à l’autre, sur toutes les pages."),
                        ArrayUtils.listOf(SetsKt.setOf(Touche.HAUT), SetsKt.setOf(Touche.DROITE), SetsKt.setOf(Touche.BAS), SetsKt.setOf(Touche.GAUCHE)),
                        false, null, 48, null),
                new Geste(
                        "OK", Tr.INSTANCE.t("Choisir"),
                        Tr.INSTANCE.t("OK ouvre ce qui est dans le cadre : une fiche, une chaîne, un bouton."),
                        ArrayUtils.listOf(SetsKt.setOf(Touche.OK), EmptySet.INSTANCE),
                        false, null, 48, null),
                new Geste(
                        Tr.INSTANCE.t("OK maintenu"), Tr.INSTANCE.t("Plus de choix"),
                        Tr.INSTANCE.t("Gardez OK appuyé sur une chaîne : favoris, mettre en tête, masquer."),
                        ArrayUtils.listOf(SetsKt.setOf(Touche.OK_LONG)), true, null, 32, null),
                new Geste(
                        Tr.INSTANCE.t("RETOUR"), Tr.INSTANCE.t("Revenir"),
                        Tr.INSTANCE.t("RETOUR ferme ce qui est ouvert et vous ramène où vous étiez. Encore RETOUR : le menu ou l’Accueil."),
                        ArrayUtils.listOf(SetsKt.setOf(Touche.RETOUR), EmptySet.INSTANCE),
                        false, null, 48, null),
                new Geste(
                        "OK  ◀ ▶", Tr.INSTANCE.t("Pendant un film"),
                        Tr.INSTANCE.t("OK affiche les boutons (pause, son, sous-titres). ◀ recule et ▶ avance."),
                        ArrayUtils.listOf(SetsKt.setOf(Touche.OK), SetsKt.setOf(Touche.GAUCHE), SetsKt.setOf(Touche.DROITE)),
                        false, null, 48, null),
                new Geste(
                        "CH + −", Tr.INSTANCE.t("Changer de chaîne"),
                        Tr.INSTANCE.t("Pendant la TV, CH+ et CH− (ou ▲ ▼) passent à la chaîne suivante ou précédente."),
                        ArrayUtils.listOf(SetsKt.setOf(Touche.CH_PLUS), SetsKt.setOf(Touche.CH_MOINS)),
                        false, null, 48, null),
                new Geste(
                        "VOL + −", Tr.INSTANCE.t("Le son"),
                        Tr.INSTANCE.t("Les touches du volume règlent le son, comme d’habitude."),
                        ArrayUtils.listOf(SetsKt.setOf(Touche.VOL_PLUS), SetsKt.setOf(Touche.VOL_MOINS)),
                        false, null, 48, null)
        );
    }
}
