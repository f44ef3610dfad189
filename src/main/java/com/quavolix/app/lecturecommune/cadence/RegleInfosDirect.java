/*
 * Returns a new list holding, in their original order, the lines that match none of the prefixes.
 * Each prefix is tried both as written and as its label followed by " : ". An entry such as "X :
 * 50 Hz" therefore also removes "X : 60 Hz".
 */
package com.quavolix.app.lecturecommune.cadence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.ArrayUtilsBase;
import unnamed.CollectionUtils;
import unnamed.StringUtils;

/*
  Retire les lignes qui commencent par l'un des prefixes donnes,
  ou par leur libelle (la partie avant " : ") suivi de " : ".
*/
public final class RegleInfosDirect {
    public static final RegleInfosDirect INSTANCE = new RegleInfosDirect();

    private RegleInfosDirect() {
    }

    public final List<String> sansEgaliseur(List<String> lignes, String... prefixes) {
        ArrayList libelles = new ArrayList(prefixes.length);
        for (String str : prefixes) {
            // The label is rebuilt with its " : " separator, so a line whose text merely begins
            // like the label, without the separator, is kept.
            libelles.add(StringUtils.substringBefore(str, " : ").concat(" : "));
        }
        List debuts = CollectionUtils.plus(libelles, ArrayUtilsBase.asListFrom(prefixes));
        ArrayList gardees = new ArrayList();
        // The labelled loop lets a match on any start skip straight to the next line, so each line
        // is added at most once.
        l1:
        for (String str2 : lignes) {
            if (!debuts.isEmpty()) {
                Iterator it = debuts.iterator();
                while (it.hasNext()) {
                    if (StringUtils.startsWith(str2, (String) it.next(), false)) {
                        continue l1;
                    }
                }
            }
            gardees.add(str2);
        }
        return gardees;
    }
}
