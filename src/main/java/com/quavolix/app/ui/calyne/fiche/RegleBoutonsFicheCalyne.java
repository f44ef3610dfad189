/*
 * Splits a free-form button hint for the programme sheet into a pastille symbol and a description,
 * returned together as an Pair. decouper trims the text, takes the first word as the shortcut
 * and passes it to symbole, which maps known glyphs to a normalised symbol or returns null. Only
 * when symbole recognises the shortcut is the rest of the text used as the description; otherwise
 * the whole hint is kept behind the default symbol.
 */
package com.quavolix.app.ui.calyne.fiche;

import kotlin.Pair;
import unnamed.StringUtils;

/**
 * Consigne d'une ligne de boutons de la fiche d'émission.
 *
 * Le premier mot de la consigne est le racourci, affiché dans sa pastille normée ; le reste
 * devient la description, aux espaces resserrés.
 */
public final class RegleBoutonsFicheCalyne {

    /**
     * Symbole d'une consigne dont le racourci n'est pas reconnu.
     */
    public static final String SYMBOLE_PAR_DEFAUT = "ⓘ";

    public static final RegleBoutonsFicheCalyne INSTANCE = new RegleBoutonsFicheCalyne();

    private RegleBoutonsFicheCalyne() {}

    /**
     * Sépare une consigne libre en symbole de pastille et description neutre.
     */
    public final Pair decouper(String consigne) {
        String libelle = "";
        String racourci;
        String symbole;
        // Trimming first means leading blanks never produce an empty shortcut, and an all-blank
        // hint falls into the empty case below.
        String texte = StringUtils.trim(consigne).toString();

        if (texte.length() == 0) {
            return new Pair(SYMBOLE_PAR_DEFAUT, "");
        }

        // Position du premier blanc, -1 s'il n'y en a pas.
        int espace = -1;
        // The scan stops at the first whitespace character, so "★  Ajouter   aux favoris" gives
        // espace = 1 and the shortcut "★".
        for (int i = 0; i < texte.length(); i++) {
            if (kotlin.text.CharsKt.isWhitespace(texte.charAt(i))) {
                espace = i;
                break;
            }
        }
        racourci = espace < 0 ? texte : texte.substring(0, espace);
        if (espace >= 0) {
            // The rest is trimmed and every run of whitespace becomes one space, so the example
            // above yields the description "Ajouter aux favoris".
            libelle = StringUtils.trim(texte.substring(espace)).toString()
                    .replaceAll("\\s+", " ");
        }
        symbole = symbole(racourci);
        // An unrecognised shortcut means the first word belongs to the text, so the whole trimmed
        // hint is kept with its own spacing, e.g. "Appuyer sur OK" gives ("ⓘ", "Appuyer sur OK").
        if (symbole == null) {
            return new Pair(SYMBOLE_PAR_DEFAUT, texte);
        }
        return new Pair(symbole, libelle);
    }

    /**
     * Compare un racourci avec les symboles de l'interface de la fiche ; null s'il n'en est pas un.
     */
    public final String symbole(String racourci) {
        // Retire le sélecteur de variante emoji (U+FE0F).
        String string = kotlin.text.StringsKt.replace(racourci, "\ufe0f", "", false);
        // Matching is done on the text without U+FE0F, so "❤" followed by the selector still
        // matches and maps to ★, as the plain "❤" does.
        switch (string) {
            case "ⓘ":
            case "⏮":
            case "⏭":
            case "★":
            case "☆":
            case "📄":
            case "💬":
            case "🔊":
                // Symbols that are already canonical are returned without the variant selector, so
                // the output never carries U+FE0F.
                return kotlin.text.StringsKt.replace(racourci, "\ufe0f", "", false);
            case "▶":
            case "►":
                return "▶";
            case "♥":
            case "❤":
                return "★";
            case "♡":
                return "☆";
            default:
                return null;
        }
    }
}
