/*
 * French texts for the guide-preparation status and notes about faster guide building are each
 * paired with English. They are put into one map when the class initialises and are only read
 * afterwards.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0194Kt {
    private static final Map<String, String> EN_REFERENCE_0194;

    static {
        // The counter pattern keeps the argument order of the French. "%1$s of %2$s channels
        // ready" with 35 and 200 reads "35 of 200 channels ready", where 35 is the number of
        // channels ready and 200 is the total. The last row is the same status without the
        // counter, as a separate entry.
        EN_REFERENCE_0194 = Ranges.mapOf(
                new Pair("Guide TV plus rapide : chaque programme est rangé directement à sa place, les chaînes apparaissent dans le guide au fur et à mesure.",
                        "Faster TV guide: each programme is stored straight in its place, channels appear in the guide as they are ready."),
                new Pair("Pendant la préparation, la page Guide montre « Guide en préparation » et le nombre de chaînes prêtes.",
                        "While it is being prepared, the Guide page shows “Guide being prepared” and the number of channels ready."),
                new Pair("Les guides des pays se chargent 30 secondes après l'ouverture de la TV, même pendant que vous regardez une chaîne, sans gêner la lecture.",
                        "Country guides load 30 seconds after the TV opens, even while you are watching a channel, without disturbing playback."),
                new Pair("Après cette mise à jour, le guide se reconstruit une fois : quelques minutes au premier lancement.",
                        "After this update, the guide is rebuilt once: a few minutes at first launch."),
                new Pair("Guide en préparation · %1$s chaînes prêtes sur %2$s",
                        "Guide being prepared · %1$s of %2$s channels ready"),
                new Pair("Guide en préparation", "Guide being prepared")
        );
    }

    public static final Map<String, String> getEN_REFERENCE_0194() {
        return EN_REFERENCE_0194;
    }
}
