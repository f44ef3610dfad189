/*
 * Pairs French text about the tidy-up with English text; the tidy-up deletes unused files and
 * compresses the database, at startup or on demand. The rows go into one map when the class loads,
 * and the getter hands back that instance on every call.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0173Kt {
    /**
     * Each Pair is French first, English second, and each placeholder keeps its index and type
     * in both texts. The space row takes two integers, so 850 and 420 give "Space given back to
     * the TV: 850 MB → 420 MB". The last tidy-up row uses %s for every value, so already formatted
     * text such as "12.5" fits. In the compression row, %% prints one literal percent sign, so 40
     * reads "Compressing the database: 40 %". The postpone row's %1$s fits either of the reason
     * rows that follow it.
     */
    private static final Map<String, String> EN_REFERENCE_0173 = Ranges.mapOf(new Pair("L\u2019appli prend beaucoup moins de place sur la TV : le guide n\u2019est plus gard\u00e9 une fois par version de cha\u00eene (FHD, HD, SD\u2026), les jours pass\u00e9s ne sont gard\u00e9s que pour les cha\u00eenes avec replay, et les fichiers de guide sont effac\u00e9s une fois lus.",
            "The app takes up much less space on the TV: the guide is no longer kept once per channel version (FHD, HD, SD\u2026), past days are only kept for channels with replay, and guide files are deleted once read."),
            new Pair("Au d\u00e9marrage, une fois par jour au plus, l\u2019appli fait le m\u00e9nage (\u00ab Je fais le m\u00e9nage\u2026 \u00bb) : fichiers inutiles effac\u00e9s et base compress\u00e9e, une minute au plus ; la toute premi\u00e8re fois peut durer un peu plus. Messages dit la place rendue.",
            "At startup, at most once a day, the app tidies up (\u201cTidying up\u2026\u201d): useless files deleted and database compressed, one minute at most; the very first time may take a little longer. Messages shows the space given back."),
            new Pair("Place rendue \u00e0 la TV", "Space given back to the TV"),
            new Pair("Au d\u00e9marrage, la base de l\u2019appli (guide et catalogue) a \u00e9t\u00e9 rang\u00e9e : la place qu\u2019elle n\u2019utilisait plus est rendue \u00e0 la TV.",
            "At startup, the app\u2019s database (guide and catalogue) was tidied up: the space it no longer used has been given back to the TV."),
            new Pair("Place rendue \u00e0 la TV : %1$d Mo \u2192 %2$d Mo", "Space given back to the TV: %1$d MB \u2192 %2$d MB"),
            new Pair("Rangement de la base remis \u00e0 plus tard : %1$s", "Database tidy-up postponed: %1$s"),
            new Pair("pas assez de place libre sur la TV", "not enough free space on the TV"),
            new Pair("pas assez de m\u00e9moire libre", "not enough free memory"),
            new Pair("Rangement de la base en cours\u2026", "Tidying up the database\u2026"),
            new Pair("Dernier rangement : %1$s \u2192 %2$s Mo, %3$s", "Last tidy-up: %1$s \u2192 %2$s MB, %3$s"),
            new Pair("Je fais le m\u00e9nage\u2026", "Tidying up\u2026"),
            new Pair("Compression de la base : %1$d %%", "Compressing the database: %1$d %%"),
            new Pair("Premi\u00e8re fois : la base est r\u00e9\u00e9crite en entier, cela peut prendre un peu plus d\u2019une minute.",
            "First time: the database is rewritten in full, this may take a little more than a minute."),
            new Pair("M\u00e9nage termin\u00e9", "Tidy-up finished"),
            new Pair("Effacement des fichiers inutiles\u2026", "Deleting useless files\u2026"));

    /**
     * Returns the field itself, not a copy.
     */
    public static final Map<String, String> getEN_REFERENCE_0173() { return EN_REFERENCE_0173; }
}
