/*
 * Builds LIKE patterns that tolerate accents and ligatures, and an AND-joined SQL condition
 * together with its matching bind arguments for the broad search.
 */
package com.quavolix.app.recherche;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import unnamed.CollectionExtensions;
import unnamed.CollectionUtils;
import unnamed.DispatchFunction;
import unnamed.GenreLabelMapper;
import unnamed.IterableUtils;
import unnamed.StringUtils;

// Construit les motifs `LIKE` et la condition SQL de la recherche large.
public final class FiltreLarge {
    public static final FiltreLarge INSTANCE = new FiltreLarge();
    private static final String ACCENTUABLES = "aeiouycn";

    private FiltreLarge() {
    }

    // Les lettres accentuables deviennent '_' et les ligatures possibles
    // (ae, oe, ss) deviennent '%'.
    public final String motif(String mot) {
        // Trace for "noel": n becomes _, the pair oe becomes %, and l stays, giving "%_%l%"; the
        // leading and trailing % allow a match anywhere.
        StringBuilder sb = new StringBuilder("%");
        int i = 0;
        while (i < mot.length()) {
            int i2 = i + 1;
            // For the last character there is no pair, so the empty string sends it to the
            // single-character branch.
            String substring = i2 < mot.length() ? mot.substring(i, i + 2) : "";
            if (substring.equals("ae") || substring.equals("oe") || substring.equals("ss")) {
                sb.append('%');
                i += 2;
            } else {
                sb.append(StringUtils.contains(ACCENTUABLES, mot.charAt(i)) ? '_' : mot.charAt(i));
                i = i2;
            }
        }
        sb.append('%');
        return sb.toString();
    }

    // Retire apostrophes, tirets et guillemets simples de l'expression SQL.
    public final String colle(String expression) {
        // The expression is pasted into the SQL as it stands, so it must be a column expression,
        // not user text.
        return "replace(replace(replace(replace(" + expression + ",'''',''),'’',''),'-',''),'‘','')";
    }

    public static CharSequence orLikeClause(String str, List list) {
        return "(" + CollectionUtils.joinToString(list, " OR ", null, null, new GenreLabelMapper((byte) 2), 30) + ")";
    }

    public static CharSequence likeClause(String champ) {
        return champ.concat(" LIKE ?");
    }

    public final Pair<String, List<String>> condition(List<String> motifs, List<String> champs) {
        // Words are joined with AND, so every word must match for a row to be kept.
        String clause = CollectionUtils.joinToString(motifs, " AND ", null, null, new DispatchFunction(champs, (byte) 2), 30);
        ArrayList arrayList = new ArrayList();
        // Bind arguments follow the clause word by word, with each pattern repeated once per
        // field; words [a, b] and fields [titre, acteurs] give motif(a), motif(a), motif(b),
        // motif(b).
        for (String mot : motifs) {
            ArrayList arrayList2 = new ArrayList(IterableUtils.collectionSizeOrDefault(champs, 10));
            for (String champ : champs) {
                arrayList2.add(INSTANCE.motif(mot));
            }
            CollectionExtensions.addAll(arrayList, arrayList2);
        }
        return new Pair<>(clause, (List<String>) arrayList);
    }
}
