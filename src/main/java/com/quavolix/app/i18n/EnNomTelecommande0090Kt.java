/*
 * Holds one French to English note about the title of the phone remote page, exposed by a static
 * getter.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

public final class EnNomTelecommande0090Kt {

    /**
     * TvZapeo is a name, so it appears unchanged in both texts.
     */
    private static final Map<String, String> EN_NOM_TELECOMMANDE_0090 = Collections.singletonMap("Télécommande du téléphone : le nom en haut de la page est maintenant TvZapeo.", "Phone remote: the name at the top of the page is now TvZapeo.");

    public static final Map<String, String> getEN_NOM_TELECOMMANDE_0090() {
        return EN_NOM_TELECOMMANDE_0090;
    }
}
