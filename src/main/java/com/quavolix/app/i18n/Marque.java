package com.quavolix.app.i18n;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import unnamed.ArrayUtils;
import unnamed.StringUtils;
import unnamed.EqualsUtil;
import unnamed.ThemeColors;

/**
 * Remplace l'ancien nom de la marque par le nouveau dans les textes
 * affichés. Les formes citées de l'ancien nom (voir
 * {@link #PROTEGES}) restent telles quelles, et un texte qui
 * contient l'identifiant du paquet n'est pas touché.
 */
public final class Marque {
    /* Le nom de la marque tel que l'affichent les textes. */
    public static final String NOM = "TvZapeo";

    /* L'ancien nom, remplacé par {@link #NOM}. */
    private static final String ANCIEN = "quavoLix";

    public static final Marque INSTANCE = new Marque();

    private Marque() {}

    /* Formes citées de l'ancien nom, laissées telles quelles. */
    private static final List<String> PROTEGES = ArrayUtils.listOf(new String[]{
        "quavoLix-sources",
        "« quavoLix »",
        "“quavoLix”",
        "\"quavoLix\""
    });

    // « d’quavoLix » et « D’quavoLix » deviennent « de TvZapeo » et « De TvZapeo ».
    private static final Regex ELISION = new Regex("\\b([dD])[’']easyTv");

    static public CharSequence elisionReplacement(MatchResult match) {
        return replacementFor(match);
    }
    static private CharSequence replacementFor(MatchResult match) {
        String elDe = EqualsUtil.areEqual(match.getGroupValues().get(1), "D") ? "De " : "de ";
        return elDe + NOM;
    }

    public static final String appliquer(String text) {
        if (!StringUtils.contains(text, ANCIEN, false)) return text;
        if (StringUtils.contains(text, "com.quavolix.app", false)) return text;
        // Les formes protégées sont cachées derrière des marqueurs
        // numérotés avant le remplacement, puis restituées après.
        ArrayList sauve = new ArrayList();
        for (String proteger : PROTEGES) {
            while (StringUtils.contains(text, proteger, false)) {
                sauve.add(proteger);
                String marqueur = "\0" + (sauve.size() - 1) + "\0";
                int position = StringUtils.indexOf(text, proteger, 0, false, 2);
                if (position < 0) continue;
                text = StringUtils.replaceRange(position, text, position + proteger.length(), marqueur).toString();
            }
        }
        String fait = StringsKt.replace(ELISION.replace(text, Marque::elisionReplacement), ANCIEN, NOM, false);
        for (int i = sauve.size() - 1; i >= 0; i--) {
            String marqueur = ThemeColors.concat("\u0000", i, "\u0000");
            fait = StringsKt.replace(fait, marqueur, (String) sauve.get(i), false);
        }
        return fait;
    }
}
