/*
 * Shared text helpers for matching list names. norm reduces a name to a comparable lower-case,
 * accent-free, space-separated form, and groupes cuts that form into one-, two- and three-word
 * groups. sans removes whole words from the normalized form. The other two helpers expect input
 * already passed through norm, since they split and match on single spaces only.
 */
package com.quavolix.app.organisation;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import unnamed.EmptySets;
import kotlin.text.Regex;
import unnamed.StringUtils;
import unnamed.TextOps;
import unnamed.ThemeColors;

/** `Texte` — les opérations de texte communes à l'organisation et aux
 *  réglages. */
public final class Texte {

    /** `MARQUES` — les marques (accents séparés par la décomposition
     *  NFD). */
    private static final Regex MARQUES = new Regex("\\p{M}+");

    /** `PAS_LETTRE_NI_CHIFFRE` — toute suite de caractères qui ne sont
     *  ni des lettres ni des chiffres. */
    private static final Regex PAS_LETTRE_NI_CHIFFRE = new Regex("[^\\p{L}\\p{N}]+");

    /** `Texte.norm(s)` — la forme normalisée d'un nom : sans accents,
     *  en minuscules, « + » et « & » écrits en mots, le reste ramené à
     *  des lettres et des chiffres séparés d'espaces. Vide pour un nom
     *  absent ou blanc. */
    public final String norm(String nom) {
        if (nom == null || StringUtils.isEmpty(nom)) {
            return "";
        }
        String decompose = Normalizer.normalize(nom, Normalizer.Form.NFD);
        String sansMarques = MARQUES.replace(decompose, "");
        String minuscules = sansMarques.toLowerCase(Locale.ROOT);
        // Plus and ampersand become words before the punctuation pass, which would otherwise erase
        // them; for example "Séries & Films+" ends as "series and films plus".
        String marquePlus = TextOps.replace(minuscules, "+", " plus ", false);
        String marqueEt = TextOps.replace(marquePlus, "&", " and ", false);
        String simple = PAS_LETTRE_NI_CHIFFRE.replace(marqueEt, " ");
        return StringUtils.trim(simple).toString();
    }

    /** `Texte.groupes(norm)` — les mots, paires et trios contigus du
     *  nom normalisé. */
    public final Set<String> groupes(String norm) {
        if (norm.length() == 0) {
            return EmptySets.EMPTY;
        }
        List<String> mots = StringUtils.split(norm, new char[] {' '}, 0, 6);
        Set<String> sorties = new HashSet<>(mots.size() * 3);
        int i = 0;
        for (String mot : mots) {
            sorties.add(mot);
            // Example: "new releases fr" gives new, releases, fr, "new releases", "releases fr"
            // and "new releases fr", so multi-word markers can match a pair or a trio.
            if (i + 1 < mots.size()) {
                sorties.add(mots.get(i) + " " + mots.get(i + 1));
            }
            if (i + 2 < mots.size()) {
                sorties.add(mots.get(i) + " " + mots.get(i + 1) + " " + mots.get(i + 2));
            }
            i++;
        }
        return sorties;
    }

    /** `Texte.sans(norm, mots)` — le texte sans les mots entiers
     *  donnés, les espaces multiples resserrés. */
    public final String sans(String norm, List<String> mots) {
        // Padding with spaces lets the first and last words match the " word " pattern, and only
        // whole words are removed: "films vo fr" minus vo gives "films fr", while "vostfr" is left
        // untouched.
        String resultat = " " + norm + " ";
        for (String mot : mots) {
            while (resultat.contains(ThemeColors.concat(" ", mot, " "))) {
                resultat = TextOps.replace(resultat, ThemeColors.concat(" ", mot, " "), " ", false);
            }
        }
        String rogne = StringUtils.trim(resultat).toString();
        return Pattern.compile("\\s{2,}").matcher(rogne).replaceAll(" ");
    }

    private Texte() {
    }

    public static final Texte INSTANCE = new Texte();
}
