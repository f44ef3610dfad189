/*
 * Builds the single journal line for a video surface being created or destroyed: a millisecond
 * time, the player name, then "créée" or "détruite".
 */
package com.quavolix.app.lecturecommune;

import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.ThemeColors;

/**
 * La ligne de journal du cycle de vie de la surface vidéo, et rien d'autre.
 *
 * <p>UNE seule phrase par transition : le journal décrit ce qui s'est passé,
 * il ne tire pas de conclusion.</p>
 */
public final class RegleSurface {

    public static final RegleSurface INSTANCE = new RegleSurface();

    private RegleSurface() { }

    /**
     * @param moment l'instant de l'observation
     * @param lecteur le nom du lecteur vidéo
     * @param surfaceCreee {@code true} à la création de la surface, {@code false} à sa destruction
     */
    public final String texte(long moment, String lecteur, boolean surfaceCreee) {
        // A new SimpleDateFormat is made on each call, giving for example "14:03:07.250 · lecteur
        // : X · surface vidéo créée".
        return ThemeColors.concat(ThemeColors.formatDate(moment, new SimpleDateFormat("HH:mm:ss.SSS", Locale.FRANCE)), " · lecteur : ", lecteur, " · surface vidéo ", surfaceCreee ? "créée" : "détruite");
    }
}
