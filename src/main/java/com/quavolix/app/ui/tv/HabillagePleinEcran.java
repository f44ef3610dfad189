/*
 * Defines the callbacks that a full-screen playback overlay receives: opening into a frame,
 * closing, window and focus events, stream state and remote-control keys.
 */
package com.quavolix.app.ui.tv;

import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.quavolix.app.moteur.EtatFlux;

/**
 * Contrat commun des habillages de lecture plein écran.
 */
public interface HabillagePleinEcran {

    /** Le plein écran s'ouvre dans le cadre donné. */
    boolean pleinEcranOuvert(FrameLayout cadre);

    /** Le plein écran vient de se fermer. */
    void pleinEcranFerme();

    /** Redonner le focus au bouton "tunnel". */
    void focusBoutonTunnel();

    /** Une fenêtre vient de se fermer. */
    void fenetreFermee();

    /** Notification d'état du flux. */
    void etat(EtatFlux etat);

    /** Propage une touche de la télécommande à l'habillage. */
    boolean touche(KeyEvent ev);

    /** Implémentations par défaut : ne font rien. */
    final class DefaultImpls {
        /**
         * Static no-op bodies that take the overlay as a parameter; nothing in them uses it.
         */
        @Deprecated
        public static void fenetreFermee(HabillagePleinEcran ecran) {}

        @Deprecated
        public static void focusBoutonTunnel(HabillagePleinEcran ecran) {}
    }
}
