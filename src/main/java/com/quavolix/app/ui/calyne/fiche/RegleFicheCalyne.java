/*
 * Holds the fixed visual rules of the programme sheet's glass panels, as a stateless singleton. It
 * builds the breadcrumb text and picks, for the dark or light theme, one of two constant colour
 * ints for the page, pastilles and three text levels. It also turns a raw tag list into at most
 * MAX_PASTILLES pastilles and a raw rating into a "★ x,y" label.
 */
package com.quavolix.app.ui.calyne.fiche;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.CollectionUtils;
import kotlin.text.StringsKt;
import unnamed.StringUtils;

/**
 * Consignes visuelles propres aux panneaux verre de la fiche d'émission.
 */
public final class RegleFicheCalyne {

    /**
     * Nombre maximal de pastilles.
     */
    public static final int MAX_PASTILLES = 6;

    /**
     * Zone pleine du fondu gauche.
     */
    public static final float FONDU_GAUCHE_PLEIN = 0.30f;

    /**
     * Fin du fondu gauche.
     */
    public static final float FONDU_GAUCHE_FIN = 0.66f;

    /**
     * Début du fondu bas.
     */
    public static final float FONDU_BAS_DEBUT = 0.48f;

    /**
     * Position à laquelle le fondu bas devient plein.
     */
    public static final float FONDU_BAS_PLEIN = 0.86f;

    public static final RegleFicheCalyne INSTANCE = new RegleFicheCalyne();

    private RegleFicheCalyne() {}

    /**
     * Fil d'Ariane de la fiche : « ‹  titre · sous-titre », sans sous-titre s'il est vide.
     */
    public final String chemin(String titre, String sousTitre) {
        // The subtitle part is added only when it has a non-blank character, so chemin("Films", "
        // Drame ") gives "‹  Films · Drame" and chemin("Films", "  ") gives "‹  Films".
        if (sousTitre != null && !StringUtils.isBlank(sousTitre)) {
            return "‹  " + titre + " · " + StringUtils.trim(sousTitre).toString();
        }
        return "‹  ".concat(titre);
    }

    /**
     * Choisit la pleine page sombre ou claire selon le thème.
     */
    public final int fond(boolean sombre) {
        // Each colour method returns one of two constant ints chosen by the theme flag alone;
        // callers must pass the same flag everywhere to keep the sheet consistent.
        int resultatCodegen = 0;

        if (sombre) {
            resultatCodegen = -16052976;
        } else {
            resultatCodegen = -788999;
        }
        return resultatCodegen;
    }

    /**
     * Fond d'une pastille.
     */
    public final int pastilleFond(boolean sombre) {
        int resultatCodegen = 0;

        if (sombre) {
            resultatCodegen = 452984831;
        } else {
            resultatCodegen = -1;
        }
        return resultatCodegen;
    }

    /**
     * Trait du contour d'une pastille.
     */
    public final int pastilleTrait(boolean sombre) {
        int resultatCodegen = 0;

        if (sombre) {
            resultatCodegen = 788529151;
        } else {
            resultatCodegen = -2695704;
        }
        return resultatCodegen;
    }

    /**
     * Couleur du texte principal.
     */
    public final int texte(boolean sombre) {
        int resultatCodegen = 0;

        if (sombre) {
            resultatCodegen = -1512464;
        } else {
            resultatCodegen = -15655881;
        }
        return resultatCodegen;
    }

    public final int texteDoux(boolean sombre) {
        int resultatCodegen = 0;

        if (sombre) {
            resultatCodegen = -3551012;
        } else {
            resultatCodegen = -13418404;
        }
        return resultatCodegen;
    }

    public final int texteDiscret(boolean sombre) {
        int resultatCodegen = 0;

        if (sombre) {
            resultatCodegen = -5918782;
        } else {
            resultatCodegen = -11115654;
        }
        return resultatCodegen;
    }

    /**
     * Nettoie les pastilles, retire les doublons et en garde au plus MAX_PASTILLES.
     */
    public final List<String> pastilles(List<String> sourceNonNull) {
        List<String> source = sourceNonNull;
        ArrayList<String> result = new ArrayList<>();
        Iterator<String> iterator = source.iterator();

        // Each entry is trimmed; null, empty and "—" entries are dropped, so ["  Drame ", null,
        // "—"] contributes only "Drame" in this loop.
        while (iterator.hasNext()) {
            String string = iterator.next();
            String valeurnettoyee = string == null
                    ? null
                    : StringUtils.trim(string).toString();

            /**
             * Les valeurs vides ou « — » sont écartées.
             */
            if (valeurnettoyee == null
                    || valeurnettoyee.length() <= 0
                    || valeurnettoyee.equals("—")) {
                valeurnettoyee = null;
            }
            if (valeurnettoyee != null) {
                result.add(valeurnettoyee);
            }
        }
        // Duplicates are removed before the cut, so repeated tags do not use up any of the
        // MAX_PASTILLES (6) places.
        return CollectionUtils.take(
                CollectionUtils.distinct(CollectionUtils.toList(result)), MAX_PASTILLES);
    }

    /**
     * Formate une note en « ★ x,y » ; null si elle est vide ou se lit comme un nombre nul ou négatif.
     */
    public final String note(String noteTextBrute) {
        String invitecompletion = null;

        // Null and blank ratings both end as a null result, since trimming leaves a blank rating
        // empty.
        invitecompletion = noteTextBrute == null ? null : StringUtils.trim(noteTextBrute).toString();
        String result = null;
        if (invitecompletion != null) {
            boolean verifiées = invitecompletion.length() > 0;
            invitecompletion = verifiées ? invitecompletion : null;
            if (invitecompletion != null) {
                // A decimal comma is accepted by swapping it for a point before parsing, so "4,5"
                // is read as 4.5.
                String intToken = invitecompletion.replace(',', '.');
                Double score = StringsKt.toDoubleOrNull(intToken);
                // Only a successfully parsed value of zero or less suppresses the label; text that
                // does not parse is still shown, e.g. "NC" gives "★ NC".
                if (!(score != null && score <= 0.0)) {

                    /**
                     * Virgule décimale à l'affichage.
                     */
                    String valeurnettoyee = invitecompletion.replace('.', ',');
                    // The trimmed text, not the parsed number, is displayed with a comma, so
                    // "4.50" gives "★ 4,50" and keeps its digits.
                    result = "★ ".concat(valeurnettoyee);
                }
            }
        }
        return result;
    }
}
