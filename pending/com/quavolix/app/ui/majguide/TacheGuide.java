/*
 * Carries a target page, an argument object and a mode byte. When run, it calls one static method
 * of PageMiseAJourGuide.Page chosen by the mode. This lets the work be posted for later while the
 * arguments stay tied to it.
 */
package com.quavolix.app.ui.majguide;

import android.widget.LinearLayout;

import kotlin.Pair;

/**
 * Tâche postée pour la page de mise à jour du guide ; {@code mode} choisit l'action lancée.
 */
public final class TacheGuide implements Runnable {

    public final byte mode;

    public final Object page;
    public final PageMiseAJourGuide.Page cible;

    /**
     * This constructor always sets mode 2, which takes the default branch and loads the states
     * from the given releve.
     */
    public TacheGuide(PageMiseAJourGuide.Page.releve releve, PageMiseAJourGuide.Page cible) {
        this.mode = 2;
        this.page = releve;
        this.cible = cible;
    }

    public TacheGuide(PageMiseAJourGuide.Page cible, Object page, byte mode) {
        this.mode = mode;
        this.cible = cible;
        this.page = page;
    }

    @Override
    public final void run() {
        // The cast depends on the mode: 0 needs a LinearLayout, 1 needs an Pair, and any other
        // value needs a releve. A page object of the wrong kind throws ClassCastException when the
        // task runs.
        switch (mode) {
            case 0:
                PageMiseAJourGuide.Page.faireDefiler(cible, (LinearLayout) page);
                break;
            case 1:
                PageMiseAJourGuide.Page.releve.appliquerEtats(cible, (Pair) page);
                break;
            default:
                PageMiseAJourGuide.Page.releve.chargerEtats((PageMiseAJourGuide.Page.releve) page, cible);
                break;
        }
    }
}
