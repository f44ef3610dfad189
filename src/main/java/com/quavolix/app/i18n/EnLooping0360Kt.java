/*
 * Maps French texts about the Looping alternatif backup playback mode to English. The static
 * getter always returns the single map built when the class loads.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnLooping0360Kt {

    /**
     * Looping alternatif is the mode's name and stays the same on both sides, so the English
     * sentences use it untranslated. Mode : %1$s keeps its one string slot as Mode: %1$s.
     */
    private static final Map<String, String> EN_LOOPING_0360 = Ranges.mapOf(new Pair("Looping alternatif", "Looping alternatif"), new Pair("Mode : %1$s", "Mode: %1$s"), new Pair("La lecture saccade : passage en Looping alternatif…", "Playback is stuttering: switching to Looping alternatif…"), new Pair("Quand un film se lit mal, quavoLix passe d'abord tout seul en mode secours, Looping alternatif ; le lecteur choisi ici ne sert que si ce mode échoue lui aussi.", "When a film plays badly, quavoLix first switches by itself to the backup mode, Looping alternatif; the player chosen here is only used if that mode fails too."), new Pair("Lecture : Looping alternatif", "Playback: Looping alternatif"), new Pair("Chaque passage d’un film ou d’un épisode en Looping alternatif : la raison, le format, l’appareil et le résultat. Diagnostic seulement.", "Each switch of a film or episode to Looping alternatif: the reason, the format, the device and the result. Diagnostics only."));

    public static final Map<String, String> getEN_LOOPING_0360() {
        return EN_LOOPING_0360;
    }
}
