/*
 * Builds the status text shown for a channel; it is stateless and used through its single
 * INSTANCE.
 */
package com.quavolix.app.ui.tv;

import kotlin.text.StringsKt;
import unnamed.StringUtils;

public final class BilanChaine {
    public static final BilanChaine INSTANCE = new BilanChaine();

    private BilanChaine() {}

    /**
     * Préfixe le dernier bilan du nom de la chaîne, sans guillemets ; sans nom, renvoie le bilan
     * tel quel.
     */
    public static String texte(String nomChaine, String dernierBilan) {
        dernierBilan.getClass();
        // Example: « France 2 » loses both guillemets and is trimmed to France 2, giving "Chaîne :
        // France 2 · " followed by the bilan. A null name, or one left empty after the removal and
        // trimming, returns dernierBilan unchanged.
        String canal = nomChaine != null
                ? StringUtils.trim(StringsKt.replace(StringsKt.replace(nomChaine, "«", "", false),
                        "»", "", false)).toString()
                : null;
        if (canal == null) canal = "";
        return canal.length() == 0 ? dernierBilan : "Chaîne : " + canal + " · " + dernierBilan;
    }
}
