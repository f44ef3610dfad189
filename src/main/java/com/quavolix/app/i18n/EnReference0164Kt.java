/*
 * Pairs French text about switching by itself between versions of an unstable channel with English
 * text. The rows go into one map when the class loads. The getter returns that same instance on
 * every call, so all callers share it.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import unnamed.Ranges;
import kotlin.Pair;

public final class EnReference0164Kt {
    /**
     * Each Pair gives French first and English second, and placeholders keep the same index and
     * type in both texts, so one argument list fits either. The buffer row takes three strings and
     * an integer: passing "HD", "SD", "1.5" and 3 through String.format gives "HD → SD: buffer
     * never above 1.5 s, 3 cut(s)". A fourth argument that is not an integer makes %4$d throw.
     */
    private static final Map<String, String> EN_REFERENCE_0164 = Ranges.mapOf(new Pair("TV : quand une cha\u00eene n\u2019arrive pas \u00e0 faire sa r\u00e9serve et se coupe, l\u2019appli passe seule \u00e0 une autre version de la m\u00eame cha\u00eene (FHD, HD, SD\u2026) et le dit \u00e0 l\u2019\u00e9cran ; elle retient la version qui tient. Les cha\u00eenes 4K (\u00e9v\u00e9nements) ne sont jamais concern\u00e9es.",
            "TV: when a channel can\u2019t build up its buffer and keeps cutting out, the app switches by itself to another version of the same channel (FHD, HD, SD\u2026) and says so on screen; it remembers the version that holds. 4K channels (events) are never affected."),
            new Pair("MARVIN : une seule ligne par cha\u00eene dans la liste TV (\u00ab TF1 \u00bb au lieu de TF1 FHD, TF1 HD\u2026) ; \u00ab Toutes les versions \u00bb en bas de la liste des listes.",
            "MARVIN: a single line per channel in the TV list (\u201cTF1\u201d instead of TF1 FHD, TF1 HD\u2026); \u201cAll versions\u201d at the bottom of the list of lists."),
            new Pair("Toutes les versions", "All versions"),
            new Pair("Une ligne par cha\u00eene", "One line per channel"),
            new Pair("%1$s instable : passage en %2$s", "%1$s unstable: switching to %2$s"),
            new Pair("%1$s instable ce soir", "%1$s unstable tonight"),
            new Pair("%1$s tient : version retenue", "%1$s holds: version kept"),
            new Pair("%1$s \u2192 %2$s : cache jamais au-dessus de %3$s s, %4$d coupure(s)", "%1$s \u2192 %2$s: buffer never above %3$s s, %4$d cut(s)"),
            new Pair("Aucune version ne tient : %1$s gard\u00e9e", "No version holds: %1$s kept"),
            new Pair("TV : autre version de la cha\u00eene", "TV: other version of the channel"),
            new Pair("Une cha\u00eene n\u2019arrivait pas \u00e0 faire sa r\u00e9serve (coupures) : l\u2019appli est pass\u00e9e seule \u00e0 une autre version de la m\u00eame cha\u00eene (FHD, HD\u2026), ou a gard\u00e9 la meilleure.",
            "A channel couldn\u2019t build up its buffer (cuts): the app switched by itself to another version of the same channel (FHD, HD\u2026), or kept the best one."));

    /**
     * Returns the field itself, not a copy.
     */
    public static final Map<String, String> getEN_REFERENCE_0164() { return EN_REFERENCE_0164; }
}
