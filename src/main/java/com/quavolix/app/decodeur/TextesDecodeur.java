/*
 * Supplies the texts shown on the video decoding screens. Every string is looked up through
 * Tr.INSTANCE.t at call time, and nothing is cached here. Titles, messages and button labels are
 * separate methods, so a caller picks the one that fits its case. version builds a single label
 * from a name and an optional detail.
 */
package com.quavolix.app.decodeur;

import com.quavolix.app.i18n.Tr;

import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.StringUtils;

/**
 * Ce que l'opérateur lit sur l'écran noir (cf. {@link GardienDecodeur}).
 *
 * Les noms de codecs n'y figurent pas : les textes parlent de l'image et des
 * choix possibles.
 */
public final class TextesDecodeur {

    public static final TextesDecodeur INSTANCE = new TextesDecodeur();

    private TextesDecodeur() {}

    public String titre() { return Tr.INSTANCE.t("Autre version"); }

    public String titreEchec() { return Tr.INSTANCE.t("Lecture impossible"); }

    /** {@code estEpisode} : vrai pour un épisode, faux pour un film. */
    public String formatNonLisible(boolean estEpisode) {
        // Only the subject differs between the two texts, and both name the same format, so a
        // wording change must be made to both strings.
        return estEpisode
                ? Tr.INSTANCE.t("Cet épisode est dans un format vidéo que cet appareil ne sait pas lire (H.264 10 bits).")
                : Tr.INSTANCE.t("Ce film est dans un format vidéo que cet appareil ne sait pas lire (H.264 10 bits).");
    }

    public String imageIllisible() {
        return Tr.INSTANCE.t("Cet appareil n'arrive pas à afficher l'image de cette version. Choisissez une autre version :");
    }

    public String fluidite() {
        return Tr.INSTANCE.t("Cet appareil a du mal à afficher cette version de façon fluide. Choisissez une version plus légère, ou continuez :");
    }

    public String chaineIllisible() {
        return Tr.INSTANCE.t("Cet appareil n'arrive pas à afficher l'image de cette chaîne.");
    }

    public String echec() {
        return Tr.INSTANCE.t("Cet appareil n'arrive pas à afficher l'image de cette vidéo, et aucune autre version n'est disponible.");
    }

    public String continuer() { return Tr.INSTANCE.t("Continuer"); }

    public String quitter() { return Tr.INSTANCE.t("Quitter"); }

    public String version(String nom, String detail) {
        // A blank detail is normalised to null before joining, so it is treated the same as a
        // missing one.
        String complement = detail == null || StringUtils.isBlank(detail) ? null : detail;
        // Joins the items with " · "; e.g. ("1080p", "HDR") gives "1080p · HDR".
        return CollectionUtils.joinToString(ArrayUtils.listOf(new String[]{nom, complement}), " · ", null, null, null, 62);
    }
}
