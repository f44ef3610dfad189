/*
 * Marks raw string values with a generation number so that values of different generations can be
 * told apart and selected by string ranges. generation reads a number placed between a leading SEP
 * character (code 31) and the next SEP, and stocke prepends the prefix for a generation. plage and
 * horsGeneration give the string bounds that hold a generation or exclude it. Generation 0 stands
 * for unmarked values: stocke leaves them unchanged and generation returns 0 for them.
 */
package com.quavolix.app.epgcore.internal;

import java.util.List;

import unnamed.NumberParser;
import unnamed.ThemeColors;
import unnamed.ArrayUtils;
import unnamed.StringUtils;

/** Marque de génération placée en tête des valeurs brutes. */
public final class GenerationsBrut {
	private GenerationsBrut() {}

    public static final GenerationsBrut INSTANCE = new GenerationsBrut();

    public static final char SEP = 31;
    /**
     * The character right after SEP in code order (32 against 31), used as an exclusive upper
     * bound.
     */
    private static final char APRES_SEP = ' ';

    /** Numéro de génération d'une valeur brute (0 si la valeur n'en porte pas). */
    public int generation(String valeur) {
        // Null, empty or unprefixed values all count as generation 0.
        if (valeur == null || valeur.length() == 0 || valeur.charAt(0) != SEP) {
            return 0;
        }
        // Looks for the closing SEP from index 1; with no closing separator the value is treated
        // as unmarked.
        int fin = StringUtils.indexOf(valeur, SEP, 1, 4);
        if (fin < 0) {
            return 0;
        }
        Integer numero = NumberParser.toIntOrNull(10, valeur.substring(1, fin));
        return numero != null ? numero : 0;
    }

    /** La génération qui suit celle-ci (0 si aucune). */
    public int suivante(Integer generation) {
        // A null generation counts as 0, so null gives 1 and 3 gives 4.
        return (generation != null ? generation : 0) + 1;
    }

    /** La plage des valeurs marquées de cette génération. */
    public Plage plage(int genSuivante) {
        return new Plage(prefixe(genSuivante), ThemeColors.concat(genSuivante, "\u001f", " "));
    }

    public String prefixe(int genSuivante) {
        return ThemeColors.concat(genSuivante, "\u001f", "\u001f");
    }

    /** La valeur, précédée du préfixe de sa génération. */
    public String stocke(int genSuivante, String valeur) {
        // Throws NullPointerException on a null value, even for generation 0.
        valeur.getClass();
        // Generation 0 or below stores the value unmarked, which keeps it consistent with
        // generation returning 0 for unmarked text.
        if (genSuivante <= 0) {
            return valeur;
        }
        return ThemeColors.concat(prefixe(genSuivante), valeur);
    }

    /** Les plages des valeurs hors de cette génération. */
    public List<Plage> horsGeneration(int genSuivante) {
        if (genSuivante <= 0) {
            // The range from SEP up to the next character holds exactly the strings whose first
            // character is SEP, which are all the marked values.
            return ArrayUtils.listOf(new Plage(String.valueOf(SEP), String.valueOf(APRES_SEP)));
        }
        // For a real generation, the excluded values lie on both sides of its range, each open at
        // its outer end through a null bound.
        Plage deplace = plage(genSuivante);
        return ArrayUtils.listOf(new Plage[] {
				new Plage(null, deplace.getDe()),
				new Plage(deplace.getA(), null)
		});
    }
}
