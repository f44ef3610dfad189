/*
 * Maps the French wording of the live-stream notices to English text. The map is built once when
 * the class loads, and the static getter returns that same map on every call.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnLiveKt {

    /**
     * Holds three title and body pairs: stream resumed, network lost and network back. A lookup
     * only hits when the French key matches character for character, including the curly
     * apostrophes in s’était and qu’il.
     */
    private static final Map<String, String> EN_LIVE = Ranges.mapOf(new Pair("Flux TV repris", "TV stream resumed"), new Pair("Le direct s’était arrêté puis a repris. Durée de la coupure, nombre d’essais et type de réseau ci-dessous.", "The live stream stopped and then resumed. Length of the cut, number of attempts and network type below."), new Pair("Réseau perdu pendant la lecture TV", "Network lost during TV playback"), new Pair("Android signale qu’il n’y a plus d’internet. quavoLix reprendra tout seul au retour du réseau.", "Android reports that there is no internet anymore. quavoLix will resume by itself when the network is back."), new Pair("Réseau revenu", "Network back"), new Pair("Internet est revenu : quavoLix relance tout de suite la reprise de la chaîne, ou la chaîne abandonnée.", "Internet is back: quavoLix restarts the channel recovery right away, or the abandoned channel."));

    public static final Map<String, String> getEN_LIVE() {
        return EN_LIVE;
    }
}
