/*
 * Holds the English text of the playback engine's diagnostic lines: engine, format, video and
 * decoder, audio and its output, lost frames, source, and the cache line of the slowdown player.
 */
package com.quavolix.app.moteur;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnMoteurKt {
    private static final Map<String, String> EN_MOTEUR_2200 = Ranges.mapOf(
            new Pair("Moteur : %1$s", "Engine: %1$s"),
            new Pair("Format : %1$s", "Format: %1$s"),
            new Pair("Vid\u00e9o : %1$s", "Video: %1$s"),
            new Pair("D\u00e9codeur vid\u00e9o : %1$s", "Video decoder: %1$s"),
            new Pair("logiciel", "software"),
            new Pair("mat\u00e9riel", "hardware"),
            new Pair("Audio : %1$s%2$s%3$s", "Audio: %1$s%2$s%3$s"),
            new Pair("envoy\u00e9 tel quel (la TV ou le r\u00e9cepteur d\u00e9code)", "sent as is (the TV or the receiver decodes)"),
            new Pair("d\u00e9cod\u00e9 ici (%1$s)", "decoded here (%1$s)"),
            new Pair("Sortie audio : %1$s", "Audio output: %1$s"),
            new Pair("Images perdues : %1$d \u00b7 erreurs de d\u00e9codage : %2$d", "Lost frames: %1$d \u00b7 decoding errors: %2$d"),
            new Pair("Source : %1$s", "Source: %1$s"),
            new Pair("Cache %1$s s / %2$d s", "Cache %1$s s / %2$d s"),
            new Pair("ralenti %1$s\u00d7", "slowed %1$s\u00d7"),
            new Pair("son envoy\u00e9 tel quel : pas de ralentissement", "sound sent as is: no slowdown")
    );

    public static final Map<String, String> getEN_MOTEUR_2200() {
        return EN_MOTEUR_2200;
    }
}
