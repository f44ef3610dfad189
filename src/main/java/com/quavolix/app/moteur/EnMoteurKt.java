/*
 * Holds the English text of the playback engine's diagnostic lines: engine, format, video and
 * decoder, audio and its output, lost frames, source, and the cache line of the slowdown player.
 */
package com.quavolix.app.moteur;

import java.util.Map;

import unnamed.AideRow;
import unnamed.Ranges;

public final class EnMoteurKt {
    private static final Map<String, String> EN_MOTEUR_2200 = Ranges.mapOf(
            new AideRow("Moteur : %1$s", "Engine: %1$s"),
            new AideRow("Format : %1$s", "Format: %1$s"),
            new AideRow("Vid\u00e9o : %1$s", "Video: %1$s"),
            new AideRow("D\u00e9codeur vid\u00e9o : %1$s", "Video decoder: %1$s"),
            new AideRow("logiciel", "software"),
            new AideRow("mat\u00e9riel", "hardware"),
            new AideRow("Audio : %1$s%2$s%3$s", "Audio: %1$s%2$s%3$s"),
            new AideRow("envoy\u00e9 tel quel (la TV ou le r\u00e9cepteur d\u00e9code)", "sent as is (the TV or the receiver decodes)"),
            new AideRow("d\u00e9cod\u00e9 ici (%1$s)", "decoded here (%1$s)"),
            new AideRow("Sortie audio : %1$s", "Audio output: %1$s"),
            new AideRow("Images perdues : %1$d \u00b7 erreurs de d\u00e9codage : %2$d", "Lost frames: %1$d \u00b7 decoding errors: %2$d"),
            new AideRow("Source : %1$s", "Source: %1$s"),
            new AideRow("Cache %1$s s / %2$d s", "Cache %1$s s / %2$d s"),
            new AideRow("ralenti %1$s\u00d7", "slowed %1$s\u00d7"),
            new AideRow("son envoy\u00e9 tel quel : pas de ralentissement", "sound sent as is: no slowdown")
    );

    public static final Map<String, String> getEN_MOTEUR_2200() {
        return EN_MOTEUR_2200;
    }
}
