/*
 * Derives a short label and a hue from a display name without keeping any state, so equal names
 * always give equal results.
 */
package com.quavolix.app.ui.looping.fiche;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.StringUtils;

/**
 * Les initiales (première lettre des deux premiers mots, ou deux lettres d'un mot
 * seul) et la teinte (déterministe : même nom = même teinte).
 */
public final class RegleFicheLooping {
    public static final RegleFicheLooping INSTANCE = new RegleFicheLooping();

    private RegleFicheLooping() {}

    public final String initiales(String nom) {
        // Names are split on spaces, hyphens and both apostrophe forms; the arguments 0 and 6 are
        // passed to split as they stand.
        List<String> mots = unnamed.StringUtils.split(StringUtils.trim(nom).toString(),
                new char[]{' ', '-', '\'', '\u2019'}, 0, 6);
        List<String> nets = new ArrayList<>();
        for (Object m : mots) {
            String s = (String) m;
            // Consecutive separators leave empty pieces; dropping them stops "a--b" from yielding
            // a blank word.
            if (s.length() > 0) nets.add(s);
        }
        // A blank or separator-only name yields "?".
        if (nets.isEmpty()) return "?";
        // premiers is given 2 for a single word, and 1 for each of the first two words otherwise.
        String lettres = nets.size() == 1 ? StringUtils.take(2, nets.get(0))
                : StringUtils.take(1, nets.get(0)) + StringUtils.take(1, nets.get(1));
        // Locale.ROOT keeps the uppercasing the same whatever the device language is.
        return lettres.toUpperCase(Locale.ROOT);
    }

    /** Hachage ×31 (départ 7) du nom normalisé, ramené dans [0, 360). */
    public final float teinte(String nom) {
        String propre = StringUtils.trim(nom).toString().toLowerCase(Locale.ROOT);
        int code = 7;
        for (int i = 0; i < propre.length(); i++) code = 31 * code + propre.charAt(i);
        // Overflow in the loop can make code negative, and Java's % keeps the sign of the
        // dividend. The test holds only when code is negative and the remainder is nonzero, and
        // then 360 is added; for example, code −10 gives 350.
        int reste = code % 360;
        return (reste != 0 && ((code ^ 360) >> 31 | 1) < 0) ? reste + 360 : reste;
    }
}
