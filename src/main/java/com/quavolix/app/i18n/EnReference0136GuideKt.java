/*
 * Maps French texts about the guide to English: the end-of-guide notices, the reasons a guide was
 * matched, and the guide-check setting with its counts. One static getter exposes the map.
 */
package com.quavolix.app.i18n;

import java.util.Map;

import kotlin.Pair;
import unnamed.Ranges;

public final class EnReference0136GuideKt {
    /**
     * Counts use three entries: "Aucun guide" for zero, "1 guide" for one and "%1$d guides" for
     * more. The caller picks the key by count, since the map makes no plural choice. The summary
     * line takes three integers in order, so 4, 10 and 2 give "Sure guides: 4 · good: 10 · to
     * check: 2". The two "s’arrête" keys differ only by "à" or "le" before %1$s, matching "at" and
     * "on" in English. The preview key keeps two spaces on each side of the bullet, and those
     * spaces must be matched too.
     */
    private static final Map<String, String> EN_REFERENCE_0136_GUIDE = Ranges.mapOf(new Pair("Fin du guide : %1$d jours à l\u2019avance au maximum", "End of guide: %1$d days ahead at most"), new Pair("Le guide de cette chaîne s\u2019arrête à %1$s", "This channel\u2019s guide stops at %1$s"), new Pair("Le guide de cette chaîne s\u2019arrête le %1$s", "This channel\u2019s guide stops on %1$s"), new Pair("%1$s  •  OK : aperçu", "%1$s  •  OK: preview"), new Pair("par identifiant du fournisseur", "by the provider\u2019s guide ID"), new Pair("nom presque identique (une lettre de différence)", "almost the same name (one letter different)"), new Pair("plusieurs chaînes du guide portent ce nom", "several guide channels have this name"), new Pair("Aucun guide à vérifier", "No guide to check"), new Pair("1 guide à vérifier", "1 guide to check"), new Pair("%1$d guides à vérifier", "%1$d guides to check"), new Pair("Guides sûrs : %1$d · bons : %2$d · à vérifier : %3$d", "Sure guides: %1$d · good: %2$d · to check: %3$d"), new Pair("Pour corriger : page TV, OK maintenu sur la chaîne, puis « Guide pas bon ? ».", "To fix it: TV page, hold OK on the channel, then “Wrong guide?”."), new Pair("Guide à vérifier", "Guide to check"), new Pair("Montre les chaînes dont le guide n\u2019est pas sûr (nom ressemblant, ou plusieurs chaînes du même nom) : vérifiez-les avec « Guide pas bon ? ».", "Shows the channels whose guide is not certain (similar name, or several channels with the same name): check them with “Wrong guide?”."), new Pair("Recherche des guides à vérifier\u2026", "Looking for guides to check\u2026"));

    /**
     * Returns the same map on every call. Callers share this one instance.
     */
    public static final Map<String, String> getEN_REFERENCE_0136_GUIDE() {
        return EN_REFERENCE_0136_GUIDE;
    }
}
