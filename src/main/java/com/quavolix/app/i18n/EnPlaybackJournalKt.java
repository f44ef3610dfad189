/*
 * Holds the English text for two movie and series playback journal entries, each a title row
 * followed by its description: one for a stop on an error, one for a summary after interruptions
 * or lost frames.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnPlaybackJournalKt {
    private static final Map<String, String> EN_PLAYBACK_JOURNAL = Ranges.mapOf(
            new Pair("Lecture film / s\u00e9rie : erreur", "Movie / series playback: error"),
            new Pair("La lecture s\u2019est arr\u00eat\u00e9e sur une erreur. D\u00e9tail ci-dessous : nom exact de l\u2019erreur, minute, tampon restant, format de l\u2019image et du son, d\u00e9codeur.", "Playback stopped on an error. Details below: exact error name, minute, remaining buffer, picture and sound format, decoder."),
            new Pair("Lecture film / s\u00e9rie : bilan", "Movie / series playback: report"),
            new Pair("Relev\u00e9 \u00e9crit \u00e0 la fin d\u2019une lecture qui a eu des coupures ou des images perdues : combien, combien de temps, d\u00e9bit du r\u00e9seau, format lu. Sert \u00e0 comprendre une saccade.", "Report written at the end of a playback that had interruptions or lost frames: how many, how long, network speed, format played. Helps understand stuttering.")
    );

    public static final Map<String, String> getEN_PLAYBACK_JOURNAL() {
        return EN_PLAYBACK_JOURNAL;
    }
}
