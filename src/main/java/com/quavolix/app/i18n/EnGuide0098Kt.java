/*
 * Pairs French texts for the wrong-guide picker with English wording. The texts cover browsing by
 * letter what is on now, name suggestions and channel counts. They sit in one static table that is
 * built once at class initialization. getEN_GUIDE_0098 returns that same instance on every call.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnGuide0098Kt {
    /**
     * Rows mix specifier types: "%1$s  ·  %2$d chaînes" takes a string and then an integer, so "A"
     * and 12 give "A  ·  12 channels". Keys must be matched with their exact spacing, including
     * the space before the colon in "Guide pas bon : %1$s", which the English "Wrong guide: %1$s"
     * drops. "Chiffres" becomes "Digits", the label for the non-letter group.
     */
    private static final Map<String, String> EN_GUIDE_0098 = Ranges.mapOf(new Pair("Ce qui passe en ce moment : choisissez une lettre", "What's on now: choose a letter"), new Pair("Aucun guide ne ressemble au nom « %1$s » : choisissez d'après ce qui passe.", "No guide looks like the name \"%1$s\": choose from what's on."), new Pair("%1$s  ·  %2$d chaînes", "%1$s  ·  %2$d channels"), new Pair("Guide pas bon : %1$s", "Wrong guide: %1$s"), new Pair("Ce qui passe en ce moment · %1$s", "What's on now · %1$s"), new Pair("Chiffres", "Digits"), new Pair("Sous les propositions, « Ce qui passe en ce moment » montre les chaînes de guide encore libres, par lettres, avec leur émission en cours : OK sur une lettre, puis sur la chaîne qui diffuse bien ce que vous voyez.", "Below the suggestions, \"What's on now\" lists the guide channels still unused, by letter, with their current programme: OK on a letter, then on the channel that is showing what you see."), new Pair("« Guide pas bon ? » : sous les guides qui ressemblent au nom, « Ce qui passe en ce moment » montre les chaînes de guide encore libres, par lettres, avec leur émission en cours : vous choisissez d'après l'image, même si le nom du fournisseur ne ressemble à rien.", "\"Wrong guide?\": below the guides that look like the name, \"What's on now\" lists the guide channels still unused, by letter, with their current programme: you choose from the picture, even when the provider's name looks like nothing."), new Pair("Un guide choisi avec « Guide pas bon ? » reste exactement celui-là : une chaîne de même nom d'un autre guide (4K, autre pays) ne le remplace plus. Si vous aviez renommé la chaîne, la recherche utilise d'abord ce nom.", "A guide chosen with \"Wrong guide?\" stays exactly that one: a channel with the same name in another guide (4K, other country) no longer replaces it. If you had renamed the channel, the search uses that name first."));

    public static final Map<String, String> getEN_GUIDE_0098() {
        return EN_GUIDE_0098;
    }
}
