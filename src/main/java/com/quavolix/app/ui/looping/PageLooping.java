/*
 * Marvin page contract for the Looping frame, saying whether the page shows the menu.
 */
package com.quavolix.app.ui.looping;

import com.quavolix.app.ui.marvin.PageMarvin;

/**
 * Page Marvin affichée dans le cadre Looping, avec ou sans menu.
 */
public interface PageLooping extends PageMarvin {
    /**
     * Static defaults: getAvecMenu gives true and lecteurOuvert gives false.
     */
    final class DefaultImpls {
        @Deprecated
        public static boolean getAvecMenu(PageLooping looping) {
            return true;
        }

        @Deprecated
        public static boolean lecteurOuvert(PageLooping looping) {
            return false;
        }
    }

    boolean getAvecMenu();
}
