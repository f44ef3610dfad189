/*
 * Builds display text for grid items: a subtitle line from optional pieces, a star rating from a
 * raw score string and a new-item flag from two date strings. All methods are stateless and
 * reached through the shared INSTANCE.
 */
package com.quavolix.app.ui.calyne.grille;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.CollectionUtils;
import unnamed.DoubleParser;
import unnamed.EqualsUtil;
import unnamed.StringUtils;

public final class RegleAfficheCalyne {

    public static final RegleAfficheCalyne INSTANCE = new RegleAfficheCalyne();

    private RegleAfficheCalyne() {
    }

    /**
     * Each piece is trimmed, and nulls and blank results are dropped before the join with " · ",
     * so ("2021", null, "  ", "Drame") gives "2021 · Drame".
     */
    public final String ligneSousTitre(String... morceaux) {
        List<String> valides = new ArrayList<>();
        for (String morceau : morceaux) {
            String valeur = morceau == null ? null : StringUtils.trim(morceau).toString();
            if (valeur != null && valeur.length() > 0) {
                valides.add(valeur);
            }
        }
        return CollectionUtils.joinToString(valides, " · ", null, null, null, 62);
    }

    public final String note(String brute, Locale regional) {
        String valeur = brute == null ? null : StringUtils.trim(brute).toString();
        if (valeur == null) {
            return null;
        }
        Float note;
        String decimal = valeur.replace(',', '.');
        try {
            note = DoubleParser.isDecimalString(decimal)
                    ? Float.parseFloat(decimal)
                    : null;
        } catch (NumberFormatException e) {
            note = null;
        }
        // Only scores in (0, 10] are kept, so "0" and "10,5" give null and "10" passes. A comma is
        // first read as a decimal point, so "8,5" becomes 8.5 and prints as "★ 8,5" under a French
        // locale.
        if (note == null || note <= 0f || note > 10f) {
            return null;
        }
        return "★ " + String.format(regional, "%.1f", new Object[]{note});
    }

    public final boolean nouveau(String dateAjout, String aujourdhui) {
        return EqualsUtil.areEqual(dateAjout, aujourdhui);
    }
}
