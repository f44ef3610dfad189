/*
 * Static page state kept between redraws of the settings page, visible within the package only.
 */
package com.quavolix.app.ui.settings;

public final class PageCartesKt {
    /**
     * Rubrique ouverte dans la page des réglages.
     */
    static int rubriqueOuverte = -1;

    /**
     * Indique s'il faut rouvrir la rubrique après un redessin de la page.
     */
    static boolean rouvrirApresRedessin;
}
