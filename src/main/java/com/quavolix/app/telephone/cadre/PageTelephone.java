/*
 * Base of a page of the remote. The frame reads its view, its rubrique, whether it is a root page
 * and whether it shows the bottom bar, and it calls its lifecycle hooks, empty by default, as the
 * stack changes. Subclasses supply creerVue and override whichever hooks and getters they need.
 */
package com.quavolix.app.telephone.cadre;

import android.view.View;

// Une PAGE de la télécommande.
public abstract class PageTelephone {
    private final CadreTelephone cadre;
    private final boolean barreBas;

    private boolean racine;
    private View vueCreee;
    private RegleNavigation.Rubrique rubrique;

    public PageTelephone(CadreTelephone cadre) {
        super();
        this.cadre = cadre;
        // Always true here. A subclass hides the bar by overriding getBarreBas.
        this.barreBas = true;
    }

    public final CadreTelephone getCadre() {
        return this.cadre;
    }

    public boolean getRacine() {
        return this.racine;
    }

    public RegleNavigation.Rubrique getRubrique() {
        return this.rubrique;
    }

    public boolean getBarreBas() {
        return this.barreBas;
    }

    public final Kit getKit() {
        return this.cadre.getKit();
    }

    // La vue de la page : créée à la première demande, gardée ensuite.
    public final View getVue() {
        View vue = this.vueCreee;
        if (vue == null) {
            // creerVue runs on the first call. The same view is then reattached each time the page
            // comes back to the top.
            vue = this.creerVue();
            this.vueCreee = vue;
        }

        return vue;
    }

    // RETOUR sur le téléphone. true = la page a traité le RETOUR :
    // le cadre ne fait rien de plus.
    public boolean retour() {
        return false;
    }

    public void montree() {
    }

    public void cachee() {
    }

    public void reprise() {
    }

    public void enPause() {
    }

    // Appelée quand la page quitte la pile : ses ressources se libèrent ici.
    public void liberer() {
    }

    public abstract View creerVue();
}
