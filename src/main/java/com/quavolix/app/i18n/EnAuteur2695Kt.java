/*
 * Supplies the English authorship and rights notice as a one-entry map.
 */
package com.quavolix.app.i18n;

import java.util.Collections;
import java.util.Map;

/** Note d'auteur traduite pour le dictionnaire anglais. */
public final class EnAuteur2695Kt {

    /**
     * The French key is built from three literals joined with no separator, so the space that ends
     * each piece is part of the text. The English value is built the same way, and singletonMap
     * makes the pair immutable.
     */
    private static final Map<String, String> EN_AUTEUR_2695 = Collections.singletonMap(
            "Conçu et réalisé pour Atelier Exemple par Camille Martin, seul auteur et seul développeur d’quavoLix. "
                    + "Édité par Atelier Exemple. Tous droits réservés : toute copie, reprise ou diffusion du code, "
                    + "des textes ou des images sans accord écrit est interdite.",
            "Designed and built for Atelier Exemple by Camille Martin, sole author and sole developer of quavoLix. "
                    + "Published by Atelier Exemple. All rights reserved: any copying, reuse or distribution of the code, "
                    + "texts or images without written permission is prohibited."
    );

    /**
     * Returns the same map on every call.
     */
    public static Map<String, String> getEN_AUTEUR_2695() {
        return EN_AUTEUR_2695;
    }
}
